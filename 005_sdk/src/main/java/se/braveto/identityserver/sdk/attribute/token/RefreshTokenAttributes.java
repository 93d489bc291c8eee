package se.braveto.identityserver.sdk.attribute.token;

import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.ConfirmationAttributes;

/**
 * The attributes of a refresh token.
 */
public final class RefreshTokenAttributes extends DelegationBasedTokenAttributes implements KeyBoundTokenAttributes
{
    @Nullable
    private final ConfirmationAttributes _confirmationAttributes;

    private RefreshTokenAttributes(Attributes attributes)
    {
        super(attributes);

        // This is called after super() has finished, so all the delegation and OAuth fields are
        // already set. It returns null when there is no "cnf" claim.
        _confirmationAttributes = ConfirmationAttributes.fromTokenAttributes(this);
    }

    /**
     * Static factory method for constructing the attributes holding refresh token attributes.
     */
    public static RefreshTokenAttributes of(Attributes attributes)
    {
        return new RefreshTokenAttributes(attributes);
    }

    /**
     * Static factory method for constructing the attributes holding refresh token attributes.
     */
    public static RefreshTokenAttributes fromMap(Map<String, ?> map)
    {
        return new RefreshTokenAttributes(Attributes.fromMap(map));
    }

    @Override
    @Nullable
    public ConfirmationAttributes getConfirmationAttributes()
    {
        return _confirmationAttributes;
    }
}
