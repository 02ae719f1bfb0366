// Stand-in for New Relic's trace and metric endpoints: takes the exporters' POSTs on a local port,
// prints each un-gzipped body with its path and headers, keeps it for its caller and answers 202.
package newrelic

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class NewRelicStandIn(port: Int = 0) {
  val received = CopyOnWriteArrayList<String>()
  private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
  val port get() = server.address.port

  init {
    server.createContext("/") { exchange ->
      val body = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
      val request = "${exchange.requestURI} ${exchange.requestHeaders.entries}\n${body.readBytes().decodeToString()}"
      println(request)
      received += request
      // Answers 202 for any path, key or body; New Relic itself refuses requests that carry no
      // valid key.
      exchange.sendResponseHeaders(202, -1)
      exchange.close()
    }
    server.start()
  }

  fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
  println("New Relic stand-in listening on port ${NewRelicStandIn(args[0].toInt()).port}")
}
