/*
 * Lists the box styles. fromInt selects by position, which equals each entry's value.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

public enum class InputTextViewType(val value: Int) {
    BRAVETO(0),
    FILLED(1),
    OUTLINED(2);

    companion object {
        fun fromInt(ordinal: Int): InputTextViewType =
            entries[ordinal]
    }
}
