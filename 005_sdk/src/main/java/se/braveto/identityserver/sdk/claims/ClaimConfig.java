package se.braveto.identityserver.sdk.claims;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;

public interface ClaimConfig
{
    /**
     * @return The configured name of the claim, e.g. "name".
     */
    String getName();

    /**
     * @return The configured description of the claim, e.g. "The name attribute".
     */
    @Nullable
    String getDescription();

    /**
     * @return whether to require the claim upon authentication
     */
    boolean isRequired();

    /**
     * @return true if the claim should be exposed in meta data endpoint
     */
    boolean exposeInMetadata();

    /**
     * @return Additional properties for the issued claim
     */
    Map<String, String> getProperties();

    /**
     * Superseded by getClaimValueSource().
     */
    @Deprecated
    Optional<String> getClaimsProviderId();

    ClaimValueSource getClaimValueSource();

    /**
     * @return Marks the claim as possibly requiring user consent.
     */
    boolean isConsentable();

    /**
     * @return The names of any input attributes that are needed for the total value of this claim, including any just
     * used for conditions and scripts.
     */
    Set<String> getInputAttributeNames();

    /**
     * Get the script code that should be used to transform the value of this claim, or null if there is no script
     * to be used.
     *
     * @return the script or null
     */
    @Nullable
    String getValueTransformationScript();

    /**
     * @return whether values for this claim should be filtered based on which scopes were requested.
     */
    default boolean isScopeRequired()
    {
        return false;
    }

    /**
     * @return true if claim is a system claim
     */
    boolean isSystemClaim();
}
