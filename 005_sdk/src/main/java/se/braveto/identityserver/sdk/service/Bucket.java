package se.braveto.identityserver.sdk.service;

import java.util.Map;

/**
 * An API to access the Braveto Buckets.
 */
public interface Bucket
{
    /**
     * Returns the attributes stored in a bucket.
     *
     * @param bucketId the ID of the bucket
     * @param key the key into the bucket
     * @return a map containing all attributes from the bucket, or an empty map with no attributes
     */
    Map<String, Object> getAttributes(String bucketId, String key);

    /**
     * Stores the attributes into a bucket.
     *
     * @param bucketId the ID of the bucket
     * @param key the key into the bucket.
     * @param attributes the attributes to store
     * @return a map containing all attributes stored in bucket. The attributes stored in the bucket may differ
     * from the attributes passed into this method. Some implementations of the bucket may modify the attributes.
     */
    Map<String, Object> storeAttributes(String bucketId, String key, Map<String, Object> attributes);

    /**
     * Clears the attributes stored in a bucket.
     *
     * @param bucketId the ID of the bucket
     * @param key the key into the bucket
     * @return true if the bucket was cleared
     */
    boolean clearBucket(String bucketId, String key);
}
