/*
 * Supplies languages from the default Java locale: LanguageRepository builds the list starting
 * from a Language for Locale.getDefault(), and string tags are parsed with Locale.forLanguageTag.
 */
package app.language

import java.util.Locale
import app.collections.LanguageRepository

class LocaleLanguageProvider : LanguageProvider {
    override fun getLanguageList(): LanguageList {
        return LanguageList(
            languages = LanguageRepository.languages(Language(JavaLanguageTag(Locale.getDefault()))),
        )
    }

    override fun languageTagOf(languageTag: String): LanguageTag {
        return JavaLanguageTag(Locale.forLanguageTag(languageTag))
    }
}
