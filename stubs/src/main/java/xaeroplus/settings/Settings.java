// Stand-in for XaeroPlus's settings: whether the world map leaves the world visible behind it.
package xaeroplus.settings;

public final class Settings {
    public static final Settings REGISTRY = new Settings();
    public final BooleanSetting transparentWorldmapBackgroundSetting = new BooleanSetting();

    public static final class BooleanSetting {
        private boolean value;

        public boolean get() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }
}
