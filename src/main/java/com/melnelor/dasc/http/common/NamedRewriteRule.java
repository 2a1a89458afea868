/*
 * Turns configured strings into immutable rules of three trimmed parts: header name, pattern and
 * replacement. `of` does all the parsing, and the getters only expose the parts.
 */
package com.melnelor.dasc.http.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 首部重写规则 NAME,REGEXP,REPLACEMENT；REGEXP 为空时添加首部 NAME=REPLACEMENT
 */
public class NamedRewriteRule {

    private final String name;
    private final String regexp;
    private final String replacement;

    private NamedRewriteRule(String name, String regexp, String replacement) {
        this.name = name;
        this.regexp = regexp;
        this.replacement = replacement;
    }

    public static List<NamedRewriteRule> of(List<String> ruleStrings) {
        List<NamedRewriteRule> rules = new ArrayList<NamedRewriteRule>();
        // A null list gives an empty list rather than null.
        if (ruleStrings != null) {
            for (String ruleString : ruleStrings) {
                // The limit of 3 keeps further commas in the replacement: "X-A,^a$,b,c" gives name
                // "X-A", regexp "^a$" and replacement "b,c". "X-Source,,dasc" still yields three
                // parts, with an empty regexp.
                String[] parts = ruleString.split(",", 3);
                if (parts.length < 3) {
                    throw new IllegalArgumentException("重写规则格式错误，应为 NAME,REGEXP,REPLACEMENT：[" + ruleString + "]");
                }
                rules.add(new NamedRewriteRule(parts[0].trim(), parts[1].trim(), parts[2].trim()));
            }
        }
        return rules;
    }

    public String getName() {
        return name;
    }

    public String getRegexp() {
        return regexp;
    }

    public String getReplacement() {
        return replacement;
    }

    @Override
    public String toString() {
        // Joins the trimmed parts with commas.
        return name + "," + regexp + "," + replacement;
    }
}
