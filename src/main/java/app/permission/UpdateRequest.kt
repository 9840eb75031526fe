package app.permission

import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext

/**
 * Request queued to the actor. CancelHandler fails [ack] if the queue is cancelled before the
 * request is handled.
 */
class UpdateRequest(
    val transform: (suspend (Any?) -> Any?)?,
    val ack: CompletableDeferred<Any?>?,
    val readState: ReadState?,
    val callerContext: CoroutineContext
)
