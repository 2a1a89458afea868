/*
 * Holds one security header's switch and value. `enabled` starts as true, so a header stays on
 * unless configured off, while `value` starts as null.
 */
package com.melnelor.dasc.http.config;

/**
 * 单项安全设置：开关及其取值
 */
public class HeaderProperties {

    private Boolean enabled = true;
    private String value;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
