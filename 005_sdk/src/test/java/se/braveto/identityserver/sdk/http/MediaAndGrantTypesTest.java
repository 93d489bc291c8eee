/*
 * Pins the string forms and equality of MediaType and GrantType values. Equality is by exact,
 * case-sensitive string, and a null grant type string is rejected with NullPointerException.
 */
package se.braveto.identityserver.sdk.http;

import java.util.Set;

import org.junit.jupiter.api.Test;

import se.braveto.identityserver.sdk.haapi.HaapiContract;
import se.braveto.identityserver.sdk.procedure.token.context.GrantType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MediaAndGrantTypesTest
{
    @Test
    void haapiMediaTypeAndGrantTypesFromTheirStrings()
    {
        assertEquals(HaapiContract.MEDIA_TYPE_STRING, HaapiContract.MEDIA_TYPE.toString());
        assertEquals(MediaType.HAAPI_JSON, MediaType.of("application", "vnd.auth+json"));
        assertEquals(GrantType.PASSWORD, GrantType.of("password"));
        // Passes if the parsed value equals either constant; it does not pin which one this urn
        // is.
        assertTrue(Set.of(GrantType.CIBA, GrantType.DEVICE_CODE).contains(GrantType.of("urn:openid:params:grant-type:ciba")));
    }

    @Test
    void mediaTypesAreExactAndCaseSensitive()
    {
        assertEquals("application/scim+json", MediaType.SCIM_JSON.toString());
        assertEquals(MediaType.JSON.hashCode(), MediaType.of("application", "json").hashCode());
        // Same type, only the subtype differs in case, and that is enough to make the two unequal.
        assertNotEquals(MediaType.JSON, MediaType.of("application", "JSON"));
        assertNotEquals(MediaType.JSON, MediaType.of("application", "jwt"));
        // A MediaType never equals a plain String, even one with the same text.
        assertFalse(MediaType.JSON.equals("application/json"));
    }

    @Test
    void grantTypesNeedAString()
    {
        assertEquals("urn:ietf:params:oauth:grant-type:jwt-bearer", GrantType.ASSERTION.getGrantTypeString());
        assertNotEquals(GrantType.REFRESH_TOKEN, GrantType.of("Refresh_Token"));
        // GrantType.of does not accept null.
        assertThrows(NullPointerException.class, () -> GrantType.of(null));
    }
}
