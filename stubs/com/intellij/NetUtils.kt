// Stand-in for the IDE's NetUtils.
package com.intellij.util.net

import java.net.ServerSocket

object NetUtils {
  fun findAvailableSocketPort(): Int = ServerSocket(0).use { it.localPort }
}
