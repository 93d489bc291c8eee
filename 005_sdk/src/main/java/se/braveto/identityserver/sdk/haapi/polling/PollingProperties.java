/*
 * Properties that add a setter for the recipient of communication.
 */
package se.braveto.identityserver.sdk.haapi.polling;

import se.braveto.identityserver.sdk.haapi.Properties;

public interface PollingProperties extends Properties
{
    void setRecipientOfCommunication(String value);
}
