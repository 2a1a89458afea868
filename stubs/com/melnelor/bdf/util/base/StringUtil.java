// Stand-in for the maker's com.melnelor.bdf utility library (served by no registry): only the members this project calls.
package com.melnelor.bdf.util.base;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static boolean isNoneBlank(String str) {
        return StringUtils.isNoneBlank(str);
    }
}
