/*
 * Keeps one WslFsdServer per WSL distribution name, starting it on the first FsApi call and
 * reusing it afterwards. The map is only touched while locked on itself. shutdown empties the map
 * under the lock, then stops each server and finally the shared WebSocket threads.
 */
package com.intellij.wsl.fs

import fleet.api.FsApi
import fleet.rpc.client.shutdownWebSocketThreads
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class WslFsdServerHub(
  private val fsdServerPath: Path,
  private val coroutineScope: CoroutineScope,
) {
  private val wslFsdServers = HashMap<String, WslFsdServer>()

  fun <T> callFsApi(wslVm: String, apiCall: FsApi.() -> T): T {
    return getWslFsd(wslVm).fsApi.apiCall()
  }

  suspend fun shutdown() {
    val runServers = getAllServersAndClear()

    runServers.forEach { it.shutdownAsync() }

    shutdownWebSocketThreads()
  }

  /**
   * The daemon starts while the lock is held, so concurrent callers wait; if start throws, no
   * entry is stored.
   */
  private fun getWslFsd(wslVm: String): WslFsdServer = synchronized(wslFsdServers) {
    wslFsdServers.computeIfAbsent(wslVm) { vm ->
      WslFsdServer.start(vm, fsdServerPath, coroutineScope)
    }
  }

  /**
   * Copying the values lets servers shut down after the lock is released.
   */
  private fun getAllServersAndClear(): Collection<WslFsdServer> = synchronized(wslFsdServers) {
    val runServers = wslFsdServers.values.toList()
    wslFsdServers.clear()
    return@synchronized runServers
  }
}
