// Stand-in for the RPC library's channel pair of file chunks.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

// Unlimited, so a reader that lags never holds up the socket that other reads share.
fun channels(): Pair<SendChannel<Result<ByteArray>>, ReceiveChannel<Result<ByteArray>>> =
  Channel<Result<ByteArray>>(Channel.UNLIMITED).let { it to it }
