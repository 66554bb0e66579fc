package com.torrotro.deployit.jetty;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose method is the value of the given header (e.g. X-HTTP-Method-Override: DELETE) when the client sent
 * one, for clients such as Flex that can only send GET and POST.
 */
public class FlexRestCompatibilityServletRequest extends HttpServletRequestWrapper {

    private final String methodOverrideHeader;

    public FlexRestCompatibilityServletRequest(HttpServletRequest request, String methodOverrideHeader) {
        super(request);
        this.methodOverrideHeader = methodOverrideHeader;
    }

    @Override
    public String getMethod() {
        String method = getHeader(methodOverrideHeader);
        if (method == null || method.trim().isEmpty()) {
            return super.getMethod();
        }
        return method.trim().toUpperCase();
    }
}
