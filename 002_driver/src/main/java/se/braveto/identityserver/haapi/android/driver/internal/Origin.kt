package se.braveto.identityserver.haapi.android.driver.internal

/**
 * Describes an [Origin](https://html.spec.whatwg.org/multipage/browsers.html#concept-origin).
 */
internal data class Origin(
    /**
     * Scheme of the Origin e.g. `"HTTPS"`.
     */
    val scheme: String,
    
    /**
     * Domain of the Origin e.g. `"foo.com"`.
     */
    val host: String,
    
    /**
     * Port of the Origin e.g. `8443`.
     */
    val port: Int,
)
