package app.sequence;

import java.util.Iterator;
import java.util.List;

import app.functions.Function0;
import app.functions.Function1;
import app.functions.IterableSource;

public final class Sequences extends SequenceOperations {

	public static Sequence fromIterable(IterableSource iterableSource) {
		return IterableSequences.fromIterable(iterableSource);
	}

	public static Sequence fromIterator(Iterator it) {
		return SequenceBuilders.fromIterator(it);
	}

	public static Sequence constrainOnce(Sequence sequence) {
		return SequenceBuilders.constrainOnce(sequence);
	}

	public static Sequence generateSequence(Object seed, Function1 nextFunction) {
		return SequenceBuilders.generateSequence(seed, nextFunction);
	}

	public static Sequence generateFrom(Function0 seedFunction,
			Function1 nextFunction) {
		return SequenceBuilders.generateFrom(seedFunction, nextFunction);
	}

	public static Iterable asIterable(Sequence sequence) {
		return SequenceOperations.asIterable(sequence);
	}

	public static Object first(Sequence sequence) {
		return SequenceOperations.first(sequence);
	}

	public static Sequence filter(Sequence sequence, Function1 predicate) {
		return SequenceOperations.filter(sequence, predicate);
	}

	public static Sequence map(Sequence sequence, Function1 transform) {
		return SequenceOperations.map(sequence, transform);
	}

	public static List toList(Sequence sequence) {
		return SequenceOperations.toList(sequence);
	}
}
