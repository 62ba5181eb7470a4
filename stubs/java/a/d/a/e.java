// Stand-in for the support library's FragmentActivity (obfuscated as a.d.a.e in the app's build).
// It is an android.app.Activity; g() hands fragment look-ups on to the framework's FragmentManager.
package a.d.a;

import android.app.Activity;
import android.app.Fragment;

public class e extends Activity {
    /** getSupportFragmentManager(): its c(int) is findFragmentById. */
    public FragmentLookup g() {
        return new FragmentLookup();
    }

    public class FragmentLookup {
        public Fragment c(int id) {
            return getFragmentManager().findFragmentById(id);
        }
    }
}
