package tracing;

/**
 * An identifier of a span.
 */
public final class SpanId
{
    /**
     * Set once at construction; NO_ID uses Long.MIN_VALUE here.
     */
    final long value;

    SpanId(final long value)
    {
        this.value = value;
    }
}
