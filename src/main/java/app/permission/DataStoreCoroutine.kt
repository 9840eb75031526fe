package app.permission

/**
 * Suspend block with two arguments; [kind] 0 finishes [session], any other kind reads from the first argument.
 */
class DataStoreCoroutine private constructor(
    val kind: Int,
    private val session: StoreSession?
) : suspend (Any?, Any?) -> Any? {

    /**
     * The only way to build kind 0, so [session] is never null there.
     */
    constructor(session: StoreSession) : this(0, session)

    constructor() : this(1, null)

    override suspend fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> {
            session!!.finish()
            Unit
        }
        else -> (p1 as StoreReader).read()
    }
}
