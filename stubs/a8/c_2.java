// Stands in for the client type ServiceHolder keeps (a8.c_2); nothing calls into it.
package a8;

public final class c_2 {
}
