/*
 * Static helpers that return the request and response that Spring's RequestContextHolder has bound
 * to the current thread.
 */
package com.pelnetro.tools.excel.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @ClassName：HqHttpServletUtils
 * @Description：获取request和response
 */

public class HqHttpServletUtils {
    /**
     * 获取${HttpServletRequest}对象
     *
     * @return HttpServletRequest
     */
    public static HttpServletRequest getServletRequest() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to this
        // thread; the cast assumes servlet-based attributes.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest();
    }
    
    /**
     * 获取${HttpServletResponse}对象
     *
     * @return HttpServletResponse
     */
    public static HttpServletResponse getServletResponse(){
    	// getResponse can be null when the attributes were built from a request alone.
    	return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getResponse();
    }
}
