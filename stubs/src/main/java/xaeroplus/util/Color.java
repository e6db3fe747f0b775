// Stand-in for XaeroPlus's colour: an ARGB value.
package xaeroplus.util;

public class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int getInt() {
        return argb;
    }
}
