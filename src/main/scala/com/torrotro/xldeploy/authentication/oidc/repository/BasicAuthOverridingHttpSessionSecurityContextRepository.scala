/*
 * Session-backed security context storage that, for requests sending a Basic Authorization header,
 * stores nothing and invalidates any existing session, so such calls leave no session behind;
 * requests whose path info starts with /ws/ are exempt and stored as usual.
 */
package com.torrotro.xldeploy.authentication.oidc.repository

import org.springframework.security.core.context.SecurityContext
import org.springframework.security.web.context.HttpSessionSecurityContextRepository

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

class BasicAuthOverridingHttpSessionSecurityContextRepository extends HttpSessionSecurityContextRepository {
  override def saveContext(context: SecurityContext, request: HttpServletRequest, response: HttpServletResponse) {
    if (isBasicAuth(request) && ! isWebSocketUpgrading(request)) {
      val session = request.getSession(false)
      if (session != null) {
        session.invalidate
      }
    } else {
      super.saveContext(context, request, response)
    }
  }

  private def isWebSocketUpgrading(request: HttpServletRequest) = {
    null != request.getPathInfo() && request.getPathInfo().startsWith("/ws/")
  }

  private def isBasicAuth(request: HttpServletRequest) = {
    val authorization = request.getHeader("Authorization")
    // This uses contains rather than startsWith, so the marker is found anywhere in the header
    // value.
    authorization != null && authorization.contains("Basic ")
  }
}
