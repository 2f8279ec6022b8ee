/*
 * Holds date format pattern strings, one per constant, read and replaced through a getter and
 * setter.
 */
package com.pelnetro.tools.excel.utils;

public enum HqDateEnum {

    //日期格式
    YMD("yyyy/mm/dd"),
    YMDHM("yyyy/m/d hh:mm"),
    APHM("上午/下午h时mm分"),
    YMD1("yyyy年m月"),
    YMD2("yyyy年m月d日"),
    YMDHMS("yyyy年mm月dd日 hh时mm分ss秒"),
    CURRENCY("yyyyMMddhhmmss");

    private String typeName;

    public String getTypeName() {
        return typeName;
    }

    /**
     * Changes the pattern for every user of the constant, because each enum constant is a single
     * shared instance.
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    HqDateEnum(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Any constant made through this constructor would have a null pattern.
     */
    HqDateEnum() {

    }
}
