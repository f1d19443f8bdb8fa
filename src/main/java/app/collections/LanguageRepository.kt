package app.collections

import app.language.Language

object LanguageRepository {
    fun languages(language: Language): List<Language> = listOf(language)
}
