/*
 * Exception for an expired token, annotated with HTTP status code 401 and stack-trace suppression;
 * msg is passed to DeployitException.
 */
package com.torrotro.xldeploy.auth

import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult, SuppressStackTrace}

@HttpResponseCodeResult(statusCode = 401)
@SuppressStackTrace(suppressStackTrace = true)
case class TokenExpiredException(msg: String) extends DeployitException(msg)
