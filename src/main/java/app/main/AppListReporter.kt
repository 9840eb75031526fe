/*
 * Wraps the app_list channel for the app list fetcher. Each method builds one channel coroutine
 * with a fixed kind number and runs it through runCoroutine, suspending until it completes.
 * runCoroutine casts any block to a suspend function on a CoroutineScope and calls it inside
 * coroutineScope, so it also waits for any children the block starts.
 */
package app.main

import app.channel.PermissionCheckCoroutine
import app.permission.UpdateCheckCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * What AppListFetcher reports through: each call runs one of the channel coroutines on the
 * app_list channel and returns when it has finished.
 */
class AppListReporter(val channel: channels.MethodChannel) {

    /**
     * Sends one batch of app maps.
     */
    suspend fun sendInfoToFirestoreAsyncAwait(batch: List<Map<String, Any?>>) =
        await(UpdateCheckCoroutine(channel, batch, 2))

    /** "done", after the last batch. */
    suspend fun uploadHashtagToFirestoreAsyncAwait() = await(PermissionCheckCoroutine(channel, null, 1))

    /** A list of one or none on R and later: the package query is likely not permitted. */
    suspend fun requestPermissionAsyncAwait() = await(PermissionCheckCoroutine(channel, null, 0))

    suspend fun notifyPermissionDeniedAsyncAwait() = await(PermissionCheckCoroutine(channel, null, 2))

    /** Any other failure while listing: UNEXPECTED_ERROR with its message. */
    suspend fun showPermissionDialogAsyncAwait(e: Exception) = await(UpdateCheckCoroutine(channel, e, 3))

    /**
     * The block's result is discarded, so every reporter call returns Unit.
     */
    private suspend fun await(block: Any) {
        runCoroutine(block)
    }
}

/** Runs one of the project's suspend blocks (a SuspendLambda or suspend function) to its end. */
@Suppress("UNCHECKED_CAST")
suspend fun runCoroutine(block: Any): Any? =
    coroutineScope { (block as suspend CoroutineScope.() -> Any?)(this) }
