// Stand-in for the file-system daemon's RPC interface, as far as the loader uses it.
package fleet.api

import fleet.util.channels.channels
import kotlinx.coroutines.channels.SendChannel
import java.io.ByteArrayOutputStream

data class ProtocolPath(val path: String) {
  companion object {
    fun unixPath(path: String) = ProtocolPath(path)
  }
}

interface FsApi {
  /**
   * Returns once the daemon has taken the read, then sends the file's chunks into output and closes
   * it; a failure half-way comes as a failed chunk.
   */
  suspend fun readFile(path: ProtocolPath, output: SendChannel<Result<ByteArray>>): Result<Unit>
}

suspend fun FsApi.readFile(path: ProtocolPath): ByteArray {
  val (output, input) = channels()
  readFile(path, output).unwrap()
  val content = ByteArrayOutputStream()
  for (chunk in input) content.write(chunk.unwrap())
  return content.toByteArray()
}

fun <T> Result<T>.unwrap(): T = getOrThrow()
