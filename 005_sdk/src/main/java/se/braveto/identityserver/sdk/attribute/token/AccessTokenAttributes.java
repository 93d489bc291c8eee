package se.braveto.identityserver.sdk.attribute.token;

import java.util.Map;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The attributes of an access token.
 */
public class AccessTokenAttributes extends DelegationBasedTokenAttributes
{
    protected AccessTokenAttributes(Attributes attributes)
    {
        super(attributes);
    }

    /**
     * Static factory method for constructing the attributes holding access token attributes.
     */
    public static AccessTokenAttributes of(Attributes attributes)
    {
        return new AccessTokenAttributes(attributes);
    }

    /**
     * Static factory method for constructing the attributes holding access token attributes.
     */
    public static AccessTokenAttributes fromMap(Map<String, ?> map)
    {
        return new AccessTokenAttributes(Attributes.fromMap(map));
    }


    /**
     * Produces a new version of this object with an "act" claim holding the new actor and, if given,
     * the previous actor.
     */
    public AccessTokenAttributes withActor(String actorSubject, @Nullable Attribute previousActor) {
        Attribute newActor = Attribute.of("sub", actorSubject);

        Set<Attribute> actors;

        if (previousActor != null) {
            // Set.of throws IllegalArgumentException on duplicate elements, so a previous actor
            // equal to the new "sub" attribute makes this call fail.
            actors = Set.of(previousActor, newActor);
        }
        else {
            actors = Set.of(newActor);
        }

        // with() returns a new Attributes copy that includes the "act" claim, and of() re-runs
        // every mandatory-field check on it. This object is never changed.
        return AccessTokenAttributes.of(with(Attribute.of("act", MapAttributeValue.of(actors))));
    }

    /**
     * Starts a fresh actor chain with no nested previous actor.
     */
    public AccessTokenAttributes withActor(String actorSubject) {
        return withActor(actorSubject, null);
    }

}
