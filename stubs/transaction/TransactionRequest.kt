// Stand-in for the Firebase Database plugin's transaction request; no registry here serves the
// plugin.
package transaction

import channels.MethodChannel
import com.google.android.gms.tasks.TaskCompletionSource

/** One call of the Dart transaction handler: the channel it goes on and where its answer lands. */
class TransactionRequest(@JvmField val channel: MethodChannel) {
    @JvmField
    val completion = TaskCompletionSource<Map<String, Any?>?>()
}
