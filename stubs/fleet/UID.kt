// Stand-in for the RPC library's id of a client or a remote instance.
package fleet.util

data class UID(val id: String)
