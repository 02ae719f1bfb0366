/*
 * Starts a filesystem daemon inside a WSL distribution and exposes its FsApi through a WebSocket
 * RPC client on localhost. start picks a free port, launches the daemon through wsl with that port
 * and an instance id built from the distribution name, and wraps the process in a handler that
 * logs its exit. It then creates a client under the same UID. shutdownAsync terminates the client
 * first, then destroys the daemon process.
 */
package com.intellij.wsl.fs

import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.net.NetUtils
import fleet.api.FsApi
import fleet.rpc.client.FleetClient
import fleet.rpc.client.SocketImplKind
import fleet.rpc.client.webSocketTransportFactory
import fleet.util.UID
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WslFsdServer(
  private val fsdProcess: OSProcessHandler,
  private val client: FleetClient,
  uid: UID,
) {
  /**
   * The proxy is addressed by the same UID whose id was passed to the daemon as --instance, so
   * calls reach that daemon instance.
   */
  val fsApi = client.api.proxy(FsApi::class, uid)

  suspend fun shutdownAsync() {
    client.terminate()
    withContext(Dispatchers.Default) {
      // Destroying the process runs on the Default dispatcher, and runCatching swallows any
      // failure so shutdown still completes.
      runCatching { fsdProcess.destroyProcess() }
    }
  }

  companion object {
    private val log: Logger = Logger.getInstance(WslFsdServer::class.java)

    fun start(wslVm: String, winFsdServerPath: Path, coroutineScope: CoroutineScope): WslFsdServer {
      val fsdExecName = winFsdServerPath.fileName
      val fsdExecDir = winFsdServerPath.parent.toFile()

      val uid = UID("WSL-$wslVm")
      val port = NetUtils.findAvailableSocketPort()
      val host = "localhost"
      val endpoint = "ws://$host:$port"

      val transportFactory = webSocketTransportFactory(endpoint, SocketImplKind.JAVA)

      // The daemon is launched inside the WSL distribution from the directory that holds its executable
      val process = ProcessBuilder(
        "wsl", "-d", wslVm, "-e", "./$fsdExecName", "--port", "$port", "--instance", uid.id
      ).directory(fsdExecDir).start()
      val handler = object : OSProcessHandler(process, "$wslVm@fsdaemon") {
        override fun notifyProcessTerminated(exitCode: Int) {
          log.info("WSL fsd server for $wslVm (pid ${process.pid()}) terminated with exit code $exitCode")
          super.notifyProcessTerminated(exitCode)
        }
      }
      // startNotify begins watching the process, which is needed for notifyProcessTerminated and
      // its exit log to fire.
      handler.startNotify()

      val client = FleetClient.create(coroutineScope, uid, transportFactory, { })

      log.info("WSL fsd server started for $wslVm at port $port")

      return WslFsdServer(handler, client, uid)
    }
  }
}
