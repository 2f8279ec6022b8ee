/*
 * Named date pattern strings, each constant holding one pattern text read through getTypeName;
 * setTypeName changes it for every user of that shared constant.
 */
package com.pelnetro.tools.common.utils;

public enum DateEnum {
    YMD("yyyy/mm/dd"),
    YMDHM("yyyy/m/d hh:mm"),
    APHM("上午/下午h时mm分"),
    YMD1("yyyy年m月"),
    YMD2("yyyy年m月d日"),
    YMDHMS("yyyy年mm月dd日 hh时mm分ss秒"),
    CURRENCY("yyyyMMddhhmmss")
    ;

    private String typeName;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    DateEnum(String typeName) {
        this.typeName = typeName;
    }

    /**
     * A constant declared without arguments would leave typeName null.
     */
    DateEnum(){
    }

}
