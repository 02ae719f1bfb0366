// Stand-in for the RPC client: speaks to the file-system daemon over a WebSocket through the JDK's
// java.net.http. A request is the text "readFile <id> <uid> <path>"; the daemon answers
// "ok <id>" when it takes the read, binary chunks led by the 4-byte id, then "end <id>", or
// "error <id> <message>" at any point.
package fleet.rpc.client

import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

enum class SocketImplKind { JAVA }

fun interface TransportFactory {
  suspend fun connect(listener: WebSocket.Listener): WebSocket
}

// The threads that all clients share; made again after shutdownWebSocketThreads.
private var webSocketThreads: Pair<ExecutorService, HttpClient>? = null

@Synchronized
private fun httpClient(): HttpClient = (webSocketThreads ?: Executors.newCachedThreadPool { Thread(it, "websocket").apply { isDaemon = true } }
  .let { it to HttpClient.newBuilder().executor(it).build() }.also { webSocketThreads = it }).second

@Synchronized
fun shutdownWebSocketThreads() {
  webSocketThreads?.first?.shutdownNow()
  webSocketThreads = null
}

fun webSocketTransportFactory(endpoint: String, kind: SocketImplKind) = TransportFactory { listener ->
  httpClient().newWebSocketBuilder().buildAsync(URI(endpoint), listener).await()
}

class FleetClient private constructor(scope: CoroutineScope, uid: UID, transport: TransportFactory, onConnected: () -> Unit) {
  private class Call(val output: SendChannel<Result<ByteArray>>) {
    val taken = CompletableDeferred<Result<Unit>>()
  }

  private val calls = ConcurrentHashMap<Int, Call>()
  private val ids = AtomicInteger()
  private val sending = Mutex()
  private val socket = scope.async(CoroutineName(uid.id)) { connect(transport).also { onConnected() } }

  val api = Api()

  inner class Api {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> proxy(api: KClass<T>, uid: UID): T {
      // Only FsApi gets a proxy here, and any other interface fails this require; the RPC library
      // builds proxies for its remote interfaces in general.
      require(api == FsApi::class) { "no proxy for $api" }
      return object : FsApi {
        override suspend fun readFile(path: ProtocolPath, output: SendChannel<Result<ByteArray>>) = call(uid, path, output)
      } as T
    }
  }

  // The daemon may not listen yet, so the connect is tried again, for ten seconds at most.
  private suspend fun connect(transport: TransportFactory): WebSocket {
    repeat(100) {
      try {
        return transport.connect(Listener())
      }
      catch (e: IOException) {
        delay(100)
      }
    }
    return transport.connect(Listener())
  }

  private suspend fun call(uid: UID, path: ProtocolPath, output: SendChannel<Result<ByteArray>>): Result<Unit> {
    val ws = socket.await()
    val id = ids.incrementAndGet()
    val call = Call(output).also { calls[id] = it }
    sending.withLock { ws.sendText("readFile $id ${uid.id} ${path.path}", true).await() }
    return call.taken.await()
  }

  private fun onMessage(message: String) {
    val (kind, id, error) = (message.split(" ", limit = 3) + "").take(3)
    when (kind) {
      "ok" -> calls[id.toInt()]?.taken?.complete(Result.success(Unit))
      "end" -> finish(id.toInt(), null)
      "error" -> finish(id.toInt(), IOException(error))
    }
  }

  private fun finish(id: Int, failure: Throwable?) {
    val call = calls.remove(id) ?: return
    if (failure != null && !call.taken.complete(Result.failure(failure))) call.output.trySend(Result.failure(failure))
    call.output.close()
  }

  private fun failAll(failure: Throwable) = calls.keys.forEach { finish(it, failure) }

  suspend fun terminate() {
    socket.cancel()
    runCatching { socket.await() }.getOrNull()?.abort()
    failAll(IOException("client terminated"))
  }

  private inner class Listener : WebSocket.Listener {
    private val text = StringBuilder()
    private val binary = ByteArrayOutputStream()

    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
      text.append(data)
      if (last) onMessage(text.toString()).also { text.setLength(0) }
      ws.request(1)
      return null
    }

    override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
      binary.write(ByteArray(data.remaining()).also { data.get(it) })
      if (last) {
        val bytes = binary.toByteArray().also { binary.reset() }
        calls[ByteBuffer.wrap(bytes).int]?.output?.trySend(Result.success(bytes.copyOfRange(4, bytes.size)))
      }
      ws.request(1)
      return null
    }

    override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
      failAll(IOException("daemon closed the socket: $statusCode $reason"))
      return null
    }

    override fun onError(ws: WebSocket, error: Throwable) = failAll(error)
  }

  companion object {
    fun create(scope: CoroutineScope, uid: UID, transportFactory: TransportFactory, onConnected: () -> Unit) =
      FleetClient(scope, uid, transportFactory, onConnected)
  }
}
