/*
 * Downloads and decodes a bitmap over the network inside a ViewModel. The read runs on the
 * injected io dispatcher and the result is delivered on the injected main dispatcher. Both
 * launches use viewModelScope, so clearing the ViewModel cancels pending work, and the callback
 * may then never run.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import se.braveto.identityserver.haapi.android.driver.HaapiLogger

/**
 * The [ViewModel] downloading data off the network.
 *
 * @param injectedDispatchers The [InjectedDispatchers] for coroutine dispatchers.
 */
internal open class ViewModelDownloader(
    val injectedDispatchers: InjectedDispatchers = InjectedDispatchers(
        Dispatchers.IO,
        Dispatchers.Main
    )
) : ViewModel() {

    fun downloadBitmap(url: URL, densityDpi: Int, block: (Bitmap?) -> Unit) {
        viewModelScope.launch(injectedDispatchers.io) {
            try {
                val options = BitmapFactory.Options().apply {
                    inScreenDensity = densityDpi
                    inTargetDensity = densityDpi
                    // The decoder treats the source as 160 dpi and scales it to densityDpi, so
                    // with densityDpi 320 a 100x100 image decodes as 200x200.
                    inDensity = 160
                }

                val bitmap = BitmapFactory.decodeStream(url.openStream(), null, options)

                viewModelScope.launch(injectedDispatchers.main) {
                    block(bitmap)
                }
            } catch (exception: Exception) {
                HaapiLogger.debug(
                    this::class.java,
                    UIWidgetFollowUpTag.HAAPI_UI_DATA,
                    exception,
                    "Failed to download the bitmap at this: %s",
                    url
                )
                viewModelScope.launch(injectedDispatchers.main) {
                    block(null)
                }
            }
        }
    }
}
