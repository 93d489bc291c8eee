package se.braveto.identityserver.sdk.data;

import java.time.Instant;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Result of fetching a bucket from the bucket store. It can either be a
 * <code>GetBucketResult.Success</code> containing the
 * fetched attributes and expiration time, or <code>GetBucketResult.Error</code> containing the details of the error.
 */
public sealed interface GetBucketResult permits GetBucketResult.Success, GetBucketResult.Error
{
    /**
     * @param attributes The attributes as fetched from the bucket store.
     * @param expiresAt  The expiration time of this bucket. Because all claims in a bucket has the same expiration time,
     *                   this is the same for every claim fetched from the bucket.
     */
    record Success(Map<String, Object> attributes, @Nullable Instant expiresAt) implements GetBucketResult
    {
        @Nullable
        public Instant expiresAt()
        {
            return expiresAt;
        }
    }

    /**
     * Super interface for error-cases.
     */
    sealed interface Error extends GetBucketResult permits GetBucketResult.Error.NotFound,
            GetBucketResult.Error.Expired
    {
        /**
         * Indicates that the bucket did not exist in the store.
         */
        enum NotFound implements Error
        {
            /**
             * A single-constant enum makes NotFound a singleton. Because the interface is sealed,
             * callers can switch over all result variants exhaustively.
             */
            INSTANCE
        }

        /**
         * Indicates that the bucket existed, but had expired.
         *
         * @param expiredAt The time at which the bucket expired.
         */
        record Expired(Instant expiredAt) implements Error
        {
        }
    }
}
