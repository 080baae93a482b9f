/*
 * Stores a language tag chosen from a fixed list of nine in private preferences and resolves
 * string resources in that language. `save` writes the tag and asks `CalculatorTileState` to
 * refresh. `text` reads it back on every call, so a newly saved tag takes effect on the next
 * lookup.
 */
package com.galteria.minimalcalculator;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class CalculatorLanguage {
    private static final String PREFS = "calculator_language";
    private static final List<String> SUPPORTED =
        Arrays.asList("zh-TW", "zh-CN", "en-US", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES", "pt-BR");

    private CalculatorLanguage() {}

    public static void save(Context context, String tag) {
        // Tags outside the list are dropped without a write or refresh, so a bad tag never
        // replaces the stored one.
        if (!SUPPORTED.contains(tag)) return;
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("tag", tag)
            .apply();
        CalculatorTileState.INSTANCE.requestRefresh(context);
    }

    public static String text(Context context, int resource) {
        String tag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("tag", null);
        // With nothing saved, the string comes from the context's current configuration.
        if (tag == null) return context.getString(resource);
        // The configuration is copied and only the copy gets the new locale, so the context's own
        // resources are left as they were; with "ja-JP" saved, the derived context resolves the
        // resource against the Japanese locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration).getString(resource);
    }
}
