/*
 * Represents an Attribute named "authenticationSessionData" whose value is a three-entry map of
 * profile id, service provider id and sid, with the same strings also kept in fields for the
 * getters. of builds one directly from the three strings; ofMap rebuilds one from a map of that
 * shape and returns null unless the map is non-null and all three entries are present and
 * non-empty. The authority passed to Attribute is always the empty string.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;

/**
 * This attribute is used by Authentication Session Managers to associate AuthenticationAttributes to an
 * AuthenticationSession. It associates the elements sid, profileId, and serviceProviderId to that specific
 * AuthenticationAttributes instance.
 */
public final class AuthenticationSessionAttribute extends Attribute
{
    /**
     * Keys of the value map; ofMap reads back the same keys, and the profile id is stored under
     * "serviceProviderProfileId".
     */
    public static final String SERVICE_PROVIDER_ID_ATTRIBUTE_NAME = "serviceProviderId";
    public static final String PROFILE_ID_ATTRIBUTE_NAME = "serviceProviderProfileId";
    public static final String SID_ATTRIBUTE_NAME = "sid";

    public static final String ATTRIBUTE_NAME = "authenticationSessionData";

    private final String _sid;
    private final String _profileId;
    private final String _serviceProviderId;

    private AuthenticationSessionAttribute(String profileId, String serviceProviderId, String sid)
    {
        // The empty authority is the value AuthenticationAttributes.withAuthority treats as unset
        // when merging a second factor.
        super(AttributeName.of(ATTRIBUTE_NAME), "", createMapAttributeValue(profileId, serviceProviderId, sid));
        _profileId = profileId;
        _serviceProviderId = serviceProviderId;
        _sid = sid;
    }

    private static MapAttributeValue createMapAttributeValue(String profileId, String serviceProviderId, String sid)
    {
        // The map holds exactly the three given strings and is converted to the attribute value
        // through MapAttributeValue.of.
        Map<String, String> map = new HashMap<>(3);
        map.put(PROFILE_ID_ATTRIBUTE_NAME, profileId);
        map.put(SERVICE_PROVIDER_ID_ATTRIBUTE_NAME, serviceProviderId);
        map.put(SID_ATTRIBUTE_NAME, sid);

        return MapAttributeValue.of(map);
    }

    public static AuthenticationSessionAttribute of(String profileId, String serviceProviderId, String sid)
    {
        return new AuthenticationSessionAttribute(profileId, serviceProviderId, sid);
    }

    public static @Nullable AuthenticationSessionAttribute ofMap(
            @Nullable Map<?, ?> optionalAuthenticationSessionAttributeData)
    {
        if (optionalAuthenticationSessionAttributeData != null)
        {
            // Objects.toString with a "" default turns an absent or null entry into "", and any
            // other value into its toString, so an entry of 42 becomes "42".
            String serviceProviderId =
                    Objects.toString(optionalAuthenticationSessionAttributeData.get(SERVICE_PROVIDER_ID_ATTRIBUTE_NAME), "");

            String profileId =
                    Objects.toString(optionalAuthenticationSessionAttributeData.get(PROFILE_ID_ATTRIBUTE_NAME), "");

            String sid = Objects.toString(optionalAuthenticationSessionAttributeData.get(SID_ATTRIBUTE_NAME), "");

            // A single empty field makes the whole result null; for example a map without the
            // serviceProviderId entry returns null.
            boolean noneEmpty = Stream.of(serviceProviderId, profileId, sid).noneMatch(String::isEmpty);

            if (noneEmpty)
            {
                return of(profileId, serviceProviderId, sid);
            }
        }

        return null;
    }

    public String getSid()
    {
        return _sid;
    }

    public String getProfileId()
    {
        return _profileId;
    }

    public String getServiceProviderId()
    {
        return _serviceProviderId;
    }
}
