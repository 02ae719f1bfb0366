// Stand-in for the IDE's SystemProperties.
package com.intellij.util

object SystemProperties {
  fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
