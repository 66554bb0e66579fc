/*
 * Turns a jar file into a Stream of entries, read through an input stream wrapped by the supplied
 * provider.
 */
package com.torrotro.xldeploy.packager.io

import com.torrotro.overthere.OverthereFile

import scala.collection.immutable.Stream

class JarArchiveStreamer(file: OverthereFile,
                         streamProvider: StreamerFactory.JarArchiveStreamProvider)
  extends JarEntryStreamer {
  override def stream(): Stream[StreamEntry] = {
    // Each stream() call opens a fresh input stream on the file.
    val is = file.getInputStream
    val jdkIs = streamProvider(is)
    nextEntry(jdkIs, Set(is, jdkIs))
  }
}
