// Stand-in for the IDE's extension point that loads local file contents through a plug-in.
package com.intellij.openapi.vfs.impl.local

import java.io.File
import java.io.InputStream

interface PluggableLocalFileSystemContentLoader {
  fun initialize()
  fun dispose()
  fun getInputStream(absoluteFile: File): InputStream?
  fun contentToByteArray(absoluteFile: File): ByteArray?
}
