/*
 * Binds everything under `dasc.http.filters` into two nested groups, security and rewrite.
 */
package com.melnelor.dasc.http.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * dasc.http.filters 下的全部配置
 */
@ConfigurationProperties(prefix = "dasc.http.filters")
public class HttpConfigurationProperties {

    /**
     * These fields are final and have no setters, so Spring Boot binds nested properties into
     * these existing instances instead of replacing them.
     */
    private final SecurityHeaderProperties security = new SecurityHeaderProperties();
    private final RewriteHeaderProperties rewrite = new RewriteHeaderProperties();

    public SecurityHeaderProperties getSecurity() {
        return security;
    }

    public RewriteHeaderProperties getRewrite() {
        return rewrite;
    }
}
