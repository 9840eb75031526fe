// Stand-in for sqflite's worker pool and task; no registry serves them under these names.
package worker

/** Runs database tasks off the main thread. */
interface WorkerPool {
    fun start()

    fun post(task: WorkerTask)

    fun quit()
}

class WorkerTask(@JvmField val runnable: Runnable)
