package v8;

/**
 * Stand-in for the firebase_messaging Flutter plugin under its shortened name (Flutter plugins
 * are not to be had here): app.channel.TaskResultListener takes it as an owner it does not use.
 */
public final class d_2 {
}
