// Stand-in for the IDE's Logger: hands on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val jul: java.util.logging.Logger) {
  fun info(message: String) = jul.info(message)
  /**
   * Drops the stack trace, which the IDE's Logger logs.
   */
  fun info(t: Throwable) = jul.info(t.toString())
  fun error(message: String) = jul.severe(message)
  fun trace(message: String) = jul.finest(message)
  val isTraceEnabled: Boolean get() = jul.isLoggable(Level.FINEST)

  companion object {
    fun getInstance(owner: Class<*>) = Logger(java.util.logging.Logger.getLogger(owner.name))
  }
}
