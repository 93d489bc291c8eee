/*
 * A Parcelable component that gets its Fragment through setContext at run time.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import android.os.Parcelable
import androidx.fragment.app.Fragment

internal interface FragmentContext : Parcelable {

    fun setContext(context: Fragment)

}
