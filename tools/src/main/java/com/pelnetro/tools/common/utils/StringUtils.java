package com.pelnetro.tools.common.utils;

public class StringUtils {

    /**
     * True when the text is not null and holds at least one non-whitespace character.
     */
    public static boolean hasText(String str) {
        return org.springframework.util.StringUtils.hasText(str);
    }
}
