/*
 * Serves a login form and accepts its submission on one URL path. A GET renders a Mustache layout
 * with the login content, a POST goes to Spring Security's username/password authentication, and
 * any other method on that path is rejected. Requests to other paths pass straight down the filter
 * chain. The settings map seeds the template context on every GET, while the path and templates
 * are fixed when the filter is built.
 */
package com.torrotro.xldeploy.auth.oidc.web;

import com.torrotro.deployit.util.MustacheRenderer;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class XlDeployLoginFormFilter extends UsernamePasswordAuthenticationFilter {
    public static final String DEFAULT_LOGIN_URL = "/login";
    public static final String DEFAULT_LOGIN_PATH = "login";
    public static final String ERROR_PARAMETER_NAME = "error";
    private static final String POST = "POST";
    private static final String GET = "GET";
    private final RequestMatcher requiresAuthenticationRequestMatcher;
    /**
     * Copied into a fresh map for each GET, so the per-request loginUrl and error values override
     * same-named keys without changing this shared map.
     */
    private final Map<String, String> settings;
    private final Resource layout;
    private final Resource content;
    private final String loginUrl;

    public XlDeployLoginFormFilter(Map<String, String> settings) {
        this(DEFAULT_LOGIN_URL, settings);
    }

    /**
     * Uses the modal layout and login templates bundled on the classpath.
     */
    public XlDeployLoginFormFilter(String loginUrl, Map<String, String> settings) {
        this(loginUrl,
                new ClassPathResource("com/torrotro/platform/sso/oidc/web/modal-layout.mustache"),
                new ClassPathResource("com/torrotro/platform/sso/oidc/web/login.mustache"),
                settings);
    }

    public XlDeployLoginFormFilter(String loginUrl, Resource layout, Resource content, Map<String, String> settings) {
        // The matcher checks only the path, so the method is decided in doFilter. The parent filter
        // gets the same matcher, so a POST to this login URL is authenticated.
        this.requiresAuthenticationRequestMatcher = PathPatternRequestMatcher.withDefaults().matcher(loginUrl);
        setRequiresAuthenticationRequestMatcher(requiresAuthenticationRequestMatcher);
        this.loginUrl = loginUrl;
        this.settings = settings;
        this.layout = layout;
        this.content = content;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws AuthenticationServiceException, IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        if (requiresAuthenticationRequestMatcher.matches(request)) {
            if (request.getMethod().equals(GET)) {
                // GET renders the login page; POST submits the credentials
                Map<String, String> context = new HashMap<>(settings);
                // Prefixing the context path keeps the form target correct under a non-root
                // deployment, e.g. "/xld" plus "/login" gives "/xld/login".
                context.put("loginUrl", request.getContextPath() + loginUrl);
                // Null when the request has no error parameter; the value goes to the template
                // unchanged.
                context.put("error", request.getParameter(ERROR_PARAMETER_NAME));

                Map<String, Resource> partials = new HashMap<>();
                // The login template is registered under the partial name "content" for the layout
                // to include.
                partials.put("content", content);

                MustacheRenderer mustacheRenderer = new MustacheRenderer(layout, partials, context);
                // The response is written here and the chain is not continued, so a GET to the
                // login path ends in this filter.
                mustacheRenderer.render(response);
            } else if (request.getMethod().equals(POST)) {
                // The parent filter sees the same matcher match, so it attempts authentication
                // instead of passing the request on.
                super.doFilter(request, response, chain);
            } else {
                // A PUT or DELETE to the login path, for example, fails here rather than reaching
                // later filters.
                throw new AuthenticationServiceException("Authentication method must be a POST or GET got: " + request.getMethod());
            }
        } else {
            // Paths other than the login URL skip both rendering and authentication.
            chain.doFilter(request, response);
        }
    }
}
