/*
 * Parcelable selector item holding only a title, so it can travel through Android bundles.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItem

@Parcelize
internal data class HeadingItem(
    override val title: String
) : SelectorItem, Parcelable
