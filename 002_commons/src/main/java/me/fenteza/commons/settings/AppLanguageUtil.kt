package me.fenteza.commons.settings

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Makes contexts whose resources use a chosen language.
 */
class AppLanguageUtil(private val context: Context) {

    /**
     * A context like the given one, with resources in the language of code, such as "en" or "fr".
     * A null code keeps the context as it is.
     */
    fun language(code: String?): Context {
        if (code == null) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(code))
        return context.createConfigurationContext(configuration)
    }
}
