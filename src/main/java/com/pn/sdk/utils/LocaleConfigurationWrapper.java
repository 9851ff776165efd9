/*
 * Maps short language codes to Locale values and builds a Context or Resources that use that
 * locale, leaving the caller's context unchanged.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleConfigurationWrapper {

    public static Context wrapLocale(Context context, Locale newLocale) {

        Resources resources = context.getResources();
        // Copying the current configuration means that setting the locale does not change the
        // configuration the existing resources use.
        Configuration configuration = new Configuration(resources.getConfiguration());

        configuration.setLocale(newLocale);

        return wrapConfiguration(context, configuration);
    }

    private static Context wrapConfiguration(Context context, Configuration configuration) {
        // Returns a new context whose resources resolve against the given configuration; the
        // original context keeps its own.
        return context.createConfigurationContext(configuration);
    }

    public static Resources getLocaleResource(Context context, Locale newLocale) {

        Context newContext = wrapLocale(context, newLocale);
        return newContext.getResources();
    }

    /**
     * Some codes are synonyms: "jp" and "ja", "kr" and "ko", and "in" and "id" each give the same
     * locale. Any unknown code falls back to English, and a null code throws NullPointerException
     * at the first equals call.
     */
    public static Locale getLocale(String langID) {

        Locale newLanguage;

        if (langID.equals("tw")) {
            newLanguage = Locale.TRADITIONAL_CHINESE;
        } else if (langID.equals("en")) {
            newLanguage = Locale.ENGLISH;
        } else if (langID.equals("jp")) {
            newLanguage = Locale.JAPAN;
        } else if (langID.equals("ja")) {
            newLanguage = Locale.JAPAN;
        } else if (langID.equals("kr")) {
            newLanguage = Locale.KOREA;
        } else if (langID.equals("ko")) {
            newLanguage = Locale.KOREA;
        } else if (langID.equals("vi")) {
            newLanguage = new Locale("vi", "VN");
        } else if (langID.equals("th")) {
            newLanguage = new Locale("th", "TH");
        } else if (langID.equals("cn")) {
            newLanguage = Locale.CHINA;
        } else if (langID.equals("es")) {
            newLanguage = new Locale("es", "ES");
        } else if (langID.equals("ru")) {
            newLanguage = new Locale("ru", "RU");
        } else if (langID.equals("tr")) {
            newLanguage = new Locale("tr", "TR");
        } else if (langID.equals("de")) {
            newLanguage = new Locale("de", "DE");
        } else if (langID.equals("fr")) {
            newLanguage = new Locale("fr", "FR");
        } else if (langID.equals("pt")) {
            newLanguage = new Locale("pt", "PT");
        } else if (langID.equals("in")) {
            // Both "in" and "id" build the Indonesian locale with the "in" language code.
            newLanguage = new Locale("in", "ID");
        } else if (langID.equals("id")) {
            newLanguage = new Locale("in", "ID");
        } else {
            newLanguage = Locale.ENGLISH;
        }
        return newLanguage;
    }
}
