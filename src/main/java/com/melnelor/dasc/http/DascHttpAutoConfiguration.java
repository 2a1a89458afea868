/*
 * Registers HttpConfigurationProperties for binding and builds up to two WebFilter beans from it,
 * each created only when its own enabled property equals the string "true". The security filter is
 * filled from the nested security group, where each part supplies an enabled flag and a value. The
 * rewrite filter is filled from the rewrite group's request rules, response rules, redirect
 * parameters and order.
 */
package com.melnelor.dasc.http;

import com.melnelor.dasc.http.config.HttpConfigurationProperties;
import com.melnelor.dasc.http.config.SecurityHeaderProperties;
import com.melnelor.dasc.http.filter.HttpSecurityFilter;
import com.melnelor.dasc.http.filter.RewriteHeaderFilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(HttpConfigurationProperties.class)
public class DascHttpAutoConfiguration {
	
    @Bean
    @ConditionalOnProperty(prefix="dasc.http.filters.security",name="enabled",havingValue ="true")
    public HttpSecurityFilter httpSecurityFilter(HttpConfigurationProperties props) {
    	SecurityHeaderProperties conf = props.getSecurity();
    	// No order is set on this bean, so it keeps its default of Ordered.HIGHEST_PRECEDENCE.
    	HttpSecurityFilter filter = new HttpSecurityFilter();
    	
    	filter.setCookieHttpOnlyEnabled(conf.getCookieHttpOnly());
    	filter.setAllowedMethods(conf.getAllowedMethods());
    	filter.setContentSecurityPolicyEnabled(conf.getCsp().getEnabled());
    	filter.setContentSecurityPolicyHeaderValue(conf.getCsp().getValue());
    	filter.setCsrfProtectionEnabled(conf.getCsrf().getEnabled());
    	filter.setAllowedRefererHeaderValue(conf.getCsrf().getValue());
    	// The frame flag has to be set before the frame value. setFrameOptionsHeaderValue stores
    	// the value only while frame options are enabled, so swapping these two lines would
    	// silently keep the "*" default.
    	filter.setFrameOptionsEnabled(conf.getFrame().getEnabled());
    	filter.setFrameOptionsHeaderValue(conf.getFrame().getValue());
    	filter.setContentTypeOptionsEnabled(conf.getCto().getEnabled());
    	
    	filter.setXssProtectionEnabled(conf.getXss().getEnabled());
    	HttpSecurityFilter.setXssProtectionEscapeChars(conf.getXss().getValue());
    	filter.setStrictTransportSecurityEnabled(conf.getSts().getEnabled());

        
        return filter;
    }

    @Bean
    @ConditionalOnProperty(prefix="dasc.http.filters.rewrite",name="enabled",havingValue ="true")
    public RewriteHeaderFilter rewriteHeaderFilter(HttpConfigurationProperties props) {
    	
        RewriteHeaderFilter filter = new RewriteHeaderFilter();
        filter.setRequestRulesString(props.getRewrite().getRequest());
        filter.setResponseRulesString(props.getRewrite().getResponse());
        filter.setParamsAppendToRedirect(props.getRewrite().getParamsAppendedToRedirect());
        // Of the two filters, only the rewrite filter takes its position in the WebFilter chain
        // from configuration.
        filter.setOrder(props.getRewrite().getOrder());
        return filter;
    }
    

}
