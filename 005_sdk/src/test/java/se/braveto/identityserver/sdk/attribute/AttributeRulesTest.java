/*
 * Checks the SDK's attribute model through its public factories. It covers value lookup under the
 * LENIENT, STRICT and default conversion strategies, and MapAttributeValue's name@suffix metadata
 * keys. It also covers SCIM multi-valued emails and their primary flag, deletions by filter or by
 * path, the order in which an AttributeUpdate applies its parts, and the defaults that
 * ClientCapabilitiesAttributes and HaapiCapability fill in. Each nested class builds its own
 * fixture in a field, and JUnit makes a fresh instance of the nested class for each test, so no
 * test sees another's changes.
 */
package se.braveto.identityserver.sdk.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import se.braveto.identityserver.sdk.attribute.AttributeContainer.TypeConversionStrategy;
import se.braveto.identityserver.sdk.attribute.client.database.ClientAttestationAttributes;
import se.braveto.identityserver.sdk.attribute.client.database.ClientCapabilitiesAttributes;
import se.braveto.identityserver.sdk.attribute.client.database.ClientCapabilitiesAttributes.CodeCapability;
import se.braveto.identityserver.sdk.attribute.client.database.ClientCapabilitiesAttributes.HaapiCapability;
import se.braveto.identityserver.sdk.attribute.client.database.ProofKeyAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.ComplexAttribute;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Email;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;
import se.braveto.identityserver.sdk.data.update.AttributeAdditions;
import se.braveto.identityserver.sdk.data.update.AttributeDeletions;
import se.braveto.identityserver.sdk.data.update.AttributeDeletions.Deletion;
import se.braveto.identityserver.sdk.data.update.AttributeReplacements;
import se.braveto.identityserver.sdk.data.update.AttributeUpdate;

/**
 * The rules that the attribute jobs rest on.
 */
class AttributeRulesTest
{
    @Nested
    class TypeConversionStrategies
    {
        /**
         * with replaces the string under list with a three-item list of mixed types, which the
         * list lookups below depend on.
         */
        private final Attributes _attributes = Attributes.of("number", "5", "text", "x", "fraction", 1.5,
                "list", "ignored").with(Attribute.of("list", List.of("1", "x", 3)));

        @Test
        void lenientConvertsAndThrowsWhenItCannot()
        {
            // LENIENT parses the text "5" into 5L.
            assertEquals(5L, _attributes.getOptionalValue("number", Long.class, TypeConversionStrategy.LENIENT));
            // LENIENT writes the double 1.5 as the text "1.5".
            assertEquals("1.5", _attributes.getOptionalValue("fraction", String.class, TypeConversionStrategy.LENIENT));
            assertThrows(AttributeValueException.class,
                    () -> _attributes.getOptionalValue("text", Long.class, TypeConversionStrategy.LENIENT));
            // A fraction is not truncated to a Long; the lookup throws.
            assertThrows(AttributeValueException.class,
                    () -> _attributes.getOptionalValue("fraction", Long.class, TypeConversionStrategy.LENIENT));
        }

        @Test
        void strictOnlyAcceptsTheTypeItself()
        {
            // STRICT refuses the stored text "5" when asked for a Long.
            assertThrows(AttributeValueException.class,
                    () -> _attributes.getOptionalValue("number", Long.class, TypeConversionStrategy.STRICT));
            // Asking for the stored type returns the value unchanged.
            assertEquals("5", _attributes.getMandatoryValue("number", String.class));
            // The int 5 comes back as a Long. Integers are held as long values, as the 1L in the
            // literal-name test also shows.
            assertEquals(5L, Attribute.of("n", 5).getValueOfType(Long.class));
            // Under STRICT, a single non-list value is refused by getValuesOfType even though it
            // is a String.
            assertThrows(AttributeValueException.class,
                    () -> _attributes.getValuesOfType(String.class, "number", TypeConversionStrategy.STRICT));
        }

        @Test
        void ignoreOnErrorGivesNullForAnyValueThatDoesNotFit()
        {
            // Without a strategy, a value that cannot convert gives null instead of throwing.
            assertNull(_attributes.getOptionalValue("text", Long.class));
            assertNull(_attributes.getOptionalValue("list", String.class));
            // Items that cannot convert are skipped, not nulled: "1" gives 1L, "x" is dropped and
            // 3 gives 3L.
            assertEquals(List.of(1L, 3L), _attributes.getValuesOfType(Long.class, "list"));
            // A scope list is joined with single spaces.
            assertEquals("a b", ContextAttributes.of(List.of(Attribute.of("scope", List.of("a", "b")))).getScope());
        }

        @Test
        void instantsAreReadFromEpochSecondsOrIsoText()
        {
            // A number is read as seconds since the epoch.
            assertEquals(Instant.ofEpochSecond(5), AttributeValueHelper.getInstantValue(Attribute.of("n", 5)));
            // ISO-8601 text one minute past the epoch gives 60 seconds.
            assertEquals(Instant.ofEpochSecond(60),
                    AttributeValueHelper.getInstantValue(Attribute.of("t", "1970-01-01T00:01:00Z")));
            // LENIENT writes an Instant back as ISO-8601 text.
            assertEquals("1970-01-01T00:01:00Z", Attribute.of("t", Instant.ofEpochSecond(60))
                    .getValueOfType(String.class, TypeConversionStrategy.LENIENT));
        }
    }

    @Nested
    class Metadata
    {
        @Test
        void authorityAndFormatsAreReadAndWrittenAsMetadataKeys()
        {
            // Keys ending in @authority, @value_format or @name_format are metadata on the
            // attribute before the @, not attributes of their own.
            Map<String, Object> map = Map.of("email", "a@x", "email@authority", "idp", "email@value_format", "email",
                    "sub", "s", "sub@name_format", "uri");

            MapAttributeValue value = MapAttributeValue.of(map);

            assertEquals("idp", value.get("email").getAuthority());
            assertEquals("email", ((PrimitiveAttributeValue.StringAttributeValue) value.get("email")
                    .getAttributeValue()).getFormat());
            assertEquals("uri", value.get("sub").getName().getFormat());
            // getValueWithMetadata gives back the original map, while getValue drops every
            // metadata key.
            assertEquals(map, value.getValueWithMetadata());
            assertEquals(Map.of("email", "a@x", "sub", "s"), value.getValue());

            // A LinkedHashMap fixes the order, with the attribute before its metadata. The name
            // format is read even when the value format is unspecified.
            Map<String, Object> number = new LinkedHashMap<>();
            number.put("n", 1);
            number.put("n@name_format", "uri");
            number.put("n@value_format", "unspecified");
            assertEquals("uri", MapAttributeValue.of(number).get("n").getName().getFormat());
        }

        @Test
        void otherAuthoritiesAreKeptBesideTheTopLevelAttribute()
        {
            // @other_authorities holds a list of maps, each with the same name and its own
            // authority.
            MapAttributeValue value = MapAttributeValue.of(Map.of("alias", "a", "alias@authority", "master",
                    "alias@other_authorities", List.of(Map.of("alias", "b", "alias@authority", "other"))));

            assertEquals("master", value.get("alias").getAuthority());
            // getAll counts the top-level attribute plus each other authority: 1 + 1 = 2.
            assertEquals(2, value.getAll("alias").size());
            // Parsing the metadata map again gives the same map, so the round trip is stable.
            assertEquals(value.getValueWithMetadata(), MapAttributeValue.of(value.getValueWithMetadata())
                    .getValueWithMetadata());
            // getValueWithAuthorities maps each name to a list of authorities under @authorities.
            // Set.copyOf makes the order irrelevant.
            assertEquals(Set.of("master", "other"), Set.copyOf(
                    ((Map<?, List<?>>) value.getValueWithAuthorities().get("@authorities")).get("alias")));
        }

        @Test
        void base64BinaryValuesAndLiteralNamesAreRecognised()
        {
            // The base64binary value format gives a BinaryAttributeValue, and the text is written
            // back unchanged with its metadata key.
            MapAttributeValue binary = MapAttributeValue.of(Map.of("b", "AQI=", "b@value_format", "base64binary"));
            // With literal, the @ is part of the name rather than a metadata separator. The value
            // 1 comes back as 1L.
            MapAttributeValue literal = MapAttributeValue.of(Map.of("a@b", 1), "literal");

            assertInstanceOf(BinaryAttributeValue.class, binary.get("b").getAttributeValue());
            assertEquals(Map.of("b", "AQI=", "b@value_format", "base64binary"), binary.getValueWithMetadata());
            assertEquals(1L, literal.get("a@b").getValue());
            // A metadata key whose attribute, x, is absent is rejected.
            assertThrows(AttributeValueException.class, () -> MapAttributeValue.of(Map.of("x@authority", "idp")));
        }

        @Test
        void namespacedNamesGiveTheirSimpleName()
        {
            // The text before the last colon is the namespace and the last segment is the simple
            // name: a:b:c gives c.
            assertEquals("sub", AttributeName.of("openid:sub").getSimpleName());
            assertEquals("openid", AttributeName.of("openid:sub").getNamespace());
            assertEquals("c", AttributeName.of("a:b:c").getSimpleName());
            // With format unspecified and an empty namespace, the colon is not split.
            assertEquals("a:b", AttributeName.of("a:b", "unspecified", "").getSimpleName());
            // With format uri and a namespace, the value is namespace:name.
            assertEquals("ns:x", AttributeName.of("x", "uri", "ns").getValue());
        }
    }

    @Nested
    class ScimMultiValuedPrimary
    {
        @Test
        void aNewPrimaryDemotesTheFormerOne()
        {
            AccountAttributes account = AccountAttributes.of("alice", "pw", "a@x.com")
                    .addEmail(Email.of("b@x.com", true))
                    .addEmail(Email.of("c@x.com", false));

            // Passing through toMap and fromMap checks that order and primary flags survive the
            // map form.
            ComplexAttribute<Email> emails = AccountAttributes.fromMap(account.toMap()).getEmails();

            // Emails keep insertion order: the one given to of comes first, then each addEmail.
            assertEquals(List.of("a@x.com", "b@x.com", "c@x.com"),
                    emails.getItems().stream().map(Email::getSignificantValue).toList());
            assertEquals("b@x.com", emails.getPrimary().getSignificantValue());
            // Adding b as primary cleared the flag on the first email.
            assertFalse(emails.get(0).isPrimary());
        }

        @Test
        void moreThanOnePrimaryIsRejected()
        {
            Map<String, Object> map = Map.of("userName", "alice", "emails", List.of(
                    Map.of("value", "a@x", "primary", true), Map.of("value", "b@x", "primary", true)));

            // Two items flagged primary make fromMap throw rather than pick one.
            assertThrows(AttributeValueException.class, () -> AccountAttributes.fromMap(map));
        }

        @Test
        void withoutAPrimaryTheFirstIsUsedAndRemovingTheLastDropsTheAttribute()
        {
            AccountAttributes account = AccountAttributes.of("alice", "pw", "a@x.com")
                    .withEmails(Email.of("a@x.com", false), Email.of("b@x.com", false));

            // With no item flagged, getPrimary is null.
            assertNull(account.getEmails().getPrimary());
            // emailFrom falls back to the first email when none is primary.
            assertEquals("a@x.com", AccountAttributes.emailFrom(account));
            // Removing the last email removes the emails attribute itself rather than leaving an
            // empty list.
            assertFalse(account.removeEmail(Email.of("a@x.com", false)).removeEmail(Email.of("b@x.com", false))
                    .contains(AccountAttributes.EMAILS));
        }
    }

    @Nested
    class DeletionsAndUpdates
    {
        /**
         * roles is a list of three complex items, name is a single complex value and tags is a
         * plain list.
         */
        private final Attributes _attributes = Attributes.fromMap(Map.of(
                "roles", List.of(Map.of("value", "admin", "type", "work"), Map.of("value", "user", "type", "home"),
                        Map.of("value", "guest", "type", "work")),
                "name", Map.of("givenName", "Alice", "familyName", "Smith"),
                "tags", List.of("a", "b")));

        @Test
        void filtersRemoveTheMatchingItemsOfAList()
        {
            // Only user remains. Admin matches type work and value starting with ad. Guest has to
            // match value eq "GUEST" under either grouping of and/or, so eq compares without
            // regard to case here.
            Attributes result = _attributes.removeAttributesByDeletion(Set.of(new Deletion.AttributeFilter("roles",
                    "type eq \"work\" and value sw \"ad\" or value eq \"GUEST\"")));

            assertEquals(List.of(Map.of("value", "user", "type", "home")), result.getOptionalValue("roles"));
            // type pr matches every item, so the whole roles attribute goes rather than being left
            // empty.
            assertFalse(_attributes.removeAttributesByDeletion(Set.of(new Deletion.AttributeFilter("roles",
                    "type pr"))).contains("roles"));
            // An operator outside the filter grammar, such as startsWith, throws
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> _attributes.removeAttributesByDeletion(Set.of(
                    new Deletion.AttributeFilter("roles", "type startsWith \"w\""))));
        }

        @Test
        void pathsRemoveWholeOrNestedAttributes()
        {
            // A dotted path removes one sub-attribute and keeps its siblings; a plain path removes
            // the whole attribute.
            Attributes result = _attributes.removeAttributesByDeletion(Set.of(new Deletion.AttributePath("tags"),
                    new Deletion.AttributePath("name.givenName")));

            assertEquals(Map.of("familyName", "Smith"), result.getOptionalValue("name"));
            assertFalse(result.contains("tags"));
            // An empty deletion set gives attributes equal to the original.
            assertEquals(_attributes, _attributes.removeAttributesByDeletion(Set.of()));
        }

        @Test
        void aNonRecursiveMappingKeepsTheValueOfTheTransformedAttribute()
        {
            // The transformer replaces the title attribute, and the non-recursive mapping keeps
            // the replacement's value, Prof.
            MapAttributeValue mapped = MapAttributeValue.of(Map.of("title", "Dr")).mapNonRecursive(
                    AttributeOrAttributeValueTransformer.attributeTransformer((name, attribute) -> Attribute.of(name, "Prof")));

            assertEquals("Prof", mapped.get("title").getValue());
        }

        @Test
        void additionsJoinMultiValuedAttributesThenReplacementsAndDeletionsApply()
        {
            AttributeUpdate update = new AttributeUpdate(
                    AttributeAdditions.of(List.of(Attribute.of("tags", "c"), Attribute.of("ims", "im"),
                            Attribute.of("title", "Dr"))),
                    AttributeReplacements.of(List.of(Attribute.of("title", "Prof"))),
                    AttributeDeletions.of(Set.of("roles")));

            // Additions come first: c joins tags to give a, b, c, and title is added as Dr.
            // Replacements follow, turning title into Prof, and the deletion then removes roles.
            Attributes result = update.applyOn(_attributes);

            assertEquals(List.of("a", "b", "c"), result.getOptionalValue("tags"));
            // ims comes out as a one-item list while title stays a plain value, so the addition
            // treats the two names differently.
            assertEquals(List.of("im"), result.getOptionalValue("ims"));
            assertEquals("Prof", result.getOptionalValue("title"));
            assertFalse(result.contains("roles"));
        }
    }

    @Nested
    class ClientCapabilityDefaults
    {
        @Test
        void proofKeyAndParFlagsGetTheirDefaultsOnce()
        {
            // The proof-key flags and the pushed-authorization flag are all left null.
            ClientCapabilitiesAttributes capabilities = new ClientCapabilitiesAttributes.Builder()
                    .withCodeCapability(CodeCapability.of(ProofKeyAttributes.of((Boolean) null, null, null), (Boolean) null)).build();

            // withDefaults returns a present Optional only when it had something to fill in.
            ClientCapabilitiesAttributes withDefaults = ClientCapabilitiesAttributes.Builder
                    .withDefaults(capabilities, false).orElseThrow();
            ProofKeyAttributes proofKey = withDefaults.getCodeCapability().getProofKey();

            // Null proof-key flags default to false, false and true, in that order.
            assertEquals(List.of(false, false, true), List.of(proofKey.requireProofKey(),
                    proofKey.disallowChallengeMethodS256(), proofKey.disallowChallengeMethodPlain()));
            assertEquals(false, withDefaults.getCodeCapability().requirePushedAuthorizationRequest());
            // A second pass over an already-defaulted object finds nothing to fill and returns
            // empty, hence "once".
            assertEquals(Optional.empty(), ClientCapabilitiesAttributes.Builder.withDefaults(withDefaults, false));
        }

        @Test
        void haapiAttestationGetsDisabledOrValidatedDefaults()
        {
            // With no attestation, the shared disabled instance is used, and the null legacy flag
            // becomes false.
            HaapiCapability missing = HaapiCapability.of((ClientAttestationAttributes) null, (Boolean) null, (Boolean) null).withDefaults();
            HaapiCapability android = HaapiCapability.of(ClientAttestationAttributes.ofAndroid(List.of("p"),
                    List.of("f"), null), true, null).withDefaults();

            assertSame(ClientAttestationAttributes.ofDisabled(), missing.getAttestation());
            assertEquals(false, missing.useLegacyDpop());
            // An Android attestation with no disable-validation flag gets false.
            assertEquals(false, android.getAttestation()
                    .getOptionalValue(ClientAttestationAttributes.DISABLE_VALIDATION, Boolean.class));
            // When nothing is missing, withDefaults returns the same instance.
            assertSame(android, android.withDefaults());
        }

        @Test
        void outputDefaultsAddMissingTypeFields()
        {
            ClientCapabilitiesAttributes stored = ClientCapabilitiesAttributes.of(List.of(
                    Attribute.of("implicit", Map.of())));

            // With the flag false, an empty implicit map gets nothing added, so the result is
            // empty.
            assertTrue(ClientCapabilitiesAttributes.Builder.withDefaults(stored, false).isEmpty());
            // With the flag true, the missing type field is filled, here IMPLICIT.
            assertEquals("IMPLICIT", ClientCapabilitiesAttributes.Builder.withDefaults(stored, true).orElseThrow()
                    .get("implicit", "type").getValue());
            ClientCapabilitiesAttributes storedCode = ClientCapabilitiesAttributes.of(List.of(
                    Attribute.of("code", Map.of())));
            // With the flag true, an empty code map also gets the pushed-authorization flag, set
            // to false.
            assertEquals(false, ClientCapabilitiesAttributes.Builder.withDefaults(storedCode, true).orElseThrow()
                    .getCodeCapability().requirePushedAuthorizationRequest());
        }
    }
}
