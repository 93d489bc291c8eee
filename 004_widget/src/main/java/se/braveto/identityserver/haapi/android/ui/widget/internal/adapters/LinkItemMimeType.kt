/*
 * Holds the MIME type string that link items are compared against for PNG images.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

internal object LinkItemMimeType {

    const val PNG = "image/png"
}
