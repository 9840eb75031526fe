// Stands in for the websocket library's text message (a9.d_2): b is its text.
package a9;

public final class d_2 {
    public String b;
}
