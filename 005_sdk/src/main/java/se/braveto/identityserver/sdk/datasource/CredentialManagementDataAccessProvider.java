package se.braveto.identityserver.sdk.datasource;

import se.braveto.identityserver.sdk.attribute.SubjectAttributes;

/**
 * Data Access Provider to be implemented for Credential Repositories.
 */
public sealed interface CredentialManagementDataAccessProvider extends DataAccessProvider permits
        CredentialStoringDataAccessProvider, CredentialVerifyingDataAccessProvider
{
    /**
     * Callback a repository uses to move data from a located subject to a new subject name.
     */
    interface SubjectUpdater
    {

        /**
         * Attempts to find a matching subject and perform the necessary update in the data store.
         *
         * @param currentSubjectAttribute The attributes of the current subject for locating that subject.
         * @param resultingSubject        The resulting subject.
         * @return Whether the update was successful or not.
         */
        boolean updateSubject(SubjectAttributes currentSubjectAttribute, String resultingSubject);
    }
}
