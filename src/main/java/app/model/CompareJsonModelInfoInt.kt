package app.model

/**
 * Both fields are nullable, so callers must handle null text or versao.
 */
data class CompareJsonModelInfoInt(val text: String?,
                                 val versao: String?
)

/*
Field	Type
text	string
versao	String
 */
