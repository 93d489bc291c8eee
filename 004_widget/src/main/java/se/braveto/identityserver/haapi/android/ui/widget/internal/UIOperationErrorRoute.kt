/*
 * Decides how the UI handles a failed operation by mapping a UIModel.Operation and an optional
 * intent scheme to one of four routes. resolve tests its cases in a fixed order and returns on the
 * first match, so reordering the checks changes the outcome for operations that match several of
 * them.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal

import se.braveto.identityserver.haapi.android.ui.widget.internal.models.NoRoutes
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

internal sealed class UIOperationErrorRoute {
    object ShowErrorInteraction : UIOperationErrorRoute()
    object ShowProblem : UIOperationErrorRoute()
    data class ShowNoRoutesProblem(val scheme: String) : UIOperationErrorRoute()
    data class FallbackToInteraction(val operation: PollingOperationModel) : UIOperationErrorRoute()

    companion object {
        fun resolve(
            operation: UIModel.Operation,
            intentScheme: String?
        ): UIOperationErrorRoute {
            val pollingOperation = operation as? PollingOperationModel
            // This runs before the error-interaction check, so a legacy combined BankId polling
            // operation falls back to its interaction even when it also carries an actionable
            // error interaction.
            if (pollingOperation != null && pollingOperation.isLegacyCombinedBankId()) {
                return FallbackToInteraction(pollingOperation)
            }

            if (operation.errorInteractionModel.hasActionableErrorInteraction()) {
                return ShowErrorInteraction
            }

            if (pollingOperation?.isBankId() == true) {
                return FallbackToInteraction(pollingOperation)
            }

            // A null scheme makes the comparison false, and so does a scheme starting with http in
            // any case: "myapp" gives ShowNoRoutesProblem("myapp"), while "HTTPS" or null gives
            // ShowProblem.
            if (operation.problem is NoRoutes && intentScheme?.startsWith("http", ignoreCase = true) == false) {
                return ShowNoRoutesProblem(intentScheme)
            }

            return ShowProblem
        }

        /**
         * A missing interaction never counts, a FormModel counts only when it has items, and any
         * other interaction type counts.
         */
        private fun UIModel.Interaction?.hasActionableErrorInteraction(): Boolean {
            return when (this) {
                null -> false
                is FormModel -> interactionItems.isNotEmpty()
                else -> true
            }
        }

        private fun PollingOperationModel.isLegacyCombinedBankId(): Boolean {
            return isBankId() && intent != null && interactionModel.linkItems.any { it.type == "image/png" }
        }
    }
}
