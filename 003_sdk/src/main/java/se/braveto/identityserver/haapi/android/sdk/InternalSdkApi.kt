package se.braveto.identityserver.haapi.android.sdk

/**
 * Marks classes that only the SDK itself creates; apps reach them through their interfaces.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class InternalSdkApi
