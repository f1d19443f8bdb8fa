/*
 * Wraps a LanguageTag and treats two languages as equal when their tag strings match, with
 * hashCode and toString built on the same string. Building from a string and getting the default
 * language both go through LanguageProviders.provider.
 */
package app.language

class Language(
    val locale: LanguageTag,
) {
    constructor(languageTag: String) : this(LanguageProviders.provider.languageTagOf(languageTag))

    val languageTag: String
        get() = locale.tag

    override fun equals(other: Any?): Boolean {
        return when {
            other == null -> {
                false
            }

            other !is Language -> {
                false
            }

            this === other -> {
                true
            }

            else -> {
                languageTag == other.languageTag
            }
        }
    }

    override fun hashCode(): Int {
        return languageTag.hashCode()
    }

    override fun toString(): String {
        return languageTag
    }

    companion object {
        val default: Language
            get() {
                // The default is whatever entry the current provider lists first.
                return LanguageProviders.provider.getLanguageList()[0]
            }
    }
}
