/*
 * Supplies fixed sentinel results: start always returns ROOT_SPAN and currentId always returns
 * NO_ID, both built on Long.MIN_VALUE, while the other hooks take no action. Subclasses may
 * override the protected methods.
 */
package tracing;

/**
 * No-op implementation of a tracer; does nothing at all.
 */
public class SpanTracer
{
    static final Span ROOT_SPAN = new Span("", Long.MIN_VALUE);

    static final SpanId NO_ID = new SpanId(Long.MIN_VALUE);

    @SuppressWarnings("unused") protected SpanTracer(final Span parent)
    {
        // This is a reference comparison: only the ROOT_SPAN instance itself is accepted. A new
        // Span with the same name and id still raises AssertionError.
        if (parent != ROOT_SPAN)
        {
            throw new AssertionError("nope");
        }
    }

    @SuppressWarnings("unused") protected Span start(final String name, final long callId)
    {
        return ROOT_SPAN;
    }

    @SuppressWarnings("unused") protected void finish(final String name, final	Span span)
    {
    }

    @SuppressWarnings("unused") protected void report(final SpanId callId)
    {
    }

    protected SpanId currentId()
    {
        return NO_ID;
    }
    
    protected void log(final String msg)
    {
    }

    @SuppressWarnings("unused") protected void attach(final String name, final Span span)
    {
    }

    @SuppressWarnings("unused") protected void remove(final String name)
    {
    }

    @SuppressWarnings("unused") protected void detach(final String name, final Span span)
    {
    }
}
