// Stand-in for the Flutter engine's stream handler, under the name the project gives it.
package app.events

import channels.EventSinkHandle

/** Started when Dart listens to an event channel and stopped when it cancels. */
interface Observable {
    fun start(owner: Any?, sink: EventSinkHandle)

    fun stop(owner: Any?)
}
