/*
 * Checks the default methods of data-source providers, along with some query and alarm types. The
 * providers are implemented with lambdas or anonymous classes that record what they are called
 * with. The recorded lists show which subject or credentials reached a provider. The assertions
 * check what the default methods derive from that: claims filtered to those requested, no
 * credential check without a password, sorting defaults, filter copies and alarm-type parsing.
 */
package se.braveto.identityserver.sdk.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.alarm.AlarmType;
import se.braveto.identityserver.sdk.alarm.ExternalServiceFailedConnectionAlarmException;
import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.attribute.AttributeTableView;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.attribute.ContextAttributes;
import se.braveto.identityserver.sdk.attribute.SubjectAttributes;
import se.braveto.identityserver.sdk.claims.RequestedClaimAttribute;
import se.braveto.identityserver.sdk.data.query.ResourceQuery.Sorting.SortOrder;
import se.braveto.identityserver.sdk.datasource.query.AttributesSorting;
import se.braveto.identityserver.sdk.datasource.query.DatabaseClientAttributesFiltering;
import se.braveto.identityserver.sdk.datasource.query.DatabaseClientAttributesSorting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataSourceAndServiceContractsTest
{
    /**
     * Shared subject alice, used both as input and as the value a provider is expected to return
     * unchanged.
     */
    private static final AuthenticationAttributes ALICE = AuthenticationAttributes.of("alice",
            ContextAttributes.of(Map.of("acr", "urn:pwd")));

    /**
     * RequestedClaimAttribute can be written as a lambda that gives only the name, so it has a
     * single abstract method.
     */
    private static RequestedClaimAttribute claim(String name)
    {
        return () -> name;
    }

    @Test
    void attributeDataSourceGivesTheRequestedClaimsOfTheSubject()
    {
        List<String> asked = new ArrayList<>();
        // The lambda implements the lookup by subject. It records each subject it is asked for and
        // returns one row with email and phone.
        AttributeDataAccessProvider provider = subject -> {
            asked.add(subject);
            return AttributeTableView.of(List.of(Map.<String, Object>of("email", "a@x", "phone", "123")));
        };

        // Email and name are requested. The row has email and phone, so only email is expected in
        // the result; name is absent from the row and phone was not requested.
        Attributes claims = provider.getClaimValues(Set.of(claim("email"), claim("name")), Set.of(), ALICE, null);

        assertEquals(List.of("alice"), asked);
        assertEquals("a@x", claims.getOptionalValue("email", String.class));
        assertFalse(claims.contains("phone"));
    }

    @Test
    void noRowsGiveNoClaims()
    {
        // With an empty table there are no claims, and getAttributes with a subject map gives a
        // table with zero rows.
        AttributeDataAccessProvider provider = subject -> AttributeTableView.empty();

        assertTrue(provider.getClaimValues(Set.of(claim("email")), Set.of(), ALICE, null).isEmpty());
        assertEquals(0, provider.getAttributes(Map.of("subject", "alice")).getRowCount());
    }

    @Test
    void credentialsAreVerifiedOnlyWithAPassword()
    {
        List<String> verified = new ArrayList<>();
        CredentialDataAccessProvider provider = new CredentialDataAccessProvider()
        {
            @Override
            public void updatePassword(AccountAttributes attributesWithPassword)
            {
            }

            @Override
            public @Nullable AuthenticationAttributes verifyPassword(String subject, String password)
            {
                verified.add(subject + ":" + password);
                return ALICE;
            }

            @Override
            public boolean customQueryVerifiesPassword()
            {
                return false;
            }
        };

        // With a password in the subject attributes, verifyCredentials is expected to call
        // verifyPassword once and return its result as the same object.
        assertSame(ALICE, provider.verifyCredentials(SubjectAttributes.of(Map.of("subject", "alice", "password", "pw"))));
        // Without a password the result is null, and verifyPassword is not called, since the
        // recorded list holds only the one entry.
        assertNull(provider.verifyCredentials(SubjectAttributes.of("alice")));
        assertEquals(List.of("alice:pw"), verified);
    }

    @Test
    void sortingAndFiltering()
    {
        // The no-argument sorting is on "default", not on SortAttribute.DEFAULT.
        assertEquals("default", new AttributesSorting().getSortBy());
        assertEquals(SortOrder.DESCENDING, new AttributesSorting().getSortOrder());
        // fromString takes the exact name; the capitalised spelling on the next line throws.
        assertEquals("lastModified", new AttributesSorting(AttributesSorting.SortAttribute.fromString("lastModified"),
                SortOrder.ASCENDING).getSortBy());
        assertThrows(IllegalArgumentException.class, () -> AttributesSorting.SortAttribute.fromString("LastModified"));
        // The default client sorting is by name in ascending order.
        assertEquals("name", DatabaseClientAttributesSorting.DEFAULT_SORTING.getSortBy());
        assertEquals(SortOrder.ASCENDING, DatabaseClientAttributesSorting.DEFAULT_SORTING.getSortOrder());

        // The tag list holds a duplicate and is changed after build. The filter is expected to
        // hold the deduplicated set without the later "v", so the builder must not keep a view of
        // the caller's list.
        List<String> tags = new ArrayList<>(List.of("t", "t", "u"));
        var filtering = new DatabaseClientAttributesFiltering.Builder().withClientName("x").withTags(tags).build();
        tags.add("v");
        assertEquals(Set.of("t", "u"), filtering.getTagsFilter());
        // A search-terms filter that was never set reads as null.
        assertNull(filtering.getSearchTermsFilter());
    }

    @Test
    void alarmTypesReadBareOrPrefixed()
    {
        // fromString accepts the bare name or the name with the alde: prefix, but the prefix is
        // case-sensitive, so ALDE:expiry gives null.
        assertSame(AlarmType.EXTERNAL_SERVICE_FAILED_CONNECTION, AlarmType.fromString("alde:failed-connection"));
        assertSame(AlarmType.EXPIRY, AlarmType.fromString(AlarmType.EXPIRY.toPrefixedString()));
        assertSame(AlarmType.EXPIRY, AlarmType.fromString("expiry"));
        assertNull(AlarmType.fromString("ALDE:expiry"));
        assertFalse(AlarmType.isAcceptable("failed"));
        // The failed-connection alarm exception is expected to report its matching alarm type.
        assertSame(AlarmType.EXTERNAL_SERVICE_FAILED_CONNECTION,
                new ExternalServiceFailedConnectionAlarmException(new RuntimeException()).getAlarmType());
    }
}
