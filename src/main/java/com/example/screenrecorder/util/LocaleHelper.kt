package com.example.screenrecorder.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Gives contexts whose resources use the app's chosen language. */
object LocaleHelper {
    /**
     * A context for [languageCode]; an empty or "system" code returns [context] as it is, in the
     * device language.
     */
    fun applyLanguage(context: Context, languageCode: String): Context {
        if (languageCode.isBlank() || languageCode == "system") return context
        val locale = Locale.forLanguageTag(languageCode)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
