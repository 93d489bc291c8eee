/*
 * Wraps a map of attributes as the MFA data for a user, with a mandatory set of registered factors
 * and optional preferences and recovery-code batch. Callers enter through the two of factories or
 * empty, and a missing registered-factors entry is filled with an empty one before construction.
 * The constructor then converts each nested map once through its factory and keeps the results in
 * final fields, which the getters return unchanged.
 */
package se.braveto.identityserver.sdk.attribute.optinmfa;

import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.function.Function;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValue;
import se.braveto.identityserver.sdk.attribute.AttributeValueException;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * Schema for MFA related data
 */
public final class OptInMfaAttributes extends MapAttributeValue
{
    /**
     * Keys looked up in the underlying map; only REGISTERED_FACTORS is mandatory, and the other
     * two may be absent and then read as null.
     */
    public static final String REGISTERED_FACTORS = "registeredFactors";
    public static final String PREFERENCES = "preferences";
    public static final String RECOVERY_CODES = "recoveryCodeBatch";

    private final RegisteredFactorsAttributes _registeredFactors;
    private final @Nullable OptinMfaPreferencesAttributes _preferences;
    private final @Nullable RecoveryCodeBatchAttributes _recoveryCodeBatch;

    private OptInMfaAttributes(Iterable<Attribute> attributes)
    {
        // The super call must run first so createAttribute can look keys up in this map; each
        // nested value is then wrapped once and cached.
        super(attributes);
        _registeredFactors = createAttribute(REGISTERED_FACTORS, true, RegisteredFactorsAttributes::of);
        _preferences = createAttribute(PREFERENCES, false, OptinMfaPreferencesAttributes::of);
        _recoveryCodeBatch = createAttribute(RECOVERY_CODES, false, RecoveryCodeBatchAttributes::of);
    }

    public static OptInMfaAttributes of(Iterable<Attribute> attributes)
    {
        return of(MapAttributeValue.of(attributes));
    }

    public static OptInMfaAttributes of(MapAttributeValue attributes)
    {
        // An existing instance is returned as is, so it is neither re-parsed nor re-defaulted.
        if (attributes instanceof OptInMfaAttributes) {
            return (OptInMfaAttributes) attributes;
        } else {
            // withDefaults runs before construction because the constructor treats a missing
            // registeredFactors key as an error.
            return new OptInMfaAttributes(withDefaults(attributes));
        }
    }

    public static OptInMfaAttributes empty()
    {
        return new OptInMfaAttributes(Collections.singletonList(
                Attribute.of(REGISTERED_FACTORS, RegisteredFactorsAttributes.empty())));
    }

    public @Nullable OptinMfaPreferencesAttributes getPreferences()
    {
        return _preferences;
    }

    public RegisteredFactorsAttributes getRegisteredFactors()
    {
        return _registeredFactors;
    }

    public @Nullable RecoveryCodeBatchAttributes getRecoveryCodeBatch()
    {
        return _recoveryCodeBatch;
    }

    private static MapAttributeValue withDefaults(MapAttributeValue attributeValue)
    {
        // Only a missing key is defaulted; a key that is present with a non-map value is kept and
        // then fails in createAttribute.
        @Nullable Attribute attribute = attributeValue.get(REGISTERED_FACTORS);
        if (attribute == null) {
            return attributeValue.with(Attribute.of(
                    REGISTERED_FACTORS,
                    RegisteredFactorsAttributes.empty()));
        } else {
            return attributeValue;
        }
    }

    private <T extends MapAttributeValue> @Nullable T createAttribute(String attributeName, boolean mandatory,
                                                                             Function<Iterable<Attribute>, T> factory)
    {
        //noinspection ConstantConditions
        @Nullable Attribute attribute = get(attributeName);
        // Example: with no "preferences" key, PREFERENCES is optional, so null is returned; a
        // missing "registeredFactors" throws NoSuchElementException naming the key.
        if (attribute == null) {
            if (mandatory) {
                throw new NoSuchElementException(attributeName);
            } else {
                return null;
            }
        } else {
            AttributeValue value = attribute.getAttributeValue();
            if (value instanceof MapAttributeValue) {
                return factory.apply((MapAttributeValue) value);
            } else {
                throw new AttributeValueException(attributeName, String.format(
                        "Attribute %s is not of type %s: type %s was found instead",
                        attributeName, MapAttributeValue.class.getName(), value.getClass().getName()));
            }
        }
    }
}
