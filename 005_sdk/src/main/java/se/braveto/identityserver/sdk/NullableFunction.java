package se.braveto.identityserver.sdk;

/**
 * A function whose result may be null.
 */
@FunctionalInterface
public interface NullableFunction<T, R>
{
    /**
     * Implementations may return null, so callers check the result before use.
     */
    @Nullable
    R apply(T t);
}
