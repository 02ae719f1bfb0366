// Stand-in for the IDE's SystemInfo: this host plays Windows 10 with WSL.
package com.intellij.openapi.util

object SystemInfo {
  /**
   * Always true here, whatever the real operating system.
   */
  val isWin10OrNewer = true
}
