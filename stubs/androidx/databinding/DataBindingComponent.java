package androidx.databinding;

/**
 * Stands in for the interface that the data-binding compiler generates in every app (the runtime
 * library refers to it but does not ship it). The app's only data-bound layout, movie_card, uses
 * no binding adapters, so the interface has no members.
 */
public interface DataBindingComponent {
}
