/*
 * Provides fixed sample data for previewing templates: a map of four authenticators keyed by their
 * first constructor argument, and a list of three devices, each held in a DebugDevice. Each call
 * builds new collections, so callers can change them without affecting later calls.
 */
package se.braveto.templates.preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.braveto.identityserver.authn.controllers.viewmodels.AuthenticatorListItem;

public class DebugTemplateData
{
    public static Map<String, AuthenticatorListItem> getAuthenticatorListing()
    {
        // A HashMap does not keep insertion order, so anything iterating it may see the
        // authenticators in a different order than listed here.
        Map<String, AuthenticatorListItem> loginList = new HashMap<>();
        loginList.put("html1", new AuthenticatorListItem("html1", "urn:se:braveto:authentication:html-form:html1","Username/Password","/html1","html-form"));
        loginList.put("sms1", new AuthenticatorListItem("sms1","urn:se:braveto:authentication:sms:sms1","SMS","/sms1","sms"));
        loginList.put("bankid1", new AuthenticatorListItem("bankid1","urn:se:braveto:authentication:bankid:bankid1","BankID","/bankid1","bankid"));
        loginList.put("facebook1", new AuthenticatorListItem("facebook1","urn:se:braveto:authentication:facebook:facebook1","Facebook","/facebook1","facebook"));

        return loginList;
    }

    public static List<DebugDevice> getDevices()
    {
        // An ArrayList keeps these three devices in the order they are added.
        List<DebugDevice> devices = new ArrayList<>();
        devices.add(new DebugDevice("123-123-123", "+4612345678", "My Phone", "phone"));
        devices.add(new DebugDevice("234-234-234", "+4623456789", "My iPad", "tablet"));
        devices.add(new DebugDevice("345-345-345", "+4634567891", "My Feature Phone", "other"));

        return devices;
    }

    /**
     * Immutable holder: all four fields are set in the constructor and only read through getters.
     */
    public static class DebugDevice
    {
        private final String _deviceId;
        private final String _number;
        private final String _alias;
        private final String _formFactor;

        public DebugDevice(String deviceId, String number, String alias, String formFactor)
        {
            this._deviceId = deviceId;
            this._number = number;
            this._alias = alias;
            this._formFactor = formFactor;
        }

        public String getDeviceId()
        {
            return _deviceId;
        }

        public String getNumber()
        {
            return _number;
        }

        public String getAlias()
        {
            return _alias;
        }

        public String getFormFactor()
        {
            return _formFactor;
        }
    }
}
