/*
 * Single-method interfaces for the store's callbacks, so that lambdas can be passed; read and
 * finish suspend.
 */
package app.permission

/** Called once with the cause (null when none) when the actor's scope ends. */
fun interface CompletionCallback {
    fun invoke(cause: Throwable?)
}

/** An open write session; finishing it ends the write. */
fun interface StoreSession {
    suspend fun finish()
}

/** Reads the stored value. */
fun interface StoreReader {
    suspend fun read(): Any?
}
