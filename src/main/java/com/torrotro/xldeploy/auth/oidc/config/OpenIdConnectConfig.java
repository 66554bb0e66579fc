/*
 * Wires an OpenID Connect login into the application's Spring Security setup, with every setting
 * read from the HOCON file auth-oidc.conf into the fields below. The beans build the
 * authorization-code client details, a REST template for token calls, a key retriever that is
 * refreshed on a schedule, and policies that turn token claims into a user name and granted
 * authorities. These are handed to the OpenIdConnectFilter that serves the external-login
 * endpoint. The same endpoint feeds the login-page entry, the entry point and the logout redirect,
 * and a non-empty proxyHost routes both key retrieval and token requests through one HTTP proxy.
 */
package com.torrotro.xldeploy.auth.oidc.config;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.core.api.dto.LoginProvider;
import com.torrotro.deployit.spring.HoconPropertySourceFactory;
import com.torrotro.platform.sso.crypto.KeyRetriever;
import com.torrotro.platform.sso.oidc.policy.ClaimsToGrantedAuthoritiesPolicy;
import com.torrotro.platform.sso.oidc.policy.ClaimsToUserNamePolicy;
import com.torrotro.platform.sso.oidc.policy.impl.DefaultClaimsToGrantedAuthoritiesPolicy;
import com.torrotro.platform.sso.oidc.policy.impl.DefaultClaimsToUserPolicy;
import com.torrotro.platform.sso.oidc.userdetails.OpenIdConnectUserDetails;
import com.torrotro.platform.sso.oidc.web.OpenIdConnectFilter;
import com.torrotro.platform.sso.oidc.web.OpenIdLogoutSuccessHandler;
import com.torrotro.xldeploy.auth.oidc.web.XlDeployLoginFormFilter;
import com.torrotro.xldeploy.authentication.oidc.conf.PeriodicKeyRetrieval;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenProvider;
import org.springframework.security.oauth2.client.token.AccessTokenProviderChain;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.client.token.grant.implicit.ImplicitAccessTokenProvider;
import org.springframework.security.oauth2.common.AuthenticationScheme;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

@Configuration
@EnableOAuth2Client
@PropertySource(factory = HoconPropertySourceFactory.class, value = {"classpath:auth-oidc.conf"})
public class OpenIdConnectConfig {

    // Used as the filter's processing path, as the entry point's login URL and, with a leading
    // ".", as the relative link on the login page.
    @Value("${xl.security.auth.providers.oidc.endpoint:/login/external-login}")
    private String external_login;

    @Value("${xl.security.auth.providers.oidc.clientId}")
    private String clientId;

    @Value("${xl.security.auth.providers.oidc.issuer}")
    private String issuer;

    @Value("${xl.security.auth.providers.oidc.clientSecret}")
    private String clientSecret;

    @Value("${xl.security.auth.providers.oidc.keyRetrievalUri}")
    private String jwks_uri;

    // Passed unchanged to PeriodicKeyRetrieval.setup as the refresh schedule for the signing keys.
    @Value("${xl.security.auth.providers.oidc.keyRetrievalSchedule:3 21 0 * * *}")
    private String keyRetrieveSchedule;

    @Value("${xl.security.auth.providers.oidc.accessTokenUri}")
    private String accessTokenUri;

    @Value("${xl.security.auth.providers.oidc.userAuthorizationUri}")
    private String userAuthorizationUri;

    @Value("${xl.security.auth.providers.oidc.redirectUri}")
    private String redirectUri;

    @Value("${xl.security.auth.providers.oidc.logoutUri}")
    private String logoutUri;

    @Value("${xl.security.auth.providers.oidc.rolesClaimName}")
    private String rolesClaimName;

    @Value("${xl.security.auth.providers.oidc.userNameClaimName}")
    private String userNameClaimName;

    // Has no default, so the property must exist; an empty value turns proxying off for both key
    // retrieval and token requests.
    @Value("${xl.security.auth.providers.oidc.proxyHost}")
    private String proxyHost;

    // Unboxed when the proxy address is built, so it has to be set whenever proxyHost is
    // non-empty.
    @Value("${xl.security.auth.providers.oidc.proxyPort}")
    private Integer proxyPort;

    @Value("${xl.security.auth.providers.oidc.loginMethodDescription:External login (OpenID Connect)}")
    private String loginMethodDescription;


    // Shows up on the login page
    @Bean
    public LoginProvider oidcLoginProvider() {
        // With the default endpoint the link becomes "./login/external-login", a path relative to
        // the current page; the local provider below passes true where this one passes false.
        return new LoginProvider(loginMethodDescription, "." + external_login, "./logout", false);
    }

    // Need to provide link to local login filter
    @Bean
    public LoginProvider localLoginProvider() {
        return new LoginProvider("XL Deploy local login", "./login", "./logout", true);
    }

    @Bean
    @Autowired
    public OpenIdConnectFilter openIdConnectFilter(AuthenticationManager authenticationManager, OAuth2ClientContext oAuth2ClientContext, ClaimsToUserNamePolicy claimsToUserNamePolicy, ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy) {
        // the key retriever which is able to retrieve the public key(s) to use for token verification
        KeyRetriever keyRetriever = new KeyRetriever(jwks_uri);
        // The key retriever gets its own proxy setting because it does not go through the REST
        // template's request factory.
        if (Strings.isNotEmpty(proxyHost)) {
            keyRetriever.setProxy(proxyHost, proxyPort);
        }
        // Registers the retriever for periodic key refresh before the filter starts using it.
        PeriodicKeyRetrieval.setup(keyRetriever, keyRetrieveSchedule);
        // The issuer and client id are given to the filter next to the keys, while openIdTemplate
        // supplies a template tied to this request's client context.
        OpenIdConnectFilter filter = new OpenIdConnectFilter(external_login, clientId, issuer, openIdTemplate(oAuth2ClientContext), keyRetriever, claimsToUserNamePolicy, claimsToGrantedAuthoritiesPolicy);
        filter.setAuthenticationManager(authenticationManager);
        return filter;
    }

    @Bean
    public OAuth2ProtectedResourceDetails openIdDetails() {
        // For OpenID the scope always needs to be "openid"
        AuthorizationCodeResourceDetails details = new AuthorizationCodeResourceDetails();
        details.setClientId(clientId);
        details.setClientSecret(clientSecret);
        details.setAccessTokenUri(accessTokenUri);
        details.setUserAuthorizationUri(userAuthorizationUri);
        details.setScope(Collections.singletonList("openid"));
        // Together with useCurrentUri(false), the redirect sent to the provider is always the
        // configured redirectUri and is never derived from the incoming request URL.
        details.setPreEstablishedRedirectUri(redirectUri);
        details.setUseCurrentUri(false);
        // Client id and secret are sent as form parameters in the token request body rather than
        // in a Basic authorization header.
        details.setClientAuthenticationScheme(AuthenticationScheme.form);

        return details;
    }

    @Bean
    public ClaimsToUserNamePolicy claimsToUserNamePolicy() {
        // The configured claim name picks which token claim becomes the user name.
        return new DefaultClaimsToUserPolicy(userNameClaimName);
    }

    @Bean
    public ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy() {
        // The configured claim name picks which token claim supplies the roles mapped to granted
        // authorities.
        return new DefaultClaimsToGrantedAuthoritiesPolicy(rolesClaimName);
    }

    @Bean
    public OpenIdLogoutSuccessHandler openIdLogoutSuccessHandler() {
        return new OpenIdLogoutSuccessHandler(logoutUri) {

            @Override
            public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
                // The parent handler runs first, so its own logout handling happens before the
                // extra redirect below.
                super.onLogoutSuccess(request, response, authentication);
                // Sessions not created by OpenID Connect, including null authentications, are sent
                // back to the login URL. For example, with context path "/deployit" and the
                // default endpoint, the target is "/deployit/login/external-login".
                if (authentication == null || !(authentication.getDetails() instanceof OpenIdConnectUserDetails)) {
                    // In a @Configuration class this call returns the shared entry-point bean, so
                    // the URL always matches external_login.
                    response.sendRedirect(request.getContextPath() + loginUrlAuthenticationEntryPoint().getLoginFormUrl());
                }
            }
        };
    }

    @Bean
    @Autowired
    public XlDeployLoginFormFilter defaultLoginFormFilter(AuthenticationManager authenticationManager, SessionAuthenticationStrategy sessionAuthenticationStrategy) {
        // The filter gets a freshly built map of branding values for its login page template.
        XlDeployLoginFormFilter filter = new XlDeployLoginFormFilter(defaultOidcMustacheTemplateSettings());
        filter.setAuthenticationManager(authenticationManager);
        // Passing the session strategy means a successful form login is handled the same way as
        // other logins.
        filter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy);

        return filter;
    }

    @Bean
    public LoginUrlAuthenticationEntryPoint loginUrlAuthenticationEntryPoint() {
        // Unauthenticated requests that reach this entry point are redirected to the
        // external-login endpoint, which starts the OpenID Connect flow.
        return new LoginUrlAuthenticationEntryPoint(external_login);
    }

    // Not a bean, so each call builds a new template, while openIdDetails() still returns the one
    // shared details bean through the configuration proxy.
    public OAuth2RestTemplate openIdTemplate(OAuth2ClientContext oauth2ClientContext) {
        OAuth2RestTemplate oAuth2RestTemplate = new OAuth2RestTemplate(openIdDetails(), oauth2ClientContext);
        if (Strings.isNotEmpty(proxyHost)) {
            setProxy(oAuth2RestTemplate);
        }
        return oAuth2RestTemplate;
    }

    private void setProxy(OAuth2RestTemplate oAuth2RestTemplate) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Token calls that go through this factory connect via the HTTP proxy at
        // proxyHost:proxyPort.
        requestFactory.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));

        // override the access token providers
        AuthorizationCodeAccessTokenProvider authorizationCodeAccessTokenProvider = new AuthorizationCodeAccessTokenProvider();
        authorizationCodeAccessTokenProvider.setRequestFactory(requestFactory);

        ImplicitAccessTokenProvider implicitAccessTokenProvider = new ImplicitAccessTokenProvider();
        implicitAccessTokenProvider.setRequestFactory(requestFactory);

        // A chain is installed because the template's default providers would not use this request
        // factory, and the chain tries the authorization-code provider before the implicit one.
        AccessTokenProvider accessTokenProvider = new AccessTokenProviderChain(Arrays.asList(authorizationCodeAccessTokenProvider, implicitAccessTokenProvider));
        oAuth2RestTemplate.setAccessTokenProvider(accessTokenProvider);
    }

    // Returns a new mutable map on each call, so a caller can change its copy without affecting
    // other filters.
    public Map<String, String> defaultOidcMustacheTemplateSettings() {
        Map<String, String> scope = new HashMap<>();
        scope.put("productLogo", "./images/xl-deploy-logo.svg");
        scope.put("productColor", "#0099cc");
        scope.put("productIcon", "./favicon.ico");
        scope.put("productName", "XL Deploy");
        return scope;
    }
}
