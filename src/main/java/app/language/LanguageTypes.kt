package app.language

import java.util.Locale

interface LanguageTag {
    val tag: String
}

class JavaLanguageTag(private val locale: Locale) : LanguageTag {
    override val tag: String
        get() = locale.toLanguageTag()
}

interface LanguageProvider {
    fun getLanguageList(): LanguageList
    fun languageTagOf(languageTag: String): LanguageTag
}

object LanguageProviders {
    val provider: LanguageProvider = LocaleLanguageProvider()
}

class LanguageList(val languages: List<Language>) {
    operator fun get(index: Int): Language = languages[index]
}
