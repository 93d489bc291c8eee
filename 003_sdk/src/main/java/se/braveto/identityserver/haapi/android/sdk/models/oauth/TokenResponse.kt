/*
 * Shared type for successful and error token responses, both convertible to JSON.
 */
package se.braveto.identityserver.haapi.android.sdk.models.oauth

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

interface TokenResponse : JsonObjectable
