/*
 * Joins a list into text, with a separator, prefix, postfix, element limit and per-element
 * transform. joinToString hands a new StringBuilder to joinTo, which writes each element through
 * appendElement.
 */
package app.util

private fun <T> Appendable.appendElement(element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> append(transform(element))
        element is CharSequence? -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}

/**
 * Appends the elements to [buffer] between [prefix] and [postfix]. Once more than [limit]
 * elements are reached, [truncated] is appended in place of the rest.
 */
private fun <T, A : Appendable> (List<T>).joinTo(
    buffer: A,
    separator: CharSequence,
    prefix: CharSequence,
    postfix: CharSequence,
    limit: Int,
    truncated: CharSequence,
    transform: ((T) -> CharSequence)?,
): A {
    buffer.append(prefix)
    var count = 0
    for (element in this) {
        // The separator is written before the limit check, so it also comes before the truncation
        // marker: [1, 2, 3] with limit 2 gives "1, 2, ...".
        if (++count > 1) buffer.append(separator)
        if (limit < 0 || count <= limit) {
            buffer.appendElement(element, transform)
        } else break
    }
    // This is true only after a break; a negative limit never truncates.
    if (limit in 0..<count) buffer.append(truncated)
    buffer.append(postfix)
    return buffer
}

fun <T> List<T>.joinToString(
    separator: CharSequence = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    limit: Int = -1,
    truncated: CharSequence = "...",
    transform: ((T) -> CharSequence)? = null,
): String = joinTo(StringBuilder(), separator, prefix, postfix, limit, truncated, transform).toString()
