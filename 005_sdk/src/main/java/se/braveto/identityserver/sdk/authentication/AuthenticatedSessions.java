package se.braveto.identityserver.sdk.authentication;

import java.util.Collection;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;

public interface AuthenticatedSessions
{
    /**
     * Whether this instance holds no authenticated sessions; the inverse of isNotEmpty.
     */
    boolean isEmpty();

    /**
     * @return whether this instance contains one or more authenticated sessions
     */
    boolean isNotEmpty();

    /**
     * Whether this instance contains an authenticated session for the given <i>pseudoSubject</i>
     *
     * @param pseudoSubject the pseudo subject to search for
     *
     * @throws IllegalArgumentException if the <i>pseudoSubject</i> is <code>null</code> or an empty string
     */
    boolean contains(String pseudoSubject);

    /**
     * Returns every authenticated session held by this instance.
     */
    Set<AuthenticatedSession> all();

    /**
     * Returns the authenticated session that includes the given pseudo subject or <code>null</code> if no
     * authentication sessions includes the given pseudo subject.
     *
     * @param pseudoSubject the pseudo subject to search for
     *
     * @return the matching authenticated session or <code>null</code> if no matching session is found. If the
     * <i>pseudoSubject</i> is <code>null</code> it will return <code>null</code>.
     *
     * @throws IllegalArgumentException if the <i>pseudoSubject</i> is an empty string
     */
    @Nullable AuthenticatedSession matching(@Nullable String pseudoSubject);

    /**
     * Narrows to the sessions that include any of the given pseudo subjects.
     */
    AuthenticatedSessions matching(String... pseudoSubjects);

    AuthenticatedSessions matching(Collection<String> pseudoSubjects);

    /**
     * Returns the most recently created session of those held.
     */
    AuthenticatedSession newest();
}
