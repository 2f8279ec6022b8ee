/*
 * Returns the request or response that Spring's RequestContextHolder has bound to the current
 * thread. currentRequestAttributes throws IllegalStateException when nothing is bound, so both
 * methods work only while a request is being handled.
 */
package com.pelnetro.tools.common.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpServletUtils {
    public static HttpServletRequest getServletRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public static HttpServletResponse getServletResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
    }
}
