package fi.selbenix.maggio.library.util

import android.content.Context

import androidx.annotation.StringRes

/**
 * LocaleContext gives the localized strings of the Context it wraps.
 */
internal class LocaleContext(
    private val context: Context,
) {

    /**
     * Resolves against the wrapped Context's configuration, so its locale applies.
     */
    fun getString(@StringRes resId: Int): String =
        context.getString(resId)
}
