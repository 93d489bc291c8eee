/*
 * Wraps a string as a typed kind value, with predefined constants for common kinds such as "login"
 * or "poll" and any other string accepted through of. Two instances are equal whenever their
 * strings are equal, so they work as map keys and in equals comparisons regardless of where they
 * were created.
 */
package se.braveto.identityserver.sdk.haapi;

import java.util.Objects;

public final class Kind
{
    public static final Kind CANCEL = of("cancel");
    public static final Kind DEVICE_OPTION = of("device-option");
    public static final Kind DEVICE_REGISTER = of("device-register");
    public static final Kind REDIRECT = of("redirect");
    public static final Kind LOGIN = of("login");
    public static final Kind POLL = of("poll");
    public static final Kind DEVICE_SELECTOR = of("device-selector");
    public static final Kind CONTINUE = of("continue");
    public static final Kind CONTINUE_AUTO_LOGIN = of("continue-auto-login");
    public static final Kind EXTERNAL_BROWSER = of("external-browser");
    public static final Kind AUTHENTICATOR_SELECTOR = of("authenticator-selector");
    public static final Kind SELECT_AUTHENTICATOR = of("select-authenticator");
    public static final Kind BANKID_SAME_DEVICE = of("bankid-same-device");
    public static final Kind BANKID_OTHER_DEVICE = of("bankid-other-device");
    public static final Kind BANKID_LAUNCH = of("launch-bankid");
    public static final Kind USER_CONSENT = of("user-consent");
    public static final Kind USER_REGISTER = of("user-register");
    public static final Kind PASSWORD_RESET = of("password-reset");
    public static final Kind ACCOUNT_ID_RECOVERY = of("account-id-recovery");
    public static final Kind CONSENTOR_SELECTOR = of("consentor-selector");
    public static final Kind SELECT_CONSENTOR = of("select-consentor");

    /**
     * The raw kind string, returned unchanged by both getValue and toString.
     */
    private final String _value;

    private Kind(String value)
    {
        _value = value;
    }

    /**
     * Creates a {@code Kind} object for the given {@code value}
     */
    public static Kind of(String value)
    {
        // Each call builds a new instance, so Kind.of("login") == LOGIN is false while
        // Kind.of("login").equals(LOGIN) is true.
        return new Kind(value);
    }

    public String getValue()
    {
        return _value;
    }

    @Override
    public String toString()
    {
        return _value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Kind kind = (Kind) o;

        // Compares only the wrapped strings, case-sensitively, so "Login" and "login" are
        // different kinds.
        return _value.equals(kind._value);
    }

    @Override
    public int hashCode()
    {
        // Hashes only _value, matching equals, so equal kinds land in the same hash bucket.
        return Objects.hash(_value);
    }
}
