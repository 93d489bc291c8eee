/*
 * Models the input fields of an action form as a sealed hierarchy that can be passed between
 * Android components as a Parcelable and written out as JSON. Each subclass supplies name, value,
 * label and placeholder. The base toJsonObject writes those four keys, and Text, Select and
 * Checkbox add their own keys to that object. Properties a subclass does not take in its
 * constructor are declared as @IgnoredOnParcel vars set to null, so they are not written to the
 * parcel.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.ModelException
import se.braveto.identityserver.haapi.android.sdk.internal.StringToGeneric
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.EnumLike
import se.braveto.identityserver.haapi.android.sdk.models.Message

sealed class FormField : Parcelable, JsonObjectable {
    enum class Type(val value: String) {
        HIDDEN("hidden"),
        TEXT("text"),
        PASSWORD("password"),
        USERNAME("username"),
        SELECT("select"),
        CONTEXT("context"),
        CHECKBOX("checkbox");

        companion object {
            /**
             * Scans the constants linearly and needs an exact, case-sensitive match on the wire
             * string. An unrecognised string throws ModelException, unlike Text.Kind, which keeps
             * unknown values.
             */
            fun from(value: String): Type {
                values().forEach {
                    if (it.value == value) {
                        return it
                    }
                }
                throw ModelException("No type for: $value")
            }
        }
    }

    abstract val name: String
    abstract val value: String?
    abstract val label: Message?
    abstract val placeholder: Message?

    @Parcelize
    class Hidden(override val name: String, override val value: String) : FormField() {
        // Because this is ignored on parcel, a label assigned after construction is lost when the
        // object is parcelled and recreated; the same holds for placeholder.
        @IgnoredOnParcel
        override var label: Message? = null
        @IgnoredOnParcel
        override var placeholder: Message? = null
    }

    @Parcelize
    class Password(override val name: String, override val value: String?, override val label: Message?, override val placeholder: Message?) : FormField()

    @Parcelize
    class Username(override val name: String, override val value: String?, override val label: Message?, override val placeholder: Message?) : FormField()

    /**
     * A text input field.
     *
     * @property kind       the kind of input to use, if an Input element
     * @property name       the name of this field
     * @property value      the current value of this field
     * @property label      the label to display for this field
     * @property placeholder the placeholder to display for this field
     */
    @Parcelize
    class Text(
            val kind: Kind?,
            override val name: String,
            override val value: String?,
            override val label: Message?,
            override val placeholder: Message?
    ) : FormField() {
        sealed class Kind(override val discriminator: String) : EnumLike, Parcelable {
            @Parcelize
            object Number : Kind("number")

            @Parcelize
            object Email : Kind("email")

            @Parcelize
            object Url : Kind("url")

            @Parcelize
            object Tel : Kind("tel")

            @Parcelize
            object Color : Kind("color")

            @Parcelize
            data class Unknown(val value: kotlin.String) : Kind(value)

            companion object : StringToGeneric<Kind> {
                /**
                 * Known discriminators map to their singleton objects. Any other string becomes
                 * Unknown, which keeps that string as its discriminator, so "date" is written back
                 * as "kind": "date".
                 */
                override fun fromString(string: String): Kind =
                        when (string) {
                            Number.discriminator -> Number
                            Email.discriminator -> Email
                            Url.discriminator -> Url
                            Tel.discriminator -> Tel
                            Color.discriminator -> Color
                            else -> Unknown(string)
                        }
            }
        }

        override fun toJsonObject(): JSONObject {
            // When kind is null, JSONObject.put with a null value removes the key, so "kind" is
            // left out rather than written as null.
            return super.toJsonObject().put("kind", kind?.discriminator)
        }
    }

    /**
     * A select field.
     *
     * @property options    the list of options to select from
     * @property name       the name of this field
     * @property label      the label to display for this field
     */
    @Parcelize
    class Select(
            val options: List<Option>,
            override val name: String,
            override val label: Message?
    ) : FormField() {
        @IgnoredOnParcel
        override var placeholder: Message? = null

        // Value of the first selected option, if any
        @IgnoredOnParcel
        override val value: String? = options.find { it.selected }?.value

        @Parcelize
        data class Option(
                val label: Message,
                val value: String,
                val selected: Boolean
        ) : Parcelable, JsonObjectable {
            override fun toJsonObject(): JSONObject = JSONObject()
                    .put("label", label.toJsonObject())
                    .put("value", value)
                    .put("selected", selected)

            /**
             * Delegates to toJsonString, so logging an option shows its JSON form.
             */
            override fun toString(): String = toJsonString()
        }

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject().put("options", options.toJsonArray())
        }
    }

    @Parcelize
    class Checkbox(
            val checked: Boolean,
            val readonly: Boolean,
            override val name: String,
            override val value: String?,
            override val label: Message?
    ) : FormField() {
        @IgnoredOnParcel
        override var placeholder: Message? = null

        /**
         * Adds checked and readonly after the base keys, so the checkbox JSON holds both the
         * shared fields and the checkbox state.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                    .put("checked", checked)
                    .put("readonly", readonly)
        }
    }

    @Parcelize
    class Context(override val name: String) : FormField() {
        @IgnoredOnParcel
        override var value: String? = null
        @IgnoredOnParcel
        override var label: Message? = null
        @IgnoredOnParcel
        override var placeholder: Message? = null
    }

    /**
     * Builds the shared JSON for every subclass. Null values and null messages drop their keys
     * instead of storing JSON null, so readers must treat an absent key as null.
     */
    override fun toJsonObject(): JSONObject {
        return JSONObject()
                .put("name", name)
                .put("value", value)
                .put("label", label?.toJsonObject())
                .put("placeholder", placeholder?.toJsonObject())
    }

    /**
     * Delegates to toJsonString, so string conversion of any field shows its JSON form rather than
     * a class name.
     */
    override fun toString(): String = toJsonString()
}
