package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.ExternalActionIntentBuilder
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag

/**
 * Maps [ClientOperationActionModel] actions into [Intent]s.
 *
 * @param redirectTo The redirect URI that needs to be used as a `redirect_uri` query parameter when creating external browser URIs.
 * @param useDefaultExternalBrowser `true` if the default browser needs to be used for showing external pages.
 */
internal class ClientOperationActionModelToIntentMapper(val redirectTo: String,
                                                        val useDefaultExternalBrowser: Boolean) :
    Mapper<ClientOperationActionModel, Intent?> {

    override fun map(input: ClientOperationActionModel): Intent? {
        // Only external browser, BankId and EncapAutoActivation operations yield a URI; every
        // other operation maps to null after a warning.
        val uriToUse = if (input is ClientOperationActionModel.ExternalBrowser) {
            // Only the external browser URI is built with redirectTo.
            input.uriToLaunch(redirectTo)
        } else if (input is ClientOperationActionModel.BankId) {
            input.uriToLaunch
        } else if (input is ClientOperationActionModel.EncapAutoActivation) {
            input.uriToLaunch
        } else {
            HaapiLogger.warning(input::class.java,
                UIWidgetFollowUpTag.HAAPI_UI_MAPPING,
                "%s is currently not supported.",
                input)
            null
        }


        return uriToUse?.let {
            val intentBuilder = ExternalActionIntentBuilder(useDefaultExternalBrowser, it)

            // Only BankId launches get FLAG_ACTIVITY_NEW_TASK, so the external app opens in its
            // own task.
            if (input is ClientOperationActionModel.BankId) {
                intentBuilder.addFlag(FLAG_ACTIVITY_NEW_TASK)
            }

            intentBuilder
                .build()
        } ?: let {
            HaapiLogger.warning(input::class.java,
                UIWidgetFollowUpTag.HAAPI_UI_MAPPING,
                "Cannot map %s to an Intent.",
                input)

            null
        }
    }
}
