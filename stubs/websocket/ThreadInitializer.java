// Stands in for the websocket library's thread initializer. WebSocketWriter names its thread itself
// and only checks that the shared initializer is set, so it needs no members.
package websocket;

public final class ThreadInitializer {
}
