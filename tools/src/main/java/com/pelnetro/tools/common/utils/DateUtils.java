/*
 * Converts between date strings and Date objects with SimpleDateFormat, building a new formatter
 * on each call. parseDate without a pattern and format given a null or empty pattern both use
 * DATE_TIME_PATTERN. Parse failures are rethrown unchecked.
 */
package com.pelnetro.tools.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
 
    public static final String DATE_TIME_PATTERN = "yyyy/MM/dd";                // 日期格式
    
    public static final String DATE_TIME_EXCEL = "dd/MM/yy"; 
    
    public static final String YMD = "yyyy/mm/dd";                // 日期格式
    
    public static final String YMDHM = "yyyy/m/d hh:mm"; 
    
    public static final String YMDHMMMSS = "yyyy-m-d hh:mm:ss"; 
    
    public static final String APHM = "上午/下午h时mm分";
    
    public static final String YMD1 = "yyyy年m月"; 
    
    public static final String YMD2 = "yyyy年m月d日"; 
    
    public static final String YMDHMS = "yyyy年mm月dd日 hh时mm分ss秒"; 
    
    
    
    /**
     * <p>方法描述：解析日期字符串</p>
     *
     * @param date 日期字符串
     * @return java.util.Date   输出类型
     */
    public static Date parseDate(String date){
        // A new formatter per call means no SimpleDateFormat instance, whose parsing state is
        // mutable, is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            // The checked ParseException is wrapped as the cause, so callers need no throws
            // clause; text with dashes instead of slashes fails here.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * @param date
     * @param type
     * @Description 日期转换
     */
    public static Date parseDate(String date, String type) {
    	SimpleDateFormat format = new SimpleDateFormat(type);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            // Here only the exception's text goes into the message; the ParseException is not
            // attached as the cause.
            throw new RuntimeException("时间格式化错误：" + e);
        }
    }
    
    /**
     * @param date
     * @param format 格式化主表达式 
     */
    public static String format(Date date, String format) {
    	// Both null and an empty pattern fall back to the default.
    	if(format == null || format.equals("")) {
    		format  = DATE_TIME_PATTERN;
    	}
    	SimpleDateFormat dateFormat = new SimpleDateFormat(format);        
        return dateFormat.format(date);
    }

}
