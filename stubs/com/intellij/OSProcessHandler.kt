// Stand-in for the IDE's process handler: watches the process and can end it.
package com.intellij.execution.process

import kotlin.concurrent.thread

open class OSProcessHandler(private val process: Process, private val name: String) {
  open fun notifyProcessTerminated(exitCode: Int) {}

  fun startNotify() {
    thread(isDaemon = true, name = name) { notifyProcessTerminated(process.waitFor()) }
  }

  fun destroyProcess() = process.destroy()
}
