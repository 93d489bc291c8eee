package se.braveto.identityserver.sdk.authorization;

import se.braveto.identityserver.sdk.attribute.Attributes;

/**
 * The attributes of a resource that an authorization decision is made on.
 */
public abstract class AuthorizationResourceAttributes extends Attributes
{
    /**
     * Only subclasses can create one; the given attributes are handed to the Attributes base.
     */
    protected AuthorizationResourceAttributes(Attributes attributes)
    {
        super(attributes);
    }
}
