// Stand-in for the OpenVPN for Android remote API (not served): the calls VpnManager makes on the engine's
// binder. Stub.asInterface hands back a binder of this process, as the stand-in engine is.
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOpenVPNAPIService extends IInterface {
    /**
     * Declares no RemoteException, unlike AIDL-generated interfaces.
     */
    APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config);

    void startProfile(String profileUUID);

    void disconnect();

    void registerStatusCallback(IOpenVPNStatusCallback callback);

    void unregisterStatusCallback(IOpenVPNStatusCallback callback);

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        private static final String DESCRIPTOR = IOpenVPNAPIService.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder == null ? null : (IOpenVPNAPIService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
