/*
 * Wraps an existing Attributes, or a plain map converted through Attributes.fromMap, as access
 * token attributes. Both factories build through the protected constructor.
 */
package se.braveto.identityserver.sdk.attribute.token;

import java.util.Map;

import se.braveto.identityserver.sdk.attribute.Attributes;

/**
 *  Created specifically to reference the Access Token
 */
public class AccessTokenAttributes extends DelegationBasedTokenAttributes
{
    protected AccessTokenAttributes(Attributes delegate)
    {
        // The delegate is handed to the delegation-based base class unchanged.
        super(delegate);
    }

    public static AccessTokenAttributes of(Attributes attributes)
    {
        return new AccessTokenAttributes(attributes);
    }

    public static AccessTokenAttributes fromMap(Map<String, ?> attributes)
    {
        return new AccessTokenAttributes(Attributes.fromMap(attributes));
    }
}
