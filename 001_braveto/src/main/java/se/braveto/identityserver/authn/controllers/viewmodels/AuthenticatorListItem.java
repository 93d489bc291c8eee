/*
 * Immutable list entry that implements Authenticator from constructor arguments. It works out the
 * default flag once, at construction. Entries are ordered by authenticator id, so a sorted
 * collection lists them lexicographically by that id.
 */
package se.braveto.identityserver.authn.controllers.viewmodels;

import java.util.Optional;

import javax.annotation.Nonnull;

import se.braveto.identityserver.authentication.Authenticator;

public class AuthenticatorListItem implements Comparable<AuthenticatorListItem>, Authenticator
{
    private final String _acr;
    private final String _authenticatorId;
    private final boolean _isDefault;
    private final String _description;
    private final String _relativeUrl;
    private final String _type;

    public AuthenticatorListItem(String authenticatorId, String authenticatorAcr,
            Optional<String> defaultAuthenticatorId, String description, String relativeUrl, String type)
    {
        _authenticatorId = authenticatorId;
        _acr = authenticatorAcr;
        // Default only when a default id is supplied and equals this id exactly; the five-argument
        // constructor passes an empty Optional, so the flag is false there. Example: id "a" with
        // default "a" gives true, with default "b" gives false.
        _isDefault = defaultAuthenticatorId.isPresent() && authenticatorId.equals(defaultAuthenticatorId.get());
        _description = description;
        _relativeUrl = relativeUrl;
        _type = type;
    }

    public AuthenticatorListItem(String authenticatorId, String authenticatorAcr, String description, String relativeUrl, String type)
    {
        this(authenticatorId, authenticatorAcr, Optional.empty(), description, relativeUrl, type);
    }

    @Override
    public boolean isDefault()
    {
        return _isDefault;
    }

    @Override
    public String getAcr()
    {
        return _acr;
    }

    @Override
    public String getAuthenticatorId()
    {
        return _authenticatorId;
    }

    @Override
    public String getId()
    {
        // Returns the same value as getAuthenticatorId; both accessors read the one field.
        return _authenticatorId;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public String getUrl()
    {
        return _relativeUrl;
    }

    @Override
    public int compareTo(@Nonnull AuthenticatorListItem other)
    {
        // String compareTo orders by UTF-16 code unit and is case-sensitive, so "B" sorts before
        // "a".
        return getAuthenticatorId().compareTo(other.getAuthenticatorId());
    }

    @Override
    public String getType()
    {
        return _type;
    }
}
