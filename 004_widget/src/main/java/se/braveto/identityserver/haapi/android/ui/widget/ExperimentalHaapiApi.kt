package se.braveto.identityserver.haapi.android.ui.widget

/**
 * Marks the widget API that may still change: the fragment resolver and the data mappers factory.
 * Callers who do not opt in get a compiler warning, not an error.
 */
@RequiresOptIn(
    message = "This is an experimental API. It may be changed or removed in the future.",
    level = RequiresOptIn.Level.WARNING
)
/**
 * Runtime retention keeps the marker visible to reflection as well as to the compiler.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ExperimentalHaapiApi
