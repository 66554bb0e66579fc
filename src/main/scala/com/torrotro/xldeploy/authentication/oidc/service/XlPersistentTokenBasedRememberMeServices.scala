/*
 * Extends Spring's persistent-token remember-me services so logout also deletes the stored token
 * when no authentication is present. The parent's logout runs first; then, only for a null
 * authentication, the remember-me cookie is decoded and its first part, the series, is removed
 * through the JDBC repository.
 */
package com.torrotro.xldeploy.authentication.oidc.service

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.torrotro.xldeploy.authentication.oidc.repository.JdbcRememberMeTokenRepository
import org.springframework.security.core.Authentication
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices

/**
 * The repository keeps its concrete type so logout can call removeBySeries.
 */
class XlPersistentTokenBasedRememberMeServices(key: String,
                                               userDetailsService: UserDetailsService,
                                               tokenRepository: JdbcRememberMeTokenRepository)
  extends PersistentTokenBasedRememberMeServices(key, userDetailsService, tokenRepository) {

  override def logout(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication): Unit = {
    super.logout(request, response, authentication)

    // Without an authentication the parent cannot remove the user's tokens, so remove the series from the cookie
    if (authentication == null) {
      // getCookies may return null when the request has no cookies; Option turns that into a
      // no-op.
      Option(request.getCookies)
        .flatMap(_.find(c => c.getName == getCookieName))
        .map { c =>
          // decodeCookie splits the cookie value into parts; headOption takes the series and skips
          // removal if nothing decodes.
          decodeCookie(c.getValue).headOption
            .map(tokenRepository.removeBySeries)
        }
    }
  }
}
