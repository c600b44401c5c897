/*
 * Chooses one of four fixed languages, each a NamedValue pairing a short code with a locale and
 * its index; current stays null until a select method assigns it.
 */
package unnamed;

public final class LanguageSelector {
    private NamedValue[] languages = null;

    private NamedValue current = null;

    public LanguageSelector() {
        this.languages = new NamedValue[4];
        this.languages[0] = new NamedValue("ru", "ru-RU", 0);
        this.languages[1] = new NamedValue("en", "en-US", 1);
        this.languages[2] = new NamedValue("zh", "zh-CN", 2);
        this.languages[3] = new NamedValue("uk", "uk-UA", 3);
    }

    /**
     * index must be 0 to 3, or the array access throws.
     */
    public final void selectByIndex(int index) {
        this.current = this.languages[index];
    }

    /**
     * With no code match, current keeps whatever it held before, possibly null.
     */
    public final void selectByCode(String code) {
        for (int i = 0; i < this.languages.length; ++i) {
            if (this.languages[i].name.equals(code)) {
                this.current = this.languages[i];
            }
        }

    }

    public final void selectByLocale(String locale) {
        for (int i = 0; i < this.languages.length; ++i) {
            if (this.languages[i].value.equals(locale)) {
                this.current = this.languages[i];
            }
        }

        // Only this method falls back: with no locale match and nothing chosen earlier, the second
        // entry, en-US, is used; an earlier choice is kept.
        if (this.current == null) {
            this.current = this.languages[1];
        }

    }

    public final NamedValue getCurrent() {
        return this.current;
    }
}
