/*
 * Collects identifying details about the app and device and signs them into a JWT that is tied to
 * a given DPoP proof. The Context constructor builds a fresh instance. It reads a device id from
 * private shared preferences, or creates one there, and takes the rest from the package name and
 * the Build fields. The Parcel constructor and writeToParcel carry the same five strings across a
 * Parcel, in one fixed order. generateRiskAssessmentJWT only reads these fields, so an instance
 * never changes after it is built.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import org.jose4j.json.internal.json_simple.JSONObject
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import se.braveto.identityserver.haapi.android.driver.HaapiLogger

class RiskAssessmentManager : Parcelable
{
    internal val deviceId: String
    internal val applicationId: String
    internal val deviceOS: String
    internal val deviceModel: String
    internal val driverVersion: String

    // Reads the fields in exactly the order writeToParcel writes them, so the two must change
    // together. A missing device id becomes a new random UUID, and any other missing value becomes
    // an empty string.
    constructor(parcel: Parcel)
    {
        deviceId = parcel.readString() ?: UUID.randomUUID().toString()
        applicationId = parcel.readString() ?: ""
        deviceOS = parcel.readString() ?: ""
        deviceModel = parcel.readString() ?: ""
        driverVersion = parcel.readString() ?: ""
    }

    // Reuses the stored device id so it stays stable across instances and app restarts. Only the
    // first run generates one and saves it with apply, which writes in the background. If the
    // preferences object were null, the new id would not be saved and would differ next time.
    constructor(context: Context)
    {
        val sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        val retrievedDeviceId = sharedPrefs?.getString(PREFS_DEVICE_ID_KEY, null)
        if (retrievedDeviceId != null)
        {
            deviceId = retrievedDeviceId
        }
        else
        {
            deviceId = UUID.randomUUID().toString()
            sharedPrefs?.edit()?.putString(PREFS_DEVICE_ID_KEY, deviceId)?.apply()
        }

        applicationId = context.packageName
        deviceOS = "ANDROID ${Build.VERSION.RELEASE}"
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        driverVersion = "se.braveto.identityserver.haapi.android.driver:5.3.0"
    }

    // Puts the five device fields under the "app" claim, and the hash that
    // base64UrlEncodedsOfSha256Hash derives from dpopProof under "dph". This binds the token to
    // that one proof. The token is signed with the private key and algorithm of dpopHelper and
    // returned as the compact header.payload.signature string.
    fun generateRiskAssessmentJWT(dpopProof: String, dpopHelper: DpopHelper): String
    {
        HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW,
            "Generating Dpop proof of possession for Risk Assessment")

        val deviceInfo = JSONObject()
        deviceInfo[APPLICATION_ID_JSON_KEY] = applicationId
        deviceInfo[DEVICE_OS_JSON_KEY] = deviceOS
        deviceInfo[DEVICE_MODEL_JSON_KEY] = deviceModel
        deviceInfo[DEVICE_ID_JSON_KEY] = deviceId
        deviceInfo[DRIVER_VERSION_JSON_KEY] = driverVersion

        val dpopHash = dpopProof.base64UrlEncodedsOfSha256Hash()

        val jws = JsonWebSignature()
        val claims = JwtClaims()
        claims.setClaim(CLAIM_DPOP_HASH, dpopHash)
        claims.setClaim(CLAIM_APP, deviceInfo)

        jws.payload = claims.toJson()
        jws.setHeader("typ", TYPE_APP_INFO)

        jws.algorithmHeaderValue = dpopHelper.jwsAlgorithm
        jws.key = dpopHelper.keyPair.private

        return jws.compactSerialization
    }

    // Write order must match the reading order in the Parcel constructor.
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeString(deviceId)
        parcel.writeString(applicationId)
        parcel.writeString(deviceOS)
        parcel.writeString(deviceModel)
        parcel.writeString(driverVersion)
    }

    // Zero means the parcel holds no file descriptors.
    override fun describeContents(): Int
    {
        return 0
    }

    // Naming the companion CREATOR exposes the static CREATOR field that Android needs to rebuild
    // instances from a Parcel.
    companion object CREATOR : Parcelable.Creator<RiskAssessmentManager>
    {
        const val SHARED_PREFERENCES_NAME = "se.braveto.identityserver.haapi:RiskAssessmentManagerInfo"

        const val PREFS_DEVICE_ID_KEY = "se:braveto:risk-assess:deviceId"

        const val APPLICATION_ID_JSON_KEY = "appId"
        const val DEVICE_ID_JSON_KEY = "deviceIdentifier"
        const val DEVICE_OS_JSON_KEY = "deviceOs"
        const val DEVICE_MODEL_JSON_KEY = "deviceModelName"
        const val DRIVER_VERSION_JSON_KEY = "driverVersion"
        const val TYPE_APP_INFO = "haapi+client+info+jwt"
        const val CLAIM_APP = "app"
        const val CLAIM_DPOP_HASH = "dph"

        override fun createFromParcel(parcel: Parcel): RiskAssessmentManager
        {
            return RiskAssessmentManager(parcel)
        }

        /**
         * The array comes back filled with nulls, and the caller fills it in.
         */
        override fun newArray(size: Int): Array<RiskAssessmentManager?>
        {
            return arrayOfNulls(size)
        }
    }
}
