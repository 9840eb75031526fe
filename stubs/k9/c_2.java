// Stands in for the websocket library's thread initializer (k9.c_2). WebSocketWriter names its
// thread itself and only checks that the shared initializer is set, so it needs no members.
package k9;

public final class c_2 {
}
