// Stand-in for Google Maps' UiSettings (obfuscated as maps.g): the eight setXxxEnabled switches,
// kept so that a run can show them; nothing is drawn.
package com.google.android.gms.maps;

public final class g {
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
