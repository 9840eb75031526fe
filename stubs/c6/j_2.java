// Stands in for the share plugin's Share object (c6.j_2): the context it was made with and the
// activity it is attached to, if any.
package c6;

public final class j_2 {
    public final Object b;
    public Object c;

    public j_2(android.content.Context context, android.app.Activity activity) {
        this.b = context;
        this.c = activity;
    }
}
