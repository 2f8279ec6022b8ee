/*
 * Checks DateUtils parsing and formatting. It also checks that HttpServletUtils returns the
 * request and response bound to the current thread and throws when none is bound.
 */
package com.pelnetro.tools.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class CommonUtilsTest {

    @Test
    void parsesAndFormatsDates() {
        Date date = DateUtils.parseDate("2024/03/05");
        assertEquals("2024-03-05", DateUtils.format(date, "yyyy-MM-dd"));
        // DATE_TIME_EXCEL reads 05/03/24 as 5 March 2024, and an empty format prints it as
        // 2024/03/05.
        assertEquals("2024/03/05", DateUtils.format(DateUtils.parseDate("05/03/24", DateUtils.DATE_TIME_EXCEL), ""));
        // The hour 12 comes out as 120000 in the CURRENCY pattern.
        assertEquals("20240305120000", DateUtils.format(DateUtils.parseDate("2024/03/05 12", "yyyy/MM/dd HH"), DateEnum.CURRENCY.getTypeName()));
        // Text that fits no pattern throws a RuntimeException, with or without an explicit
        // pattern.
        assertThrows(RuntimeException.class, () -> DateUtils.parseDate("5 March"));
        assertThrows(RuntimeException.class, () -> DateUtils.parseDate("March", "yyyy"));
    }

    @Test
    void givesTheCurrentRequestAndResponse() {
        // This runs before binding, so nothing is bound yet and the lookup throws.
        assertThrows(IllegalStateException.class, HttpServletUtils::getServletRequest);
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        try {
            assertSame(request, HttpServletUtils.getServletRequest());
            assertSame(response, HttpServletUtils.getServletResponse());
        } finally {
            // Clearing in finally keeps the binding from leaking into later tests on the same
            // thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
