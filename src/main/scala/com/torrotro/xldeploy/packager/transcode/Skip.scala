/*
 * Declares Skip, a singleton TranscodeMode value matched by identity.
 */
package com.torrotro.xldeploy.packager.transcode

case object Skip extends TranscodeMode
