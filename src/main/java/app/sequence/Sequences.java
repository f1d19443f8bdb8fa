package app.sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class Sequences {

	public static Sequence fromIterable(Iterable iterableSource) {
		return CollectionsKt.asSequence(iterableSource);
	}

	public static Sequence fromIterator(Iterator it) {
		return SequencesKt.asSequence(it);
	}

	public static Sequence constrainOnce(Sequence sequence) {
		return SequencesKt.constrainOnce(sequence);
	}

	public static Sequence generateSequence(Object seed, Function1 nextFunction) {
		return SequencesKt.generateSequence(seed, nextFunction);
	}

	public static Sequence generateFrom(Function0 seedFunction,
			Function1 nextFunction) {
		return SequenceBuilders.generateFrom(seedFunction, nextFunction);
	}

	public static Iterable asIterable(Sequence sequence) {
		return SequencesKt.asIterable(sequence);
	}

	public static Object first(Sequence sequence) {
		return SequencesKt.first(sequence);
	}

	public static Sequence filter(Sequence sequence, Function1 predicate) {
		return SequencesKt.filter(sequence, predicate);
	}

	public static Sequence map(Sequence sequence, Function1 transform) {
		return SequencesKt.map(sequence, transform);
	}

	public static List toList(Sequence sequence) {
		return SequencesKt.toList(sequence);
	}
}
