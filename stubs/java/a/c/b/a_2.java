// Stand-in for the support library's ContextCompat (obfuscated as a.c.b.a_2 in the app's build).
package a.c.b;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    /** checkSelfPermission: handed on to the framework. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
