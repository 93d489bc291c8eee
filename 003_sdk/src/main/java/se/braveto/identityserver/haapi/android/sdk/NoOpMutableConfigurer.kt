/*
 * A MutableConfigurer that changes nothing, so toConfig fills every default.
 */
package se.braveto.identityserver.haapi.android.sdk

private object NoOpMutableConfigurer: MutableConfigurer {
    override fun invoke(config: HaapiTokenManager.MutableConfig) {
        // nop
    }
}
