package se.braveto.identityserver.sdk.datasource;

/**
 * Marks the data access providers of a data-source plug-in.
 */
public interface DataAccessProvider
{
}
