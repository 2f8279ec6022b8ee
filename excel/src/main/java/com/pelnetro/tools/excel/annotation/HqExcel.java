/*
 * Runtime-retained field annotation holding one column's export settings: header name, column key,
 * export and colour-mark flags, value replacements and a date pattern.
 */
package com.pelnetro.tools.excel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ClassName HqExcel
 * @Description 注解类，配置字段导出到Excel时的列信息
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface HqExcel {

    String name() default ""; // 列名

    String column() default ""; // 列的英文标识

    boolean isExport() default true; // 是否需要导出

    boolean isMark() default false; // 是否需要标色

    String[] replace() default {}; // 使用replace将值做替换

    String dateFormat() default "yyyy年m月d日";

}
