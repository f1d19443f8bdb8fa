/*
 * Pairs a span name with a numeric id; both are fixed at construction.
 */
package tracing;

public final class Span
{
    final String name;

    final long id;

    Span(final String name, final long id)
    {
        this.name = name;
        this.id = id;
    }
}
