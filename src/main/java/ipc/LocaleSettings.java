/*
 * Keeps language and country as shared static state; applyLocale makes them the JVM default
 * locale.
 */
package ipc;

import java.util.Locale;

public class LocaleSettings {
    public static String language = Locale.getDefault().getLanguage();
    public static String country = Locale.getDefault().getCountry();
    /**
     * Set once at class load, so later changes to language leave it unchanged.
     */
    public static boolean japanese = language.equals("ja");
    public static boolean localeDirty = false;

    public static void applyLocale() {
        Locale.setDefault(new Locale(language, country));
    }
    
    public void setCountry(String country) {
        LocaleSettings.country = country;
    }
}
