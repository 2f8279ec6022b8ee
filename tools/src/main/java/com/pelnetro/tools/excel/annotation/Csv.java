/*
 * Settings for one CSV column on a field or method, kept at runtime so reflection can read them.
 */
package com.pelnetro.tools.excel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Csv {

    String name() default  "";

    String[] replace() default { };

    String dateFormat() default  "yyyy年m月d日";

}
