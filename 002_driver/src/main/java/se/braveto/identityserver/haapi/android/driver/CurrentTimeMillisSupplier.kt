/*
 * Delegates invocation to the wrapped Long-returning provider, making the clock injectable.
 */
package se.braveto.identityserver.haapi.android.driver

internal class CurrentTimeMillisSupplier(private val provider:  () -> Long):  () -> Long by provider
