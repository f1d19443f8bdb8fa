package app.model

/**
 * Every parameter has a default, so a no-argument constructor exists. Only cor is non-null and
 * starts at 0. Equality and hashCode cover all fields, so changing a var breaks hashed lookups.
 */
data class Exercise(
    var ativo: Boolean? = null,
    var certificado: Boolean? = null,
    var comentario: String? = null,
    var perguntaAluno: String? = null,
    val instrucao: String? = null,
    val conclusao: String? = null,
    var imagem: String? = null,
    val objetivo: String? = null,
    val aurgumentos: Map<String, Any>? = null,
    val argumentos: Map<String, Any>? = null,
    val pergunta: Map<String, String>? = null,
    val resposta: Map<String, String>? = null,
    val verisculos: Map<String, Any>? = null,
    var script: String? = null,

    var tipo: String? = null,
    var cap: String? = null,
    var livro: String? = null,
    var ver: String? = null,
    var alunokey: String? = null,
    var respostakey: String? = null,
    var aulakey: String? = null,

    var cor: Int = 0,
    var a: String? = null,
    var b: String? = null,
    var c: String? = null,
    var d: String? = null,
    var explicacao: String? = null,
    var rcerta: String? = null,
    var titulo: String? = null
)
