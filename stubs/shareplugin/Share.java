// Stands in for the share plugin's Share object: the context it was made with and the activity it
// is attached to, if any.
package shareplugin;

public final class Share {
    public final Object context;
    public Object activity;

    public Share(android.content.Context context, android.app.Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
