package se.braveto.identityserver.sdk.haapi;

/**
 * Declares no members; only combines the two inherited interfaces under one type.
 */
public interface LaunchActionConfigurator extends ContinuationActions, Properties {
  // All methods inherited
}
