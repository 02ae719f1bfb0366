// Stand-in for the RPC library's InputStream over a flow of chunks.
package fleet.exec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.io.InputStream

class ChannelInputStream(flow: Flow<ByteArray>) : InputStream() {
  private val chunks = flow.produceIn(CoroutineScope(Dispatchers.IO))
  private var chunk = ByteArray(0)
  private var pos = 0

  override fun read(): Int {
    val one = ByteArray(1)
    return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    while (pos == chunk.size) {
      val next = runBlocking { chunks.receiveCatching() }
      next.exceptionOrNull()?.let { throw IOException(it) }
      chunk = next.getOrNull() ?: return -1
      pos = 0
    }
    val n = minOf(len, chunk.size - pos)
    chunk.copyInto(b, off, pos, pos + n)
    pos += n
    return n
  }

  override fun close() = chunks.cancel()
}
