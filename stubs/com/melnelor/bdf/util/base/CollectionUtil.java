// Stand-in for the maker's com.melnelor.bdf utility library (served by no registry): only the members this project calls.
package com.melnelor.bdf.util.base;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return CollectionUtils.isEmpty(collection);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !CollectionUtils.isEmpty(collection);
    }

    /**
     * 逗号分隔的字符串转为列表，null 得到空列表
     */
    public static List<String> string2StringList(String str) {
        return Arrays.asList(StringUtils.tokenizeToStringArray(str, ","));
    }
}
