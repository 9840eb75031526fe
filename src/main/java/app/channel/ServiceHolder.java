/*
 * Wraps one client reference that the constructor stores in a final field.
 */
package app.channel;

public final class ServiceHolder {
    public final a8.c_2 client;

    public ServiceHolder(a8.c_2 client) {
        this.client = client;
    }
}
