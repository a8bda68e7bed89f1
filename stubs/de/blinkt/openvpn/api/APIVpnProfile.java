// Stand-in for the OpenVPN for Android remote API (not served): a stored profile and its UUID.
package de.blinkt.openvpn.api;

public class APIVpnProfile {
    public final String mUUID;
    public final String mName;
    public final boolean mUserEditable;

    public APIVpnProfile(String uuid, String name, boolean userEditable) {
        mUUID = uuid;
        mName = name;
        mUserEditable = userEditable;
    }
}
