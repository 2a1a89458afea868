/*
 * Holds the rewrite settings. The request and response rule strings are kept raw and unparsed
 * here. The request list, response list and `paramsAppendedToRedirect` are null until configured,
 * while `order` has a fixed default.
 */
package com.melnelor.dasc.http.config;

import java.util.List;

import org.springframework.core.Ordered;

/**
 * dasc.http.filters.rewrite
 */
public class RewriteHeaderProperties {

    private List<String> request;
    private List<String> response;
    private String paramsAppendedToRedirect;
    /**
     * `Ordered.HIGHEST_PRECEDENCE` is `Integer.MIN_VALUE`, the earliest position in Spring's
     * ordering.
     */
    private int order = Ordered.HIGHEST_PRECEDENCE;

    public List<String> getRequest() {
        return request;
    }

    public void setRequest(List<String> request) {
        this.request = request;
    }

    public List<String> getResponse() {
        return response;
    }

    public void setResponse(List<String> response) {
        this.response = response;
    }

    public String getParamsAppendedToRedirect() {
        return paramsAppendedToRedirect;
    }

    public void setParamsAppendedToRedirect(String paramsAppendedToRedirect) {
        this.paramsAppendedToRedirect = paramsAppendedToRedirect;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
