/*
 * Contract for reading, storing and clearing a map of attributes that is kept per subject and
 * bucket identifier.
 */
package se.braveto.identityserver.sdk.datasource;

import java.util.Map;

public interface BucketDataAccessProvider extends DataAccessProvider
{

    Map<String, Object> getAttributes(String subject, String bucketId);

    Map<String, Object> storeAttributes(String subject, String bucketId, Map<String, Object> attributes);

    boolean clearBucket(String subject, String bucketId);

}
