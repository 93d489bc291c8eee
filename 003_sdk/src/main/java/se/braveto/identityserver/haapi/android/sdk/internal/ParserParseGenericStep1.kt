/*
 * Builds a GenericRepresentationStep lazily. The object keeps the step type and its JSON, and only
 * runs the parsers when invoked. Every parser reads the same JSONObject.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.RepresentationType

internal class ParserParseGenericStep1(
    private val type: RepresentationType,
    private val jsonObject: JSONObject
) : () -> GenericRepresentationStep {
    override fun invoke(): GenericRepresentationStep {
        // Only the properties parser also gets the type. Each list call pairs a JSON key with the
        // parser for its elements.
        return GenericRepresentationStep(
            type,
            MetadataParser.parse(jsonObject),
            PropertiesParser.parse(jsonObject, type),
            jsonObject.list("actions", ActionParser::parse),
            jsonObject.list("links", LinkParser::parse),
            jsonObject.list("messages", UserMessageParser::parse)
        )
    }
}
