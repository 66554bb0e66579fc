package com.torrotro.xldeploy.packager.transcode

/**
 * How the placeholder scanner reads a file: Skip leaves it unread, Ebcdic decodes it as EBCDIC text.
 */
trait TranscodeMode
