package se.braveto.identityserver.sdk.attribute.optinmfa;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The map of the batch of recovery codes of an account for opt-in MFA, stored under "recoveryCodeBatch".
 */
public final class RecoveryCodeBatchAttributes extends MapAttributeValue
{
    /**
     * Every call builds a new instance; no keys are checked, so the map holds whatever it is
     * given.
     */
    public static RecoveryCodeBatchAttributes of(Iterable<Attribute> attributes)
    {
        return new RecoveryCodeBatchAttributes(attributes);
    }

    private RecoveryCodeBatchAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
