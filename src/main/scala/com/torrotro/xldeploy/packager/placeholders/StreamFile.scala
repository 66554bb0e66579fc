package com.torrotro.xldeploy.packager.placeholders

import java.io.InputStream

/**
 * An artifact's contents handed over as a stream, with the name of the file they come from.
 */
class StreamFile(val fileName: String, val inputStream: InputStream)
