/*
 * Rewrites request and response headers by named rules. A rule with a blank regexp adds its
 * replacement as a new value, and any other rule regex-replaces the existing values of that
 * header. Request rules are applied to a mutated copy of the request that the rest of the chain
 * receives. Response add rules are applied at once. Response replace rules and the copying of
 * query parameters onto a redirect's Location run in a hook just before the response is committed.
 * The rule setters append to the lists rather than clear them, so every call adds rules.
 */
package com.melnelor.dasc.http.filter;

import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.webflux.WebFluxUtil;
import com.melnelor.dasc.http.common.NamedRewriteRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 
 * 修改响应首部 Location
 * 
 */
public class RewriteHeaderFilter implements WebFilter, Ordered {
    protected static final Logger log = LoggerFactory.getLogger(RewriteHeaderFilter.class);

	private int order = Ordered.HIGHEST_PRECEDENCE;
    private List<NamedRewriteRule> requestAddRules = new ArrayList<NamedRewriteRule>();
    private List<NamedRewriteRule> requestReplaceRules = new ArrayList<NamedRewriteRule>();
    private List<NamedRewriteRule> responseReplaceRules = new ArrayList<NamedRewriteRule>();
    private List<NamedRewriteRule> responseAddRules = new ArrayList<NamedRewriteRule>();
    private List<NamedRewriteRule> responseRedirectRules = new ArrayList<NamedRewriteRule>();

    /**
     * Holds the query parameter names whose values are copied from the request onto the Location
     * header of a redirect.
     */
    private List<String> paramsAppendedToRedirect = new ArrayList<String>();
    /**
     * 设置要添加到重定向的参数
     *
     * @param paramsAppendedToRedirect 要添加的参数
     */
    public void setParamsAppendedToRedirect(List<String> paramsAppendedToRedirect) {
        // A null argument is ignored. Names are trimmed, so " lang " matches the parameter "lang".
        if (paramsAppendedToRedirect != null) {
            this.paramsAppendedToRedirect = paramsAppendedToRedirect.stream()
                    .map(String::trim).collect(Collectors.toList());
            log.info("paramsAppendedToRedirect={}", paramsAppendedToRedirect);
        }
    }

    
    /**
     * A null array is ignored. Otherwise the array is handed on as a list.
     */
    public void setParamsAppendToRedirect(String[] paramsAppendToRedirect) {
    	if( paramsAppendToRedirect != null ) {
    	    setParamsAppendedToRedirect( Arrays.asList(paramsAppendToRedirect) );
    	}
    }

    
    public void setParamsAppendToRedirect(String paramsAppendToRedirectString) {
    	setParamsAppendedToRedirect( CollectionUtil.string2StringList(paramsAppendToRedirectString) );
    }


    
    public void setRequestRulesString(List<String> requestRuleStrings) {
        setRequestRules(NamedRewriteRule.of(requestRuleStrings));
    }

    /**
     * Rules are split by regexp: a blank regexp means add, anything else means replace. The lists
     * are appended to, so passing the same rules twice applies them twice.
     */
    public void setRequestRules(List<NamedRewriteRule> requestRules) {
        if (requestRules != null) {
            requestRules.forEach(rule->{
                if (StringUtil.isBlank(rule.getRegexp())) {
                    requestAddRules.add(rule);
                } else {
                    requestReplaceRules.add(rule);
                }
            });
            log.info("requestAddRules={}", requestAddRules);
            log.info("requestReplaceRules={}", requestReplaceRules);
        }
    }

    
    /**
     * Uses the same add/replace split as setRequestRules. An empty or null parse result leaves the
     * lists unchanged.
     */
    public void setResponseRulesString(List<String> responseRuleStrings) {
        List<NamedRewriteRule> rules = NamedRewriteRule.of(responseRuleStrings);
        
        if(CollectionUtil.isNotEmpty(rules)) {
            rules.forEach(rule->{
                if (StringUtil.isBlank(rule.getRegexp())) {
                    responseAddRules.add(rule);
                } else {
                    responseReplaceRules.add(rule);
                }
            });	
            log.info("responseAddRules={}", responseAddRules);
            log.info("responseReplaceRules={}", responseReplaceRules);
        }
    }

    private List<String> rewrite(String url, String type, List<String> values, NamedRewriteRule rule) {

        if (CollectionUtil.isEmpty(values)) {
            return values;
        }

        return values.stream()
                .filter(Objects::nonNull).map(value->{
                    String rewriteValue = value.replaceAll(rule.getRegexp(), rule.getReplacement());
                    log.debug("replace {} header [{}] from [{}] to [{}] for {}",
                            type, rule.getName(), value, rewriteValue, url);
                    return rewriteValue;
                }).collect(Collectors.toList());
    }

    /**
     * Rules run in list order, and each sees the output of the one before it. Map.replace only
     * acts on headers already present, so a rule for an absent header adds nothing.
     */
    private HttpHeaders rewrite(String url, String type, HttpHeaders headers, List<NamedRewriteRule> rules) {
    	
        rules.forEach( rule -> {
            headers.replace(rule.getName(), rewrite(url, type, headers.get(rule.getName()), rule));
        });
        
        return headers;
    }
    
    
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        HttpHeaders requestHeaders = request.getHeaders();
        HttpHeaders responseHeaders = response.getHeaders();

        String url = request.getURI().toString();
        log.trace("start to rewrite headers for {}\n\trequest headers : {}\n\tresponse headers : {}",
                url, requestHeaders, responseHeaders);

        // rewrite headers
        ServerHttpRequest newRequest = request.mutate().headers(headers ->{
            // Replace rules run before add rules, so added request values are never rewritten.
            rewrite(url, "request", headers, requestReplaceRules);
            requestAddRules.forEach(rule->{
                headers.add(rule.getName(), rule.getReplacement());
                log.debug("add request header [{}={}] for {}", rule.getName(), rule.getReplacement(), url);
            });
            
        }).build();
            
        // These values are added before the chain runs. The response replace rules run later at
        // commit, so they also apply to these added values.
        responseAddRules.forEach(rule->{
            responseHeaders.add(rule.getName(), rule.getReplacement());
            log.debug("add response header [{}={}] for {}", rule.getName(), rule.getReplacement(), url);
        });


        ServerWebExchange newExchange = exchange.mutate().request(newRequest).build();
        // The hook is only registered on a response that is not yet committed. A committed
        // response has already had its headers sent.
        if (response.isCommitted()) {
            log.trace("response is committed, can't rewrite headers for {}", url);
        } else {
            // 写出响应体时响应即被提交，须在提交之前修改
            response.beforeCommit(() -> Mono.fromRunnable(()->{
                // At commit, the headers hold everything the handler set, so replace rules see the
                // final values.
                rewrite(url, "response", responseHeaders, responseReplaceRules);
                
                
                // 修改重定向URL
                String originalLocation = responseHeaders.getFirst("Location");
                if (originalLocation != null) {
                	
                    // Location is re-read for each name, so several parameters append one after
                    // another. For example, with the name "lang" and the request "?lang=en", the
                    // value "en" is appended to the redirect URL. Parameters missing from the
                    // request are skipped.
                    paramsAppendedToRedirect.forEach(name-> {
                        String value = request.getQueryParams().getFirst(name);
                        if (value != null) {
                            String location = responseHeaders.getFirst("Location");
                            log.debug("add parameter [{}={}] to redirect url {}", name, value, originalLocation);
                            responseHeaders.set("Location", WebFluxUtil.appendLastParamToUrl(location, name, value));
                        }
                        
                    });
                }
            }));
        }
        // The chain continues with the exchange carrying the rewritten request. The response
        // object is the same one the hook is registered on.
        return chain.filter(newExchange);
    }


	/**
	 * Defaults to Ordered.HIGHEST_PRECEDENCE. The auto-configuration overrides it from the rewrite
	 * properties.
	 */
	@Override
	public int getOrder() {
		return order;
	}


	public void setOrder(int order) {
		this.order = order;
	}
}
