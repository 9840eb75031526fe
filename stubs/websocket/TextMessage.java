// Stands in for the websocket library's text message.
package websocket;

public final class TextMessage {
    public String text;
}
