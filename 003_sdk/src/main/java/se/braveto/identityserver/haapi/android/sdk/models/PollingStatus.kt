/*
 * Maps the polling status strings to enum constants, with `from` converting a string back to its
 * constant.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import se.braveto.identityserver.haapi.android.sdk.internal.ModelException

/**
 * Describes the status of a polling flow.
 */
enum class PollingStatus(val value: String) {
    PENDING("pending"),
    DONE("done"),
    FAILED("failed");

    companion object {
        fun from(status: String): PollingStatus {
            // Matching is exact and case-sensitive, so "Pending" throws ModelException instead of
            // returning PENDING.
            return values().firstOrNull { it.value == status } ?: throw ModelException("No polling status for: $status")
        }
    }
}
