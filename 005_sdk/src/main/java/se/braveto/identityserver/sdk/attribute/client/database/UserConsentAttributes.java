package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.Optional;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.client.ClientAttributesBuilder;

/**
 * The "consent" settings of a client's user authentication.
 */
public final class UserConsentAttributes extends MapAttributeValue
{
    public static final String ONLY_CONSENTORS = "only_consentors";

    /**
     * @return null if {@code attributes} is null
     */
    public static @Nullable UserConsentAttributes of(@Nullable Iterable<Attribute> attributes)
    {
        return of(attributes, UserConsentAttributes.class, UserConsentAttributes::new);
    }

    private UserConsentAttributes(Iterable<Attribute> attributes)
    {
        // No key check is made here, so keys other than only_consentors are accepted.
        super(attributes);
    }

    /**
     * Returns empty when nothing was missing; otherwise a copy with only_consentors set to its default.
     */
    public Optional<UserConsentAttributes> withDefaults()
    {
        // Presence alone decides, so a stored only_consentors is kept whatever it holds.
        if (contains(ONLY_CONSENTORS))
        {
            return Optional.empty();
        }

        return Optional.of(new UserConsentAttributes(with(Attribute.of(ONLY_CONSENTORS,
                ClientAttributesBuilder.DEFAULT_ONLY_CONSENTORS))));
    }
}
