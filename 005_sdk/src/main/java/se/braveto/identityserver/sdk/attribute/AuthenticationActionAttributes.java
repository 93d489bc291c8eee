package se.braveto.identityserver.sdk.attribute;

import java.util.function.Function;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Represents Attributes being passed around to the {@link se.braveto.identityserver.sdk.action.AuthenticationActionHandler}
 *
 */
public final class AuthenticationActionAttributes extends Attributes
{
    /**
     * Static cached instance of empty AuthenticationActionAttributes
     */
    private static final AuthenticationActionAttributes INSTANCE_EMPTY = fromAttributes(Attributes.empty());
    /**
     * Key under which the requester map is stored and read back.
     */
    public static final String REQUESTER = "requester";

    /**
     * Nullable attribute of the Requester
     */
    private final @Nullable RequesterAttributes _requester;

    /**
     * Constructor
     * @param attributes wrapped
     */
    private AuthenticationActionAttributes(Attributes attributes) {
        // Reuses the wrapped attributes' map value, then derives the requester from it once.
        super(attributes);

        // Null when the requester entry is absent or not a map; any other type is silently
        // ignored.
        _requester = getOptional(REQUESTER, RequesterAttributes::of);
    }

    /**
     * Static wrapper of a constructor for the AuthenticationActionAttributes
     * @param attributes wrapped
     * @return AuthenticationActionAttributes instance wrapping the given attributes
     */
    public static AuthenticationActionAttributes fromAttributes(Attributes attributes) {
        return new AuthenticationActionAttributes(attributes);
    }

    /**
     * Static method for retrieving instance of empty AuthenticationActionAttributes
     * @return empty AuthenticationActionAttributes instance
     */
    public static AuthenticationActionAttributes empty()
    {
        return INSTANCE_EMPTY;
    }

    /**
     * Static method for retrieving instance with requester attributes
     *
     * @param requesterAttributes RequesterAttributes to be encapsulated
     * @return instance of AuthenticationActionAttributes with requester attributes inside
     */
    public static AuthenticationActionAttributes of(RequesterAttributes requesterAttributes) {
        return new AuthenticationActionAttributes(
                Attributes.of(Attribute.of(REQUESTER, new MapAttributeValue(requesterAttributes)))
        );
    }

    /**
     * Append a attribute as immutable operation to retrieve a new instance of AuthenticationActionAttributes
     * @param attribute to be appended
     * @return new instance of AuthenticationActionAttributes will all previous and appended attribute
     */
    @Override
    public AuthenticationActionAttributes with(Attribute attribute) {
        // Rewraps so the requester is recomputed, which matters when the added attribute is the
        // requester itself.
        return new AuthenticationActionAttributes(super.with(attribute));
    }

    public @Nullable RequesterAttributes getRequester() {
        return _requester;
    }

    /**
     * Applies the mapper only to map-valued attributes; every other case yields null rather than
     * throwing.
     */
    private @Nullable <T> T getOptional(String name, Function<Iterable<Attribute>, T> mapper) {

        var attr = get(name);

        if (attr != null && attr.getAttributeValue() instanceof MapAttributeValue mapAttributeValue) {
            return mapper.apply(mapAttributeValue);
        }

        return null;
    }

}
