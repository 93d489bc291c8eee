package se.braveto.identityserver.haapi.android.ui.widget

import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Builds the view intent that opens an external page or app for a client operation.
 *
 * @param useDefaultExternalBrowser `true` opens the page in the default browser app; `false` asks
 * a browser that supports custom tabs to show it in a tab over this app.
 * @param uri The page or app link to open.
 */
class ExternalActionIntentBuilder(
    private val useDefaultExternalBrowser: Boolean,
    private val uri: Uri
) {
    /**
     * Flags from every addFlag call are combined and applied on each build.
     */
    private var flags = 0

    /**
     * Returns the builder so calls can be chained.
     */
    fun addFlag(flag: Int) = apply { flags = flags or flag }

    fun build(): Intent = Intent(Intent.ACTION_VIEW, uri).also { intent ->
        intent.addFlags(flags)
        if (!useDefaultExternalBrowser) {
            // A session extra, even an empty one, is what marks a custom tabs request.
            intent.putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })
        }
    }

    private companion object {
        /**
         * Browsers look for this exact key to treat a view intent as a custom tabs request.
         */
        const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
    }
}
