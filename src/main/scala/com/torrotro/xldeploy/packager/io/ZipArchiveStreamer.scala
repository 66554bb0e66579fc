/*
 * Turns a zip file into a Stream of entries, read through an input stream wrapped by the supplied
 * provider.
 */
package com.torrotro.xldeploy.packager.io

import com.torrotro.overthere.OverthereFile

import scala.collection.immutable.Stream

class ZipArchiveStreamer(file: OverthereFile,
                         streamProvider: StreamerFactory.ZipArchiveStreamProvider)
  extends ZipEntryStreamer {
  override def stream(): Stream[StreamEntry] = {
    val is = file.getInputStream
    val jdkIs = streamProvider(is)
    // nextEntry gets the wrapper and a set holding both the raw and the wrapping stream.
    nextEntry(jdkIs, Set(is, jdkIs))
  }
}
