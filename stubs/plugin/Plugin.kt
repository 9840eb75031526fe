// Stand-in for the Firebase Database plugin's main-thread dispatch and snapshot payload; no
// registry here serves the plugin.
package plugin

import database.Snapshot
import results.MethodChannelResult
import transaction.TransactionRequest

/** Runs one plugin call on the thread it is posted to; kind 19 calls the Dart transaction handler. */
class DispatchRunnable(
    kind: Int,
    private val request: TransactionRequest,
    private val args: Map<String, Any?>,
) : Runnable {
    init {
        require(kind == 19) { "Unknown dispatch kind: $kind" }
    }

    override fun run() {
        request.channel.invokeMethod("FirebaseDatabase#callTransactionHandler", args, object : MethodChannelResult {
            // An answer that is no map counts as none.
            @Suppress("UNCHECKED_CAST")
            override fun success(result: Any?) {
                request.completion.setResult(result as? Map<String, Any?>)
            }

            override fun error(code: String, message: String?, details: Any?) {
                request.completion.setException(Exception("$code: $message"))
            }

            override fun notImplemented() {
                request.completion.setException(UnsupportedOperationException("No transaction handler on the Dart side"))
            }
        })
    }
}

/** A snapshot as the map sent to Dart: its key and value. */
class SnapshotData(snapshot: Snapshot) {
    @JvmField
    var data: HashMap<String, Any?> = hashMapOf("key" to snapshot.key, "value" to snapshot.node.getValue())
}
