/*
 * Screens each reactive request and hardens its response. A committed response, a method outside
 * the allowed list or a disallowed Referer ends the exchange with an error written through
 * WebFluxUtil, and the rest of the chain is not called. Otherwise the filter sets the enabled
 * security headers, registers a hook that marks cookies HttpOnly, and continues the chain.
 * Settings arrive through the setters and live in instance fields shared by every request. Apart
 * from the Strict-Transport-Security value, which is rebuilt on each HTTPS request, filter only
 * reads those fields.
 */
package com.melnelor.dasc.http.filter;

import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.webflux.WebFluxUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * HTTP Response安全性增强
 */
public class HttpSecurityFilter implements  WebFilter, Ordered {
    protected static final Logger log = LoggerFactory.getLogger(HttpSecurityFilter.class);

    private static final String CONTENT_SECURITY_POLICY_HEADER_NAME = "Content-Security-Policy";
    
    private static final String SCHEME_HTTPS = "HTTPS";
    private static final String REFERER_HEADER_NAME = "Referer";
    /**
     * Filled only by setCrossSiteCookieNames, which splits this comma-separated string into
     * crossSiteCookieNameList.
     */
    private String crossSiteCookieNames;
    private boolean browserStrategyEnabled;
    private List<String> crossSiteCookieNameList = Collections.emptyList();
    private static final String FRAME_OPTIONS_HEADER_NAME = "X-Frame-Options";
    private static final String CSRF_TOKEN_HEADER_NAME = "Csrf-Token";
    
    
    private static final String CONTENT_TYPE_OPTIONS_HEADER_NAME = "X-Content-Type-Options";
    private static final String CONTENT_TYPE_OPTIONS_HEADER_VALUE = "nosniff";

    private static final String XSS_PROTECTION_HEADER_NAME = "X-XSS-Protection";
    private final String XSS_PROTECTION_HEADER_VALUE = "1;mode=block;";
    
    private static final String STRICT_TRANSPORT_SECURITY_HEADER_NAME = "Strict-Transport-Security";

    private List<String> frameOptionsUrls = null;
    /**
     * Holds the normalized form of the configured referers: trimmed, with whitespace runs
     * collapsed to one space, and lowercased.
     */
    private String allowedRefererHeaderValue;
    private int order = Ordered.HIGHEST_PRECEDENCE;

    private boolean csrfProtectionTokenEnabled = false;

    // contentSecurityPolicy
    private boolean contentSecurityPolicyEnabled = true;
    private String contentSecurityPolicyHeaderValue;
    
    // frameOptions
    private boolean frameOptionsEnabled = true;
    /**
     * Sent as X-Frame-Options unless setFrameOptionsHeaderValue replaced it while frame options
     * were enabled.
     */
    private String frameOptionsHeaderValue = "*";

    // csrf - Referer
    private boolean csrfProtectionEnabled = true;
    /**
     * Stays null when no referer list, or only "*", is configured. isRefererAllowed then lets
     * every referer through.
     */
    private List<String> allowedRefererUrls = null;

    // http response header
    private boolean contentTypeOptionsEnabled = true;

    // xss
    private boolean xssProtectionEnabled = true;
    public static void setXssProtectionEscapeChars(String xssProtectionEscapeChars) {

    }

    // Strict-Transport-Security
    private boolean strictTransportSecurityEnabled = true;
    /**
     * The value is one year in seconds: 365 × 86400 = 31536000. The setter clamps negative values
     * to 0.
     */
    private int strictTransportSecurityMaxAgeSeconds = 31536000;
    private boolean strictTransportSecurityIncludeSubDomains = false;
    /**
     * This is instance state shared by concurrent requests, because filter rewrites it for each
     * HTTPS request before setting the header.
     */
    private String strictTransportSecurityHeaderValue;

    private boolean cookieHttpOnlyEnabled = true;

    /**
     * "*" skips the method check. Any other value is searched as uppercase text for the request
     * method's name.
     */
    private String allowedMethods = "*";


    private boolean isRefererAllowed(String referer) {
        if (referer == null || CollectionUtil.isEmpty(allowedRefererUrls)) {
            return true;
        }
        referer = referer.toLowerCase();
        for (String allowedUrl : allowedRefererUrls) {
            String comparedReferer = allowedUrl.startsWith("http") ? referer : referer.substring(referer.indexOf(":") + 3);
            // 允许的地址之后只能是端口、路径、查询或结尾，否则是另一个以其开头的域名
            if (comparedReferer.startsWith(allowedUrl) && (allowedUrl.endsWith("/")
                    || comparedReferer.substring(allowedUrl.length()).matches("(:\\d+)?([/?#].*)?"))) {
                return true;
            }
        }
        // Reached when no entry matches. filter then answers 403.
        return false;
    }


    /**
     * The steps run in a fixed order: committed check, method check, Referer check, then headers.
     * Each rejection returns before any header is written and before the chain runs.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        
        log.trace("begin to process http security for request : {}", request.getURI());
        
        // Once the response is committed, its headers can no longer be changed, so the exchange
        // ends here with a 500.
        if( response.isCommitted() ) {
        	return WebFluxUtil.writeErrorToResponse(exchange.getResponse(), HttpStatus.INTERNAL_SERVER_ERROR, "响应已被提交，无法继续写入");
        }

        // verify request method
        if (!allowedMethods.equals("*") && allowedMethods.indexOf(request.getMethod().toString().toUpperCase()) < 0) {
            // The check is a substring match. With allowedMethods "GET,POST", a POST request gives
            // indexOf 4, which is at least 0, so it passes. A DELETE request gives -1 and is
            // answered with 405.
            return WebFluxUtil.writeErrorToResponse(exchange.getResponse(), HttpStatus.METHOD_NOT_ALLOWED, "不允许的请求方法["+request.getMethod()+"]");
        }

        // The CSRF check only compares the Referer header. A request without one passes through
        // isRefererAllowed.
        if (csrfProtectionEnabled) { // csrf protection
            String referer = request.getHeaders().getFirst(REFERER_HEADER_NAME);
            if (!isRefererAllowed(referer)) {
                return WebFluxUtil.writeErrorToResponse(exchange.getResponse(), HttpStatus.FORBIDDEN,"来自["+referer+"]的访问请求不被允许");
            }
        }

        // write headers into response
        HttpHeaders headers = response.getHeaders();

        // content-security-policy
        if (contentSecurityPolicyEnabled) {
            // set replaces any value already present under the same header name.
            headers.set(CONTENT_SECURITY_POLICY_HEADER_NAME, contentSecurityPolicyHeaderValue);
        }

        // http response header
        if(contentTypeOptionsEnabled) {
            headers.set(CONTENT_TYPE_OPTIONS_HEADER_NAME, CONTENT_TYPE_OPTIONS_HEADER_VALUE);
        }
        
        if (frameOptionsEnabled) {
            headers.set(FRAME_OPTIONS_HEADER_NAME, frameOptionsHeaderValue);
        }
        
        if(xssProtectionEnabled) {
            headers.set(XSS_PROTECTION_HEADER_NAME, XSS_PROTECTION_HEADER_VALUE);
        }

        // HSTS is only sent when the request URI's scheme is https in any letter case. Plain http
        // responses never get it.
        if (strictTransportSecurityEnabled && SCHEME_HTTPS.equalsIgnoreCase(request.getURI().getScheme())) {
            // With the defaults this yields "max-age=31536000". With includeSubDomains on, it
            // yields "max-age=31536000; includeSubDomains".
            strictTransportSecurityHeaderValue = "max-age=" + strictTransportSecurityMaxAgeSeconds
                    + (strictTransportSecurityIncludeSubDomains ? "; includeSubDomains" : "");
            headers.set(STRICT_TRANSPORT_SECURITY_HEADER_NAME, strictTransportSecurityHeaderValue);
        }

        // cookies are added by the handler, after this filter: mark them just before the response is committed
        if (cookieHttpOnlyEnabled) {
            // replaceAll swaps each ResponseCookie in every name's list for a copy with HttpOnly
            // set. The hook returns an empty Mono, so the commit proceeds right after.
            response.beforeCommit(() -> {
                response.getCookies().values().forEach(cookies -> cookies.replaceAll(cookie -> cookie.mutate().httpOnly(true).build()));
                return Mono.empty();
            });
        }

        log.trace("response header has been set, begin to process parameters");
        
        return chain.filter(exchange).then(Mono.fromRunnable(()->{
        }));
        
    }

    public boolean isContentSecurityPolicyEnabled() {
        return contentSecurityPolicyEnabled;
    }

    public void setContentSecurityPolicyEnabled(boolean contentSecurityPolicyEnabled) {
        this.contentSecurityPolicyEnabled = contentSecurityPolicyEnabled;
        log.info("contentSecurityPolicyEnabled=[{}]", contentSecurityPolicyEnabled);
    }

    public String getContentSecurityPolicyHeaderValue() {
        return contentSecurityPolicyHeaderValue;
    }

    public void setContentSecurityPolicyHeaderValue(String contentSecurityPolicyHeaderValue) {
        this.contentSecurityPolicyHeaderValue = contentSecurityPolicyHeaderValue;
        log.info("contentSecurityPolicyHeaderValue=[{}]", contentSecurityPolicyHeaderValue);
    }

    public boolean isStrictTransportSecurityEnabled() {
        return strictTransportSecurityEnabled;
    }

    public void setStrictTransportSecurityEnabled(boolean strictTransportSecurityEnabled) {
        this.strictTransportSecurityEnabled = strictTransportSecurityEnabled;
        log.info("strictTransportSecurityEnabled=[{}]", strictTransportSecurityEnabled);
    }

    public int getStrictTransportSecurityMaxAgeSeconds() {
        return strictTransportSecurityMaxAgeSeconds;
    }

    /**
     * Negative ages are clamped, so -5 is stored as 0. A max-age of 0 is then what the header
     * carries.
     */
    public void setStrictTransportSecurityMaxAgeSeconds(int strictTransportSecurityMaxAgeSeconds) {
        if (strictTransportSecurityMaxAgeSeconds < 0) {
            this.strictTransportSecurityMaxAgeSeconds = 0;
        } else {
            this.strictTransportSecurityMaxAgeSeconds = strictTransportSecurityMaxAgeSeconds;
        }
        log.info("strictTransportSecurityMaxAgeSeconds=[{}]", strictTransportSecurityMaxAgeSeconds);
    }

    public boolean isStrictTransportSecurityIncludeSubDomains() {
        return strictTransportSecurityIncludeSubDomains;
    }

    public void setStrictTransportSecurityIncludeSubDomains(boolean strictTransportSecurityIncludeSubDomains) {
        this.strictTransportSecurityIncludeSubDomains = strictTransportSecurityIncludeSubDomains;
        log.info("strictTransportSecurityIncludeSubDomains=[{}]", strictTransportSecurityIncludeSubDomains);
    }

    public boolean isFrameOptionsEnabled() {
        return frameOptionsEnabled;
    }

    public void setFrameOptionsEnabled(boolean frameOptionsEnabled) {
        this.frameOptionsEnabled = frameOptionsEnabled;
        log.info("frameOptionsEnabled=[{}]", frameOptionsEnabled);
    }

    public void setCsrfProtectionEnabled(boolean csrfProtectionEnabled) {
        this.csrfProtectionEnabled = csrfProtectionEnabled;
    }

    /**
     * Blank input leaves the previous list in place. The string is trimmed as a whole but not per
     * item, so "a, b" yields "a" and " b".
     */
    public void setCrossSiteCookieNames(String crossSiteCookieNames) {
        if (StringUtil.isNoneBlank(crossSiteCookieNames)) {
            this.crossSiteCookieNames = crossSiteCookieNames.trim();
            this.crossSiteCookieNameList = Arrays.asList(this.crossSiteCookieNames.split(","));
            log.info("crossSiteCookieNames=[{}]", this.crossSiteCookieNames);
        }
    }

    public void setAllowedRefererHeaderValue(String allowedRefererHeaderValue) {
        if (StringUtil.isNotBlank(allowedRefererHeaderValue) && !allowedRefererHeaderValue.trim().equals("*")) {
            this.allowedRefererHeaderValue = allowedRefererHeaderValue.trim().replaceAll("\\s+", " ").toLowerCase();
            allowedRefererUrls = Arrays.asList(this.allowedRefererHeaderValue.split(" "));
            log.info("allowedRefererHeaderValue=[{}]", this.allowedRefererHeaderValue);
        }
    }

    public String getUrlBeforeContextPath(String url) {
        if (url == null) {
            return null;
        }
        String schema = "", host, port = "";
        String[] array = url.split(":");
        if (array.length > 2) {
            schema = array[0];
            host = array[1];
            port = array[2];
        } else if (array.length == 2) {
            if (array[0].startsWith("http")) {
                schema = array[0];
                host = array[1];
            } else {
                host = array[0]; port = array[1];
            }
        } else if (array.length == 1) {
            host = array[0];
        } else {  host = url;  }

        // 校验协议
        if (schema.length() > 0 && !schema.startsWith("http")) {
            schema = null;
        }

        // 校验域名
        int index;
        if (host != null) {
            if (host.startsWith("//")) {
                host = host.substring(2, host.length());
            }
            index = host.indexOf('/');
            if (index == 0) {
                host = null;
            } else if (index > 0) {
                host = host.substring(0, host.indexOf('/'));
                if (host.length() == 0) {
                    host = null;
                }
            }
        }

        if (StringUtils.isNotEmpty(port)) {
            index = port.indexOf('/');
            if (index > 0) {
                port = port.substring(0, port.indexOf('/'));
                if (!StringUtils.isNumeric(port)) {
                    port = null;
                }
            }
        }

        return schema + (schema.length() > 0 ? "://" : "") + host + (port.length() > 0 ? ":" : "") + port;
    }

    /**
     * The value is stored only while frame options are enabled and the argument is non-null. It is
     * normalized like the referer list, so " SAMEORIGIN " becomes "sameorigin".
     */
    public void setFrameOptionsHeaderValue(String frameOptionsHeaderValue) {
        if (isFrameOptionsEnabled() && frameOptionsHeaderValue != null) {
            this.frameOptionsHeaderValue = frameOptionsHeaderValue.trim().replaceAll("\\s+", " ").toLowerCase();
            log.info("frameOptionsHeaderValue=[{}]", this.frameOptionsHeaderValue);
        }
    }

    public boolean isContentTypeOptionsEnabled() {
        return contentTypeOptionsEnabled;
    }

    public void setContentTypeOptionsEnabled(boolean contentTypeOptionsEnabled) {
        this.contentTypeOptionsEnabled = contentTypeOptionsEnabled;
        log.info("contentTypeOptionsEnabled=[{}]", this.contentTypeOptionsEnabled);
    }

    public boolean isXssProtectionEnabled() {
        return xssProtectionEnabled;
    }

    public void setXssProtectionEnabled(boolean xssProtectionEnabled) {
        this.xssProtectionEnabled = xssProtectionEnabled;
        log.info("xssProtectionEnabled=[{}]", this.xssProtectionEnabled);
    }

    public boolean isCookieHttpOnlyEnabled() {
        return cookieHttpOnlyEnabled;
    }

    public void setCookieHttpOnlyEnabled(boolean cookieHttpOnlyEnabled) {
        this.cookieHttpOnlyEnabled = cookieHttpOnlyEnabled;
        log.info("cookieHttpOnlyEnabled=[{}]", this.cookieHttpOnlyEnabled);
    }

    /**
     * Uppercasing matches the uppercased method name compared in filter. Blank input keeps the
     * current value, which is "*" by default.
     */
    public void setAllowedMethods(String allowedMethods) {
        if (StringUtils.isNotBlank(allowedMethods)) {
            this.allowedMethods = allowedMethods.toUpperCase();
        }
        log.info("allowedMethods=[{}]", this.allowedMethods);
    }

    public boolean isBrowserStrategyEnabled() {
        return browserStrategyEnabled;
    }

    public void setBrowserStrategyEnabled(boolean browserStrategyEnabled) {
        this.browserStrategyEnabled = browserStrategyEnabled;
    }


	/**
	 * Defaults to Ordered.HIGHEST_PRECEDENCE. setOrder changes where this filter runs among the
	 * WebFilters.
	 */
	@Override
	public int getOrder() {
		return order;
	}


	public void setOrder(int order) {
		this.order = order;
	}
}
