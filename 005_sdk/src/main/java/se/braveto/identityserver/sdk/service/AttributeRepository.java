package se.braveto.identityserver.sdk.service;

import java.util.Map;

import se.braveto.identityserver.sdk.attribute.AttributeTableView;
import se.braveto.identityserver.sdk.attribute.SubjectAttributes;
import se.braveto.identityserver.sdk.claims.ClaimsProvider;

/**
 * Interface used by plugins to access attributes from the repository.
 */
public interface AttributeRepository extends ClaimsProvider
{
    /**
     * Returns the attributes of a user specified by an id.
     *
     * @param id the id of the user for which to return attributes
     *
     * @return the attributes of a user specified by the id
     */
    AttributeTableView getAttributes(String id);

    /**
     * Returns the attributes of a user specified by an SubjectAttributes
     *
     * @param subject An object containing the relevant attributes of the user
     *
     * @return the attributes of a user specified by the SubjectAttributes
     */
    AttributeTableView getAttributes(SubjectAttributes subject);

    /**
     * Returns the attributes for a user specified by a map containing various attributes to search on
     *
     * @param searchAttributes a map containing a search query for the user repository, in the repository's
     *                         native format.
     *
     * @return the attributes of a user specified by the search attributes
     */
    AttributeTableView getAttributes(Map<?, ?> searchAttributes);
}
