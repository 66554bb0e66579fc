/*
 * Checks McpAuthenticationEntryPoint against a proxy response that records only its headers, with
 * a lambda delegate that sets a Basic challenge and records the response it was handed. With a
 * metadata URL, the header must end up holding the Bearer challenge with resource_metadata
 * followed by the delegate's Basic one; without a URL, only the delegate runs, on the very same
 * response.
 */
package com.torrotro.xldeploy.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.web.AuthenticationEntryPoint;

class McpAuthenticationEntryPointTest {

    private static final String METADATA_URL = "http://localhost:4516/.well-known/oauth-protected-resource/deployit/mcp";

    /**
     * LinkedHashMap and per-name lists keep insertion order, which the list comparison in the
     * first test depends on.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    /** A response that only keeps its headers, with the servlet API's set (replace) and add semantics. */
    private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                // setHeader drops earlier values first, so set replaces while add appends; all
                // other calls do nothing and return null.
                if (method.getName().equals("setHeader")) {
                    headers.remove(args[0]);
                }
                if (method.getName().equals("setHeader") || method.getName().equals("addHeader")) {
                    headers.computeIfAbsent((String) args[0], name -> new ArrayList<>()).add((String) args[1]);
                }
                return null;
            });
    /**
     * The response object the delegate received, compared by identity in the second test.
     */
    private HttpServletResponse delegated;
    /** Sets its own challenge, as a Basic entry point does. */
    private final AuthenticationEntryPoint basic = (request, response, exception) -> {
        delegated = response;
        response.setHeader("WWW-Authenticate", "Basic realm=\"Deployit\"");
    };

    @Test
    void addsTheBearerChallengeAndKeepsTheDelegatesOwn() throws Exception {
        McpResourceMetadataUrlProvider provider = () -> Optional.of(METADATA_URL);
        new McpAuthenticationEntryPoint(basic, provider::metadataUrl).commence(null, response, new BadCredentialsException("no token"));
        // Because the delegate calls setHeader, which replaces, this order only holds if that set
        // does not drop the Bearer value written by the entry point.
        assertEquals(List.of("Bearer resource_metadata=\"" + METADATA_URL + "\"", "Basic realm=\"Deployit\""), headers.get("WWW-Authenticate"));
    }

    @Test
    void withoutAUrlOnlyDelegates() throws Exception {
        McpResourceMetadataUrlProvider provider = Optional::empty;
        new McpAuthenticationEntryPoint(basic, provider::metadataUrl).commence(null, response, new BadCredentialsException("no token"));
        // Without a URL the delegate gets the response unchanged, not a wrapper.
        assertSame(response, delegated);
        assertEquals(Map.of("WWW-Authenticate", List.of("Basic realm=\"Deployit\"")), headers);
    }
}
