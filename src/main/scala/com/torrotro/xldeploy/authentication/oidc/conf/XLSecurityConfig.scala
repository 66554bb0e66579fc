/*
 * Builds the security beans: remember-me services backed by the JDBC token repository and a random
 * key, a security context repository that drops sessions for Basic-auth requests, a logout handler
 * that answers with a status instead of a redirect, a unanimous access decision manager, and an
 * entry point chosen by request headers. The remember-me services need the autowired repository
 * and user details service, so those fields must be set before that bean is built.
 */
package com.torrotro.xldeploy.authentication.oidc.conf

import java.util
import java.util.UUID.randomUUID

import com.torrotro.deployit.MissingLoginPermissionErrorHandler
import com.torrotro.deployit.core.auth.LoginMetadataService
import com.torrotro.deployit.plumbing.authentication.BasicAuthenticationForbiddenEntryPoint
import com.torrotro.deployit.security.authentication.BasicAuthenticationEntryPoint
import com.torrotro.deployit.security.{LoginPermissionVoter, RoleService}
import com.torrotro.xldeploy.authentication.oidc.repository.{BasicAuthOverridingHttpSessionSecurityContextRepository, JdbcRememberMeTokenRepositoryImpl}
import com.torrotro.xldeploy.authentication.oidc.service.XlPersistentTokenBasedRememberMeServices
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.{Bean, ComponentScan, Configuration}
import org.springframework.http.HttpStatus
import org.springframework.security.access.vote.{AuthenticatedVoter, RoleVoter, UnanimousBased}
import org.springframework.security.access.{AccessDecisionManager, AccessDecisionVoter}
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.web.AuthenticationEntryPoint
import org.springframework.security.web.access.AccessDeniedHandler
import org.springframework.security.web.access.expression.WebExpressionVoter
import org.springframework.security.web.authentication._
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler
import org.springframework.security.web.util.matcher.{RequestHeaderRequestMatcher, RequestMatcher}

import scala.jdk.CollectionConverters._

@Configuration
@ComponentScan(Array("com.torrotro.xldeploy.auth.oidc.config"))
class XLSecurityConfig {


  @Autowired
  var applicationContext: ApplicationContext = _

  @Autowired
  var jdbcRememberMeTokenRepositoryImpl: JdbcRememberMeTokenRepositoryImpl = _

  @Autowired
  var userDetailsService: UserDetailsService = _

  /**
   * A fresh UUID is made each time the context starts, so the key changes after every restart;
   * inside this configuration class, the call from rememberMeServices gets this same bean value
   * rather than a second UUID.
   */
  @Bean
  def rememberMeKey: String = randomUUID.toString

  @Bean
  def withoutRedirectLogoutSuccessHandler: HttpStatusReturningLogoutSuccessHandler = {
    new HttpStatusReturningLogoutSuccessHandler()
  }

  // Override default implementation of spring security HttpSessionSecurityContextRepository,
  // making pure basicauth requests no create an useless httpsession
  @Bean
  def delegatingSecurityContextRepository: BasicAuthOverridingHttpSessionSecurityContextRepository = {
    new BasicAuthOverridingHttpSessionSecurityContextRepository()
  }

  @Bean
  def rememberMeServices: RememberMeServices = {
    val rememberMeServices = new XlPersistentTokenBasedRememberMeServices(rememberMeKey, userDetailsService, jdbcRememberMeTokenRepositoryImpl)
    //one year
    rememberMeServices.setTokenValiditySeconds(31556926)
    rememberMeServices.setCookieName("remember-me")
    rememberMeServices
  }

  @Autowired
  @Bean
  def accessDeniedHandler(loginMetadataService: LoginMetadataService, roleService: RoleService): AccessDeniedHandler = {
    new MissingLoginPermissionErrorHandler(loginMetadataService, roleService)
  }

  @Bean
  def accessDecisionManager: AccessDecisionManager = {
    val loginPermissionVoter = new LoginPermissionVoter
    // These two auth paths are handed to the login-permission voter as its whitelist.
    loginPermissionVoter.setWhitelistUrls(Set("/deployit/auth", "/xldeploy/auth").asJava)

    val voters = new util.LinkedList[AccessDecisionVoter[_]]
    voters.add(new WebExpressionVoter)
    voters.add(new RoleVoter)
    voters.add(new AuthenticatedVoter)
    voters.add(loginPermissionVoter)

    // UnanimousBased denies access as soon as any voter votes against it, so each of the four
    // voters can block a request; voters that abstain do not count.
    new UnanimousBased(voters)
  }

  @Bean
  def delegatingAuthenticationEntryPoint = {
    // LinkedHashMap keeps insertion order and DelegatingAuthenticationEntryPoint uses the first
    // matcher that fits, so a request carrying both X-HTTP-Auth-Override: true and Accept:
    // application/json gets the forbidden Basic entry point, not the 401 one.
    val entryPoints = new util.LinkedHashMap[RequestMatcher, AuthenticationEntryPoint]
    entryPoints.put(new RequestHeaderRequestMatcher("X-HTTP-Auth-Override", "true"), new BasicAuthenticationForbiddenEntryPoint())
    // The header must equal application/json exactly; a list such as application/json, text/plain
    // does not match.
    entryPoints.put(new RequestHeaderRequestMatcher("Accept", "application/json"), new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
    val delegatingEntryPoint = new DelegatingAuthenticationEntryPoint(entryPoints)
    delegatingEntryPoint.setDefaultEntryPoint(new BasicAuthenticationEntryPoint())
    delegatingEntryPoint
  }

}
