/*
 * Answers unauthenticated requests by adding a Bearer challenge that carries a resource_metadata
 * URL, then hands off to another entry point. The URL supplier is asked on each call, and when it
 * yields nothing the delegate runs unchanged. Otherwise the header is added first and the delegate
 * gets a wrapped response, so its own WWW-Authenticate value is appended instead of replacing the
 * Bearer one.
 */
package com.torrotro.xldeploy.auth;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public final class McpAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    private final AuthenticationEntryPoint delegate;
    /**
     * Called once per commence call, so the advertised URL can differ between requests.
     */
    private final Supplier<Optional<String>> metadataUrl;

    public McpAuthenticationEntryPoint(AuthenticationEntryPoint delegate,
                                       Supplier<Optional<String>> metadataUrl) {
        this.delegate = delegate;
        this.metadataUrl = metadataUrl;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authenticationException) throws IOException, ServletException {
        Optional<String> url = metadataUrl.get();
        if (url.isEmpty()) {
            // No metadata URL: plain delegate behaviour.
            delegate.commence(request, response, authenticationException);
            return;
        }
        // The URL goes in verbatim between quotes: a value U gives Bearer resource_metadata="U".
        response.addHeader(WWW_AUTHENTICATE, "Bearer resource_metadata=\"" + url.get() + "\"");
        // Turn the delegate's setHeader for WWW-Authenticate into an add, so the
        // Bearer challenge above is kept next to the delegate's own challenge.
        HttpServletResponse scoped = new HttpServletResponseWrapper(response) {
            @Override
            public void setHeader(String name, String value) {
                // Names match case-insensitively, so a lowercase header name also becomes an add;
                // other headers keep set behaviour.
                if (WWW_AUTHENTICATE.equalsIgnoreCase(name)) {
                    super.addHeader(name, value);
                } else {
                    super.setHeader(name, value);
                }
            }
        };
        delegate.commence(request, scoped, authenticationException);
    }
}
