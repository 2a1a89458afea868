/*
 * Groups the security settings: an HttpOnly cookie switch that defaults to true, an
 * allowed-methods string that starts as null, and six `HeaderProperties` groups. Each group is
 * enabled by default and has no value.
 */
package com.melnelor.dasc.http.config;

/**
 * dasc.http.filters.security
 */
public class SecurityHeaderProperties {

    /**
     * Relaxed binding maps `dasc.http.filters.security.cookie-http-only` onto this field.
     */
    private Boolean cookieHttpOnly = true;
    private String allowedMethods;
    /**
     * Each group is final and bound in place. Its keys follow the field name, for example
     * `dasc.http.filters.security.xss.enabled`.
     */
    private final HeaderProperties csp = new HeaderProperties();
    private final HeaderProperties csrf = new HeaderProperties();
    private final HeaderProperties frame = new HeaderProperties();
    private final HeaderProperties cto = new HeaderProperties();
    private final HeaderProperties xss = new HeaderProperties();
    private final HeaderProperties sts = new HeaderProperties();

    public Boolean getCookieHttpOnly() {
        return cookieHttpOnly;
    }

    public void setCookieHttpOnly(Boolean cookieHttpOnly) {
        this.cookieHttpOnly = cookieHttpOnly;
    }

    public String getAllowedMethods() {
        return allowedMethods;
    }

    public void setAllowedMethods(String allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    public HeaderProperties getCsp() {
        return csp;
    }

    public HeaderProperties getCsrf() {
        return csrf;
    }

    public HeaderProperties getFrame() {
        return frame;
    }

    public HeaderProperties getCto() {
        return cto;
    }

    public HeaderProperties getXss() {
        return xss;
    }

    public HeaderProperties getSts() {
        return sts;
    }
}
