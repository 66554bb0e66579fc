/*
 * Declares Ebcdic, a singleton TranscodeMode value usable in pattern matches.
 */
package com.torrotro.xldeploy.packager.transcode

case object Ebcdic extends TranscodeMode
