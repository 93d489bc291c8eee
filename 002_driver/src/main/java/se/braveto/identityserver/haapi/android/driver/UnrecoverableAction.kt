package se.braveto.identityserver.haapi.android.driver

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Defines an action one can take, when the driver gets stuck in an unrecoverable state. In this state, the driver can
 * not continue due to some circumstances, which can be investigated and fixed.
 */
sealed class UnrecoverableAction : Parcelable {

    abstract val description: String

    /**
     * Investigation of the underlying cause is necessary
     */
    @Parcelize
    data object IntrospectCause : UnrecoverableAction() {

        override val description = "Investigate underlying cause"
    }

    /**
     * The platform is not supported.
     */
    @Parcelize
    data object InvalidPlatform : UnrecoverableAction() {

        override val description = "Platform not supported"
    }

    /**
     * The driver is not configured properly. See [reason] for details.
     */
    @Parcelize
    data class ModifyConfiguration(val reason: String) : UnrecoverableAction() {

        /**
         * Computed on each read rather than stored, so the text always includes the current reason
         * while the parcel keeps only that reason.
         */
        override val description: String
            get() = "Configuration change required: $reason"
    }
}
