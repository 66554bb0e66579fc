/*
 * Filter that wraps each HTTP request so that header lookups check the request parameters first,
 * letting a parameter stand in for the header of the same name. Requests that are not HTTP pass
 * through unwrapped. The wrapper overrides only getHeader, getHeaders and getHeaderNames, and each
 * reads the parameters at the time it is called.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Lets a client that cannot set request headers (e.g. a browser following a download link) pass them as request
 * parameters: a parameter counts as the header of the same name, in place of a header the client sent.
 */
public class RequestHeadersEncodedAsParametersFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            // Wrapping before the chain runs means every later filter and the servlet see the
            // parameter-backed headers.
            request = new HeadersFromParametersRequest((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    private static class HeadersFromParametersRequest extends HttpServletRequestWrapper {

        HeadersFromParametersRequest(HttpServletRequest request) {
            super(request);
        }

        /**
         * Names are matched without regard to letter case, as header names are; with several
         * matching parameters the first one enumerated wins, and of several values only the first
         * is used.
         */
        private String parameter(String name) {
            for (Enumeration<?> names = getParameterNames(); names.hasMoreElements();) {
                String parameter = (String) names.nextElement();
                if (parameter.equalsIgnoreCase(name)) {
                    return getParameter(parameter);
                }
            }
            return null;
        }

        @Override
        public String getHeader(String name) {
            String value = parameter(name);
            // An empty parameter is not null, so it still replaces the header, with an empty
            // value.
            return value != null ? value : super.getHeader(name);
        }

        @Override
        public Enumeration<?> getHeaders(String name) {
            String value = parameter(name);
            // A matching parameter replaces all values the client sent for that header with its
            // one value.
            return value != null ? Collections.enumeration(Collections.singleton(value)) : super.getHeaders(name);
        }

        @Override
        public Enumeration<?> getHeaderNames() {
            // The set keeps header names first and drops exact duplicates; a parameter that
            // differs from a header only in letter case is listed twice.
            Set<String> names = new LinkedHashSet<String>();
            for (Enumeration<?> e = super.getHeaderNames(); e.hasMoreElements();) {
                names.add((String) e.nextElement());
            }
            for (Enumeration<?> e = getParameterNames(); e.hasMoreElements();) {
                names.add((String) e.nextElement());
            }
            return Collections.enumeration(names);
        }
    }
}
