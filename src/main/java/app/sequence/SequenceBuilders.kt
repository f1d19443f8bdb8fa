@file:JvmName("SequenceBuilders")

package app.sequence

// Java cannot pick Kotlin's generateSequence(seedFunction, nextFunction) overload (ambiguous with the seed one).
fun generateFrom(seedFunction: () -> Any?, nextFunction: (Any) -> Any?): Sequence<Any> =
    generateSequence(seedFunction, nextFunction)
