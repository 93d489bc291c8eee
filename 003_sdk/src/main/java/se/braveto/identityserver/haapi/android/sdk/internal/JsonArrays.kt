package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONArray

/**
 * The same array as [List.toJsonArray], for callers that pass the list.
 */
fun toJsonArray(list: List<JsonObjectable>): JSONArray = list.toJsonArray()
