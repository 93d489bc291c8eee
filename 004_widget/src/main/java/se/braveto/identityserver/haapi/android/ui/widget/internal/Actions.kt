/*
 * Two extension functions turn server-provided WebAuthn public-key models into Google Play
 * services FIDO2 option objects, one for registering a credential and one for authenticating with
 * it. Registration starts a builder with the challenge, then sets the relying party, user,
 * filtered algorithm list, attestation preference and authenticator selection before building.
 * Authentication sets the challenge and relying party ID, plus an allow list taken from a single
 * credential group. Fields the FIDO2 builders are not given, such as excluded credentials and
 * userVerification, are only logged at debug level.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal

import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

/**
 * Build [PublicKeyCredentialCreationOptions] from [ClientOperationActionModel.WebAuthnRegistration.PublicKey] to start registration in the passkeys service.
 *
 * @return [PublicKeyCredentialCreationOptions].
 */
@Throws(Exception::class)
fun ClientOperationActionModel.WebAuthnRegistration.PublicKey.buildPublicKeyCredentialCreationOptions(): PublicKeyCredentialCreationOptions {
    val unsupportedAlgorithms = listOf(-8)

    // The try covers only creating the builder and setting the challenge; exceptions thrown later
    // inside apply are not caught here and escape the function without this log entry.
    val options = try {
        PublicKeyCredentialCreationOptions.Builder()
            .setChallenge(challenge)
    } catch (exception: Exception) {
        HaapiLogger.error(
            PublicKeyCredentialCreationOptions.Builder::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_DATA,
            "${this.toJsonString()} does not contain necessary info to build PublicKeyCredentialCreationOptions",
            exception
        )
        // Rethrowing the same exception after logging lets the caller see the failure, while the
        // log entry records the model JSON that could not be used.
        throw exception
    }.apply {
        // The third constructor argument is passed as null, so only the ID and name come from the
        // model.
        val rp = PublicKeyCredentialRpEntity(relyingPartyId, relyingPartyName, null)
        setRp(rp)

        val user = PublicKeyCredentialUserEntity(userId, userName, "", userDisplayName)
        setUser(user)

        // Each entry maps to parameters or null, and mapNotNull drops the nulls, so the list can
        // end up empty if every entry is skipped or fails. Example: algorithms [-7, -8, -257]
        // yield two parameters, for -7 and -257.
        val publicKeyCredentialParameters = credentialParameters.mapNotNull {
            try {
                if (!unsupportedAlgorithms.contains(it.alg)) {
                    PublicKeyCredentialParameters(it.type, it.alg)
                } else {
                    HaapiLogger.debug(
                        PublicKeyCredentialCreationOptions.Builder::class.java,
                        UIWidgetFollowUpTag.HAAPI_UI_DATA,
                        "Unsupported COSE algorithm with value ${it.alg} is skipped",
                    )
                    null
                }
            } catch (exception: Exception) {
                // A failure here drops only this entry and is logged; the remaining algorithms are
                // still converted.
                HaapiLogger.error(
                    PublicKeyCredentialCreationOptions.Builder::class.java,
                    UIWidgetFollowUpTag.HAAPI_UI_DATA,
                    "Exception was triggered for COSE algorithm with value ${it.alg}",
                    exception
                )
                null
            }
        }
        setParameters(publicKeyCredentialParameters)

        // Exclude credentials is not supported yet.
        if (excludedCredentials.isNotEmpty()) {
            HaapiLogger.debug(
                PublicKeyCredentialCreationOptions.Builder::class.java,
                UIWidgetFollowUpTag.HAAPI_UI_DATA,
                "ExcludeCredentials is not handled."
            )
        }

        // Any exception from fromString here is not caught, so an unrecognized attestation value
        // fails the whole build.
        setAttestationConveyancePreference(AttestationConveyancePreference.fromString(attestation))

        setAuthenticatorSelection(
            AuthenticatorSelectionCriteria.Builder()
                .setAttachment(Attachment.fromString(authenticatorSelection.authenticatorAttachment))
                .setRequireResidentKey(authenticatorSelection.requireResidentKey)
                .apply {
                    // residentKey is optional: null leaves the requirement unset, and an
                    // unrecognized value is logged and skipped, so the builder continues without
                    // it.
                    authenticatorSelection.residentKey?.let {
                        try {
                            setResidentKeyRequirement(ResidentKeyRequirement.fromString(it))
                        } catch (exception: Exception) {
                            HaapiLogger.error(
                                PublicKeyCredentialCreationOptions.Builder::class.java,
                                UIWidgetFollowUpTag.HAAPI_UI_DATA,
                                "Invalid `residentKey` value: $it",
                                exception
                            )
                        }
                    }
                }
                .apply {
                    // UserVerification is not supported by Google Play services Fido2 api.
                    // The userVerification property is not applied.
                    if (authenticatorSelection.userVerification.isNotBlank()) {
                        HaapiLogger.debug(
                            PublicKeyCredentialCreationOptions.Builder::class.java,
                            UIWidgetFollowUpTag.HAAPI_UI_DATA,
                            "UserVerification - ${authenticatorSelection.userVerification} is not handled. Not supported in Google Play services FIDO2 API."
                        )
                    }
                }
                .build()
        )

    }

    // Building happens only after the apply block has configured every field on the builder.
    return options.build()
}

/**
 * Build [PublicKeyCredentialRequestOptions] from [ClientOperationActionModel.WebAuthnAuthentication.PublicKey] to start authentication in the passkeys service.
 *
 * @return [PublicKeyCredentialRequestOptions].
 */
@Throws(Exception::class)
fun ClientOperationActionModel.WebAuthnAuthentication.PublicKey.buildPublicKeyCredentialRequestOptions(): PublicKeyCredentialRequestOptions {
    // The builder is configured with the challenge, relying party ID and allow list before being
    // built.
    return PublicKeyCredentialRequestOptions.Builder()
        .setChallenge(challenge)
        .setRpId(relyingPartyId)
        .apply {
            // Only one group of credentials is used: platform credentials first,
            // then cross-platform credentials, otherwise the allowed credentials.
            val credentialsToUse = when {
                // The groups take precedence in this order. Example: platform list empty and
                // cross-platform list with two entries gives an allow list of those two, and
                // allowCredentials is ignored.
                platformCredentials.isNotEmpty() -> platformCredentials
                crossPlatformCredentials.isNotEmpty() -> crossPlatformCredentials
                else -> allowCredentials
            }

            val allowedCredentials = credentialsToUse.map {
                // Transports are passed as null, so only the type and raw ID bytes identify each
                // credential.
                PublicKeyCredentialDescriptor(it.type, it.idByteArray, null)
            }
            // When all three groups are empty, the allow list is set to an empty list.
            setAllowList(allowedCredentials)
        }
        .apply {
            // UserVerification is not supported by Google Play services Fido2 api.
            // HAAPI Android SDK does not use userVerification property.
            if (userVerification.isNotBlank()) {
                // The userVerification value is only logged; it is never passed to the request
                // builder.
                HaapiLogger.debug(
                    PublicKeyCredentialRequestOptions.Builder::class.java,
                    UIWidgetFollowUpTag.HAAPI_UI_DATA,
                    "UserVerification - $userVerification is not handled. Not supported in Google Play services FIDO2 API."
                )
            }
        }
        .build()
}
