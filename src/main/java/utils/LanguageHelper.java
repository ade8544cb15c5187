package utils;

import java.util.Locale;

public class LanguageHelper {

    // "ar" when the current locale is Arabic, else "en"
    public static String getLanguage() {
        return Locale.getDefault().getLanguage().equals("ar") ? "ar" : "en";
    }
}
