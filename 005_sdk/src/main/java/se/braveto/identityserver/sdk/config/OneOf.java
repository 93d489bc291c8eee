/*
 * Adds no members; it only extends Configuration under its own type name.
 */
package se.braveto.identityserver.sdk.config;

public interface OneOf extends Configuration
{
}
