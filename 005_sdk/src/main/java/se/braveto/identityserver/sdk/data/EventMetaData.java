package se.braveto.identityserver.sdk.data;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.SerializableAsMap;

/**
 * Container interface for extra information about the given event beyond the data that it carries. This includes
 * <ul>
 *     <li>the service that the event is originating from</li>
 *     <li>the date and time the event was published and delivered</li>
 * </ul>
 */
public class EventMetaData implements SerializableAsMap
{
    private final String _serviceId;
    private final String _serviceRole;

    private final Instant _publishedInstant;
    private final Instant _deliveredInstant;

    @Nullable
    private final String _profileId;
    private final List<String> _linkedProfileIds;

    /**
     * Constructor for service-level events.
     *
     * @param serviceId The ID of the service emitting the event.
     * @param serviceRole The role of the service emitting the event.
     * @param publishedInstant When the event was published by the producer.
     * @param deliveredInstant When the event was received by the consumer.
     */
    public EventMetaData(String serviceId, String serviceRole, Instant publishedInstant, Instant deliveredInstant)
    {
        // Service-level events carry no profile, so the linked list is empty and asMap omits both
        // profile keys.
        this(serviceId, serviceRole, publishedInstant, deliveredInstant, null, List.of());
    }

    /**
     * Constructor for account-level events.
     *
     * @param serviceId The ID of the service emitting the event.
     * @param serviceRole The role of the service emitting the event.
     * @param publishedInstant When the event was published by the producer.
     * @param deliveredInstant When the event was received by the consumer.
     * @param profileId The identifier of the account associated with an event
     * (or null if the event is not associated with a specific account).
     * @param linkedProfileIds The linked accounts' identifiers if the root profile id is present.
     */
    public EventMetaData(String serviceId, String serviceRole, Instant publishedInstant, Instant deliveredInstant,
                         @Nullable String profileId, List<String> linkedProfileIds)
    {
        _serviceId = serviceId;
        _serviceRole = serviceRole;
        _publishedInstant = publishedInstant;
        _deliveredInstant = deliveredInstant;
        _profileId = profileId;
        // The list is stored as passed, so later changes the caller makes to a mutable list are
        // visible through the getter.
        _linkedProfileIds = linkedProfileIds;
    }

    /**
     * @return The ID of the service emitting the event.
     */
    public String getServerId()
    {
        // The accessor is named getServerId, although it returns the service id. The map key also
        // uses "serverId", so renaming either one changes the serialized output.
        return _serviceId;
    }

    /**
     * @return The role of the service emitting the event.
     */
    public String getServiceRole()
    {
        return _serviceRole;
    }

    /**
     * @return When the event was received by the consumer.
     */
    public Instant getDeliveredInstant()
    {
        return _deliveredInstant;
    }

    /**
     * @return When the event was published by the producer.
     */
    public Instant getPublishedInstant()
    {
        return _publishedInstant;
    }

    /**
     * Returns the profile identifier associated with the event if present.
     *
     * @return The profile associated with an event or {@link Optional#empty()} if there is none.
     */
    public Optional<String> getProfileId()
    {
        // A null profile id becomes Optional.empty(), so callers never see null from here.
        return Optional.ofNullable(_profileId);
    }

    /**
     * Returns the list of linked profile identifiers associated with an account-level event.
     *
     * @return The list of linked profile identifiers associated with an account-level event.
     */
    public List<String> getLinkedProfileIds()
    {
        return _linkedProfileIds;
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = new LinkedHashMap<>();

        result.put("serverId", getServerId());
        result.put("serviceRole", getServiceRole());

        result.put("deliveredInstant", getDeliveredInstant().toString());
        result.put("publishedInstant", getPublishedInstant().toString());

        // The linked profile ids are written only when a profile id is present. Without one, the
        // list is left out of the map even if it is non-empty.
        getProfileId().ifPresent(profileId -> {
            result.put("profileId", profileId);
            result.put("linkedProfileIds", getLinkedProfileIds());
        });

        return result;
    }

    @Override
    public String toString()
    {
        // Produces output such as "EventMetaData{serverId=..., serviceRole=...}".
        return String.format("EventMetaData%s", asMap());
    }
}
