/*
 * Wires an OpenID Connect login next to the local login, with settings bound from the HOCON
 * resource auth-oidc.conf. An authorization-code OAuth2 client is built from resource details plus
 * a rest template over the injected OAuth2ClientContext. That client goes to the OIDC filter
 * together with an RS256 verifier for the configured public key and policies that turn token
 * claims into a user name and granted authorities. Bean methods call each other directly, such as
 * openIdTemplate, openIdDetails and loginUrlAuthenticationEntryPoint, so they rely on
 * @Configuration proxying to share one container instance. A logout handler and a branded login
 * form filter complete the flow.
 */
package com.torrotro.xldeploy.auth.oidc.config;

import com.torrotro.deployit.core.api.dto.LoginProvider;
import com.torrotro.deployit.spring.HoconPropertySourceFactory;
import com.torrotro.platform.sso.crypto.RS256SignatureVerifier;
import com.torrotro.platform.sso.oidc.policy.ClaimsToGrantedAuthoritiesPolicy;
import com.torrotro.platform.sso.oidc.policy.ClaimsToUserNamePolicy;
import com.torrotro.platform.sso.oidc.policy.impl.DefaultClaimsToGrantedAuthoritiesPolicy;
import com.torrotro.platform.sso.oidc.policy.impl.DefaultClaimsToUserPolicy;
import com.torrotro.platform.sso.oidc.userdetails.OpenIdConnectUserDetails;
import com.torrotro.platform.sso.oidc.web.DefaultLoginFormFilter;
import com.torrotro.platform.sso.oidc.web.OpenIdConnectFilter;
import com.torrotro.platform.sso.oidc.web.OpenIdLogoutSuccessHandler;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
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
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.jwt.crypto.sign.SignatureVerifier;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.AuthenticationScheme;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

@Configuration
@EnableOAuth2Client
@PropertySource(factory = HoconPropertySourceFactory.class, value = "classpath:auth-oidc.conf")
public class OpenIdConnectConfig {

    /**
     * Falls back to /login/external-login when unset. The same path serves as the OIDC filter's
     * URL, the OIDC login provider's link and the entry point's login form URL.
     */
    @Value("${xl.security.auth.providers.oidc.endpoint:/login/external-login}")
    private String external_login;

    /**
     * This property and the others below that have no default after the colon must be supplied, or
     * placeholder resolution fails and the context does not start.
     */
    @Value("${xl.security.auth.providers.oidc.clientId}")
    private String clientId;

    @Value("${xl.security.auth.providers.oidc.issuer}")
    private String issuer;

    @Value("${xl.security.auth.providers.oidc.clientSecret}")
    private String clientSecret;

    @Value("${xl.security.auth.providers.oidc.publicKey}")
    private String publicKey;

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

    @Value("${xl.security.auth.providers.oidc.loginMethodDescription:External login (OpenID Connect)}")
    private String loginMethodDescription;

    @Bean
    public LoginProvider oidcLoginProvider() {
        // The OIDC and local providers both log out through /logout and differ only in
        // description, login path and the final flag.
        return new LoginProvider(loginMethodDescription, external_login, "/logout", false);
    }

    @Bean
    public LoginProvider localLoginProvider() {
        return new LoginProvider("XL Deploy local login", "/login", "/logout", true);
    }

    @Bean
    public SignatureVerifier signatureVerifier() throws InvalidKeySpecException, NoSuchAlgorithmException {
        // A public key that cannot be parsed surfaces as one of the declared exceptions, so bean
        // creation fails at startup rather than at the first login.
        return new RS256SignatureVerifier(this.publicKey);
    }

    @Autowired
    @Bean
    public OpenIdConnectFilter openIdConnectFilter(AuthenticationManager authenticationManager,
                                                   SignatureVerifier signatureVerifier,
                                                   OAuth2ClientContext oAuth2ClientContext,
                                                   ClaimsToUserNamePolicy claimsToUserNamePolicy,
                                                   ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy) {
        // Because of proxying, openIdTemplate(...) returns the container's singleton template, not
        // a new one per call.
        OpenIdConnectFilter filter = new OpenIdConnectFilter(external_login, clientId, issuer,
                openIdTemplate(oAuth2ClientContext), signatureVerifier, claimsToUserNamePolicy, claimsToGrantedAuthoritiesPolicy);
        // The manager is set after construction because the filter takes it through a setter
        // rather than its constructor.
        filter.setAuthenticationManager(authenticationManager);
        return filter;
    }

    @Bean
    public OAuth2ProtectedResourceDetails openIdDetails() {
        AuthorizationCodeResourceDetails details = new AuthorizationCodeResourceDetails();
        details.setClientId(clientId);
        details.setClientSecret(clientSecret);
        details.setAccessTokenUri(accessTokenUri);
        details.setUserAuthorizationUri(userAuthorizationUri);
        // Only the openid scope is requested, so the token carries just what the provider issues
        // for that scope.
        details.setScope(Collections.singletonList("openid"));
        details.setPreEstablishedRedirectUri(redirectUri);
        // With current-URI use off, the redirect sent to the provider is always the configured
        // redirectUri rather than one derived from the incoming request.
        details.setUseCurrentUri(false);
        // Form scheme sends the client id and secret as form parameters in the token request body
        // rather than in an HTTP Basic header.
        details.setClientAuthenticationScheme(AuthenticationScheme.form);
        return details;
    }

    @Bean
    public ClaimsToUserNamePolicy claimsToUserNamePolicy() {
        return new DefaultClaimsToUserPolicy(userNameClaimName);
    }

    @Bean
    public ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy() {
        return new DefaultClaimsToGrantedAuthoritiesPolicy(rolesClaimName);
    }

    @Bean
    public OpenIdLogoutSuccessHandler openIdLogoutSuccessHandler() {
        return new OpenIdLogoutSuccessHandler(logoutUri) {
            @Override
            public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
                // The parent handler runs first with logoutUri. The check below then adds a
                // redirect for sessions that were not OIDC logins.
                super.onLogoutSuccess(request, response, authentication);
                //extra step for XL
                if (authentication == null || !(authentication.getDetails() instanceof OpenIdConnectUserDetails)) {
                    response.sendRedirect(loginUrlAuthenticationEntryPoint().getLoginFormUrl());
                }
            }
        };
    }

    @Autowired
    @Bean
    public DefaultLoginFormFilter defaultLoginFormFilter(AuthenticationManager authenticationManager, SessionAuthenticationStrategy sessionAuthenticationStrategy) {
        // The form is rendered with the branding map below, and the session strategy is applied
        // once the form login authenticates.
        DefaultLoginFormFilter filter = new DefaultLoginFormFilter(defaultOidcMustacheTemplateSettings());
        filter.setAuthenticationManager(authenticationManager);
        filter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy);
        return filter;
    }

    @Bean
    public LoginUrlAuthenticationEntryPoint loginUrlAuthenticationEntryPoint() {
        // Unauthenticated requests are redirected to the configured external login path.
        return new LoginUrlAuthenticationEntryPoint(external_login);
    }

    @Bean
    public OAuth2RestTemplate openIdTemplate(OAuth2ClientContext clientContext) {
        // openIdDetails() goes through the proxy, so every template shares the single
        // resource-details bean.
        return new OAuth2RestTemplate(openIdDetails(), clientContext);
    }

    /**
     * Not a bean, so each call builds a new mutable map. Its keys are the names the login form
     * template reads for logo, colour, icon and product name.
     */
    public Map<String, String> defaultOidcMustacheTemplateSettings() {
        Map<String, String> scope = new HashMap<>();
        scope.put("productLogo", "/images/xl-deploy-logo.svg");
        scope.put("productColor", "#0099cc");
        scope.put("productIcon", "/favicon.ico");
        scope.put("productName", "XL Deploy");
        return scope;
    }
}
