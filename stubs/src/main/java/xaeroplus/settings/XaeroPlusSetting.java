// Stand-in for XaeroPlus's setting base: the translation key of its label.
package xaeroplus.settings;

public abstract class XaeroPlusSetting {
    private final String translationKey;

    protected XaeroPlusSetting(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
