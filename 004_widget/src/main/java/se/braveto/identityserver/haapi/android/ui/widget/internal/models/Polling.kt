/*
 * Describes one polling step as a Parcelable PollingModel: messages, links, main and optional
 * cancel actions, poll interval and wait limits. Its equals keys on the main form's href and the
 * status, ignoring timers and messages.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import java.time.Duration

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItemAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel

@Parcelize
@StabilityInferred(parameters = 0)
internal data class Polling(
    override val messageItems: List<InfoMessageModel>,
    override val templateArea: String?,
    override val viewName: String?,
    override val mainAction: InteractionItemAction,
    override val cancelAction: InteractionItemAction?,
    override val autoPollingDuration: Duration,
    override val status: String,
    override val linkItems: List<LinkItemModel>,
    override val maxWaitTime: Duration?,
    override val maxWaitRemainingTime: Duration?,
    override val representationType: String? = null
) : PollingModel, Parcelable {

    /**
     * Accepts any PollingModel implementation, not only Polling; anything else, including null, is
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        val model = other as? PollingModel
        return if (model != null) {

            val mainActionForm = (this.mainAction.action as? FormActionModel)
            val otherMainActionForm = (model.mainAction.action as? FormActionModel)

            // When both main actions are forms, only href and status count: two polls to the same
            // href with status pending but 5s and 10s autoPollingDuration are equal.
            if (mainActionForm != null && otherMainActionForm != null) {
                mainActionForm.href == otherMainActionForm.href &&
                        this.status == (other as PollingModel).status
            } else {

                // Otherwise the whole mainAction is compared with its own equals, and status is
                // not checked.
                this.mainAction == (other as PollingModel).mainAction
            }

        } else
            false
    }

    override fun toString(): String {
        return toJsonString()
    }
}
