/*
 * Authenticates requests that carry a personal access token. The token comes from a configured
 * header or, failing that, from the password of a Basic Authorization header whose username is
 * blank. The token is wrapped with request details and checked by the authentication manager. On
 * success the result goes into a new security context, an expiry header is added when the result
 * carries a date, and the chain continues. On failure the context is cleared and the entry point
 * writes the response instead of continuing the chain. Requests with no token pass through
 * untouched.
 */
package com.torrotro.xldeploy.auth;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.security.authentication.PersonalAuthenticationToken;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.www.BasicAuthenticationConverter;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

public class PatAuthenticationFilter  extends OncePerRequestFilter {
    private final AuthenticationManager authenticationManager;
    /**
     * Name of the request header checked before Authorization; the constructor rejects a null or
     * blank value.
     */
    private final String header;
    private final BasicAuthenticationConverter authenticationConverter = new BasicAuthenticationConverter();
    private final AuthenticationEntryPoint authenticationEntryPoint;
    private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();

    public PatAuthenticationFilter(AuthenticationManager authenticationManager, AuthenticationEntryPoint authenticationEntryPoint, String header) {
        Assert.notNull(authenticationManager, "authenticationManager cannot be null");
        Assert.notNull(authenticationEntryPoint, "authenticationEntryPoint cannot be null");
        Assert.hasText(header, "header cannot be empty");

        this.authenticationManager = authenticationManager;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.header = header;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String token = getTokenFromHeader(request);

        // Only an absent header falls back to Basic, since a header that is present but empty is
        // non-null and is used as the token.
        if (token == null) {
            token = getTokenFromAuthorization(request);
        }

        if (token == null) {
            logger.trace("Did not process request since did not find personal access token");
            filterChain.doFilter(request, response);
            return;
        }

        try {
            // Details built from the request are attached before authentication, so the manager
            // and its providers can see them.
            var authenticationToken = new PersonalAuthenticationToken(token);
            authenticationToken.setDetails(authenticationDetailsSource.buildDetails(request));

            Authentication authenticationResult = authenticationManager.authenticate(authenticationToken);
            // A new context is built and installed rather than changing whatever context the
            // holder already has.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authenticationResult);
            SecurityContextHolder.setContext(context);
            logger.debug(String.format("Set SecurityContextHolder to %s", authenticationResult));

            // The expiry header is set before the chain runs, while the response can still take
            // headers.
            setTokenExpiryHeader(response, authenticationResult);
            filterChain.doFilter(request, response);
        } catch (AuthenticationException ex) {
            // Clearing means no earlier authentication stays in the holder after a rejected token.
            SecurityContextHolder.clearContext();

            logger.trace("Failed to process authentication request", ex);
            // The chain is not called on this path, so the entry point's response ends the
            // request.
            authenticationEntryPoint.commence(request, response, ex);
        }
    }

    private String getTokenFromHeader(HttpServletRequest request) {
        return request.getHeader(header);
    }

    // A personal access token is sent as the password of a Basic header with a blank username
    private String getTokenFromAuthorization(HttpServletRequest request) {
        UsernamePasswordAuthenticationToken token = authenticationConverter.convert(request);

        // The converter gives null when there is no Basic Authorization header at all.
        if (null == token) {
            logger.trace("Did not find username and password in Basic Authorization header");
            return null;
        } else if (Strings.isNotBlank(token.getPrincipal().toString())) {
            logger.trace(String.format("Found '%s' in Basic Authorization header", token.getPrincipal().toString()));
            return null;
        }

        logger.trace("Found personal access token in Basic Authorization header");
        return token.getCredentials().toString();
    }

    private void setTokenExpiryHeader(HttpServletResponse response, Authentication authentication) {
        // The header is added only when the manager returns a PersonalAuthenticationToken with a
        // non-null expiry date, written as an HTTP date from its epoch milliseconds.
        if (authentication instanceof PersonalAuthenticationToken pat && (null != pat.getExpiryDate())) {
            response.setDateHeader("Deploy-Personal-Token-Expiration", pat.getExpiryDate().getTime());
        }
    }
}
