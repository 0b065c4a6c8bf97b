// Stand-in for androidx.core's ContextCompat (androidx is not served by the registries here):
// only the member that the app calls, handing on to the framework's own Context method.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
