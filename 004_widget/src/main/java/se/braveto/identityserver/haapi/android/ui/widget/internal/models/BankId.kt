/*
 * Holds the BankID view state as a parcelable data class: messages, links, main and cancel
 * actions, polling and wait timings, and a status. Its equals compares only the main action and
 * the status, so two states that differ only in timings, messages or links count as equal.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.BankIdModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItemAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import java.time.Duration

/**
 * Implementation of [BankIdModel].
 */
@Parcelize
internal data class BankId(
    override val messageItems: List<InfoMessageModel>,
    override val linkItems: List<LinkItemModel>,
    override val mainAction: InteractionItemAction,
    override val cancelAction: InteractionItemAction?,
    override val autoPollingDuration: Duration,
    override val status: String,
    override val maxWaitTime: Duration?,
    override val maxWaitRemainingTime: Duration?,
    override val templateArea: String?,
    override val viewName: String?,
    override val representationType: String? = null,
) : BankIdModel {

    override fun equals(other: Any?): Boolean {
        return if (other as? BankId != null) {
            val otherModel = other as? BankId

            val currentHref =
                (mainAction.action as? FormActionModel)?.href
            val otherHref =
                (otherModel!!.mainAction.action as? FormActionModel)?.href

            // When both main actions are forms with a non-null href, equal hrefs and equal status
            // decide the result; for example, the same href with a changed status gives false.
            if (currentHref != null && otherHref != null) {
                currentHref == otherHref && status == other.status
            } else {
                // Otherwise the whole main action decides, and status is ignored.
                mainAction == other.mainAction
            }
        } else {
            // Any object that is not a BankId, including null, is unequal.
            false
        }
    }
}
