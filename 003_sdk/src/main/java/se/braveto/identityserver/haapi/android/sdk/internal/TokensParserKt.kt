/*
 * Reads an optional whole-number JSON field sent as a number or as a numeric string, giving 0 when
 * the field is absent.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject

internal fun JSONObject.longFromNumberOrStringOpt(field: String): Long {
    return if (has(field)) {
        // Other value kinds, such as doubles, throw ModelException. For example, "3600" gives
        // 3600L and "1h" throws.
        when (val value = get(field)) {
            is Int -> value.toLong()
            is Long -> value
            is String -> value.toLongOrNull() ?: throw ModelException("Value of field '$field' has unexpected value '$value'")
            else -> throw ModelException("Value of field '$field' has unexpected value '$value'")
        }
    } else {
        0L
    }

}
