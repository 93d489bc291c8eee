/*
 * Gives attribute repositories a single method to implement, getAttributes by subject string. The
 * other lookups reduce to it: SubjectAttributes supplies its subject, and a raw map is first
 * turned into SubjectAttributes. The default claim lookup uses the same path. It starts from the
 * authentication's subject attributes and fetches the rows for that subject. It then keeps only
 * the attribute names that were requested as claims.
 */
package se.braveto.identityserver.sdk.datasource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.braveto.identityserver.sdk.attribute.AttributeTableView;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.attribute.SubjectAttributes;
import se.braveto.identityserver.sdk.claims.ClaimsProvider;
import se.braveto.identityserver.sdk.claims.RequestedClaimAttribute;
import se.braveto.identityserver.sdk.data.authorization.ScopeValue;
import se.braveto.identityserver.sdk.oauth.OAuthClient;

/**
 * Data Access Provider to be implemented for Attribute Repositories.
 */
public interface AttributeDataAccessProvider extends DataAccessProvider, ClaimsProvider
{
    AttributeTableView getAttributes(String subject);

    default AttributeTableView getAttributes(SubjectAttributes subjectAttributes)
    {
        return getAttributes(subjectAttributes.getSubject());
    }

    /**
     * Extracts the retrieval attributes from the {@link Map} and invokes {@link #getAttributes(SubjectAttributes)}
     *
     * @param subjectMap The {@link Map} containing subjectName,value pairs
     * @return The subject's {@link AttributeTableView}
     */
    default AttributeTableView getAttributes(Map<?, ?> subjectMap)
    {
        return getAttributes(SubjectAttributes.of(subjectMap));
    }

    @Override
    default Attributes getClaimValues(Set<RequestedClaimAttribute> requestedClaimAttributes, Set<ScopeValue> scopeValues,
                                      AuthenticationAttributes userAuthenticationAttributes, OAuthClient client)
    {
        // Rows come from the subject attributes held in the authentication attributes, not from a
        // separate subject argument.
        List<Map<String, ?>> rows = getAttributes(userAuthenticationAttributes.getSubjectAttributes()).getAllRows();

        // With no rows, no claims are returned, not even an error.
        if (rows.isEmpty())
        {
            return Attributes.empty();
        }

        Set<String> requestedAttributeNames = requestedClaimAttributes.stream()
                .map(RequestedClaimAttribute::getAttributeName)
                .collect(Collectors.toSet());

        // Only the first row is used, even when the repository returns several. Example: with row
        // {name: x, email: y} and a request for "email", the result holds only email.
        return Attributes.fromMap(rows.get(0)).retainAttributes(requestedAttributeNames);
    }
}
