/*
 * Column settings for an Excel field, kept at runtime so reflection can read them; any value left
 * unset takes the default shown.
 */
package com.pelnetro.tools.excel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Excel {
    /**
     * 对应表头
     */
    String name() default "";
    /**
     * 对应列
     */
    String column() default "";

    /**
     * 是否导出
     */
    boolean isExport() default true;

    boolean isMark() default false;

    String[] replace() default { };

    String dateFormat() default  "yyyy年m月d日";


}
