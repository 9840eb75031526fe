package app.host

import android.content.Context

/** Gives a listener the context to register its receivers with. */
class ContextHolder(val context: Context)
