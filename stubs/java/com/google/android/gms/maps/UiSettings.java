// Stand-in for Google Maps' UiSettings: the eight setXxxEnabled switches, kept so that a run can
// show them; nothing is drawn. Which letter is which setter can't be read from the app's calls.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * All start false; the real map enables most controls by default.
     */
    public final boolean[] enabled = new boolean[8];

    public void a(boolean on) { enabled[0] = on; }
    public void b(boolean on) { enabled[1] = on; }
    public void c(boolean on) { enabled[2] = on; }
    public void d(boolean on) { enabled[3] = on; }
    public void e(boolean on) { enabled[4] = on; }
    public void f(boolean on) { enabled[5] = on; }
    public void g(boolean on) { enabled[6] = on; }
    public void h(boolean on) { enabled[7] = on; }
}
