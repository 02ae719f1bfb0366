/*
 * Reads file contents for \\wsl$ UNC paths by asking an fsd server hub to read the matching Unix
 * path inside the named WSL VM. initialize() creates the hub, and until it does, or after
 * dispose() clears it, both read methods return null. The read methods also return null for paths
 * that are not WSL UNC paths and for any failed call. The volatile hub reference is the only
 * shared state, so threads calling the read methods see it being set or cleared.
 */
package com.intellij.wsl.fs

import com.intellij.application.getApplicationThreadPool
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.application.Experiments
import com.intellij.openapi.application.PluginPathManager
import com.intellij.openapi.application.impl.CoroutineExceptionHandlerImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.impl.local.PluggableLocalFileSystemContentLoader
import com.intellij.util.SystemProperties
import fleet.api.ProtocolPath
import fleet.api.readFile
import fleet.api.unwrap
import fleet.exec.ChannelInputStream
import fleet.util.channels.channels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.map
import java.io.File
import java.io.InputStream
import java.nio.file.Path

internal class WslContentLoader : PluggableLocalFileSystemContentLoader {

  @Volatile
  private var myWslFsdServerHub : WslFsdServerHub? = null

  override fun getInputStream(absoluteFile: File): InputStream? {
    val fsHub = myWslFsdServerHub ?: return null
    val (vmName, wslPath) = extractVmName(absoluteFile) ?: return null
    val stream = runCatching {
      fsHub.callFsApi(vmName) {
        runBlocking {
          // readFile sends the content into output, and the returned stream reads from input,
          // unwrapping each element as the stream consumes it.
          val (output, input) = channels()
          val path = ProtocolPath.unixPath(wslPath)

          readFile(path, output).unwrap()
          input.consumeAsFlow().map { it.unwrap() }.let { flow -> ChannelInputStream(flow) }
        }
      }
    }.onFailure {
      // Any exception from the hub or the read is logged at info level and becomes a null result.
      log.info(it)
    }.getOrNull()
    if(stream != null && log.isTraceEnabled) {
      log.trace("input stream has been read for $absoluteFile")
    }
    return stream
  }

  override fun contentToByteArray(absoluteFile: File): ByteArray? {
    val fsHub = myWslFsdServerHub ?: return null
    val (vmName, wslPath) = extractVmName(absoluteFile) ?: return null

    val content = runCatching {
      fsHub.callFsApi(vmName) {
        runBlocking {
          readFile(ProtocolPath.unixPath(wslPath))
        }
      }
    }.onFailure {
      log.info(it)
    }.getOrNull()
    if(content != null && log.isTraceEnabled) {
      log.trace("content has been read for $absoluteFile")
    }
    return content
  }

  override fun initialize() {
    // The system property overrides everything else and leaves the hub unset.
    if (SystemProperties.`is`("disable.fsd.server.for.wsl")) {
      log.info("fsd server forcibly disabled")
      return
    }
    // All three must hold: the experiment flag is on, Windows 10 or newer, and wsl.exe is found on
    // PATH.
    if (Experiments.getInstance().isFeatureEnabled("wsl.fsd.content.loader") &&
        SystemInfo.isWin10OrNewer &&
        PathEnvironmentVariableUtil.findInPath("wsl.exe") != null) {
      val url = PluginPathManager.getPluginResource(WslContentLoader::class.java, "bin/server")
      if (url == null) {
        log.error("Can't find fsd server executable")
        return
      }
      if (!url.exists() || !url.isFile) {
        log.error("Can't find fsd server executable at $url")
        return
      }
      val fsdExecutable = Path.of(url.toURI())
      // SupervisorJob keeps one failed child coroutine from cancelling the rest of the hub's
      // scope.
      myWslFsdServerHub = WslFsdServerHub(fsdExecutable, CoroutineScope(getApplicationThreadPool(Dispatchers) + SupervisorJob() + CoroutineExceptionHandlerImpl()))
      log.info("fsd server found and will be used for WSL content loading")
    }
  }

  private fun extractVmName(file : File) : Pair<String, String>? {
    return extractVmName(file.path)
  }

  // Splits a \\wsl$\<vm>\... UNC path into the VM name and the absolute path inside the VM
  private fun extractVmName(raw : String) : Pair<String, String>? {
    // Only paths starting with two backslashes can be WSL UNC paths.
    if(!raw.startsWith("\\\\")) return null

    val splitPath = FileUtil.splitPath(raw)
    // For \\wsl$\Ubuntu\home\a.txt, index 2 must be wsl$, index 3 gives the VM name Ubuntu, and
    // the remaining parts join to /home/a.txt.
    if(splitPath[2] != "wsl\$") return null

    // With nothing after the VM name, the "/" prefix still yields the root path "/".
    return splitPath[3] to splitPath.drop(4).joinToString(prefix = "/",
                                                         separator = "/",
                                                         postfix = "")
  }

  override fun dispose() {
    try {
      myWslFsdServerHub?.let { hub ->
        runBlocking {
          // runBlocking makes dispose wait until the hub has finished shutting down.
          hub.shutdown()
        }
        log.info("Wsl fsd server hub has been shutdown")
      }
    }finally {
      // The reference is cleared even when shutdown throws, so later reads return null.
      myWslFsdServerHub = null
    }
  }

  companion object {
    private val log: Logger = Logger.getInstance(WslContentLoader::class.java)
  }
}
