// Stand-in for Firebase Messaging's RemoteMessage (no registry here serves Firebase Messaging): the
// sender and the data pairs of one push, read from the intent extras as the real one reads them.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val from: String?
        get() = bundle.getString("from")

    /** The payload's own pairs: the keys Firebase reserves for itself are left out. */
    val data: Map<String, String> by lazy {
        bundle.keySet()
            .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in RESERVED }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
    }

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
