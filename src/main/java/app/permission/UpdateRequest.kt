package app.permission

import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext

/**
 * Request queued to the actor. CancelHandler fails [ack1] if the queue is cancelled before the
 * request is handled.
 */
class UpdateRequest(
    scope: (suspend (Any?) -> Any?)?,
    val ack1: CompletableDeferred<Any?>?,
    val readState: ReadState?,
    val callerContext: CoroutineContext
) {
    val scope1 = scope
}
