/*
 * Renders certificates as PEM text by Base64-encoding each DER encoding, wrapping it at 64
 * characters and framing it with BEGIN and END markers.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.security.cert.Certificate
import java.util.Base64

/**
 * An empty list gives an empty string.
 */
internal fun List<Certificate>.toPem(): String =
    joinToString(separator = "\n") {
        "-----BEGIN CERTIFICATE-----\n${derToB64(it.encoded)}\n-----END CERTIFICATE-----"
    }

/**
 * For example, 100 DER bytes give 136 Base64 characters, which are split into lines of 64, 64 and
 * 8.
 */
private fun derToB64(der: ByteArray): String =
    Base64.getEncoder().encodeToString(der).chunked(64).joinToString("\n")
