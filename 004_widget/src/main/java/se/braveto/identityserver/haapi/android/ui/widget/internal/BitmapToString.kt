package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.graphics.Bitmap

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import se.braveto.identityserver.haapi.android.driver.HaapiLogger

/**
 * Extract string value from [Bitmap] QR code.
 *
 * @return String that was associated with QR code.
 * @throws Exception if no code can be decoded from the bitmap.
 */
fun Bitmap.toQrCodeValue(): String {
    // One ARGB int per pixel; a 200 by 100 bitmap gives an array of 20000 entries.
    val intArray = IntArray(width * height)
    getPixels(intArray, 0, width, 0, 0, width, height)
    val source = RGBLuminanceSource(width, height, intArray)
    val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
    // decodeWithState throws when no supported code is found, which is the exception documented
    // above.
    val result = MultiFormatReader().decodeWithState(binaryBitmap)
    // The decoded value is written to the debug log.
    HaapiLogger.debug(javaClass, UIWidgetFollowUpTag.HAAPI_UI_COMPONENT, "Converting bitmap to a string: %s", result.text)
    return result.text
}
