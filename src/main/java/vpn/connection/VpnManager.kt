/*
 * Drives an OpenVPN API service through RxJava streams. bind must emit first, because it stores
 * the AIDL service and its ServiceConnection in companion-level state that every later call reads.
 * addProfile and stopVpn act on that stored service directly. connectProfile and observeStatus
 * register status callbacks that turn the service's status strings into stream events. prepareVpn
 * gets the system VPN consent independently of the binding.
 */
package vpn.connection

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log

import de.blinkt.openvpn.api.APIVpnProfile
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback

class VpnManager {

    companion object {

        /**
         * Shared by the whole process; it stays null until onServiceConnected runs, and until then
         * the calls that need it do nothing, return null or emit an error.
         */
        private var service: IOpenVPNAPIService? = null
        private var connection: ServiceConnection? = null

        fun getService() = this.service

        fun setService(service: IOpenVPNAPIService?) {
            this.service = service
        }

        fun setConnection(connection: ServiceConnection?) {
            this.connection = connection
        }

        fun getConnection() = this.connection;

        fun bind(context: Context): Observable<IOpenVPNAPIService> {
            return Observable.create(ServiceBinder(context))
        }

        /**
         * A new ServiceConnection is created and stored for each subscription, replacing the one
         * unbindService would use.
         */
        private class ServiceBinder(private val context: Context) : ObservableOnSubscribe<IOpenVPNAPIService> {
            override fun subscribe(emitter: ObservableEmitter<IOpenVPNAPIService>) {
                // The intent's action is the AIDL interface name, and setPackage limits the bind
                // to a service inside this app's own package.
                val icsopenvpnService = Intent(IOpenVPNAPIService::class.java.name)
                icsopenvpnService.setPackage(context.packageName)

                setConnection(object : ServiceConnection {
                    override fun onServiceDisconnected(name: ComponentName?) {
                        if (!emitter.isDisposed) {
                            emitter.onError(VpnErrorType.SERVICE_BIND_ERROR.createError())
                        }
                    }

                    // The stream emits the service but never completes; a later disconnect turns
                    // into an error while someone is still subscribed.
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        setService(IOpenVPNAPIService.Stub.asInterface(service))
                        getService()?.let {
                            emitter.onNext(it)
                        } ?: run {
                            emitter.onError(VpnErrorType.SERVICE_BIND_ERROR.createError())
                        }
                    }
                })

                getConnection()?.let {
                    context.bindService(icsopenvpnService, it, Context.BIND_AUTO_CREATE)
                } ?: run {
                    emitter.onError(VpnErrorType.SERVICE_BIND_ERROR.createError())
                }
            }

        }

        /**
         * unbindService throws when the connection is not bound, for example if bind was never
         * subscribed, and that case is swallowed here.
         */
        fun unbindService(context: Context) {
            getConnection()?.let {
                try {
                    context.unbindService(it)
                } catch (e: Exception) {
                    // Ignore
                }
            }

        }

        /**
         * The caller receives a result callback and the consent intent; it is expected to show the
         * intent and then invoke the callback with whether the user granted it.
         */
        fun prepareVpn(
            context: Context,
            getPermission: ((Boolean) -> Int, Intent) -> Int
        ): Observable<Boolean> {
            return Observable.create(
                PrepareOnSubscribe(context, getPermission)
            )
        }

        fun connectProfile(profileUUID: String): Observable<String> {
            return Observable.create(
                ConnectOnSubscribe(profileUUID)
            )
        }

        /**
         * Returns null when no service is bound yet.
         */
        fun addProfile(name: String, profile: String): APIVpnProfile? {
            getService()?.let {
                return it.addNewVPNProfile(name, false, profile);
            }
            return null
        }

        fun observeStatus(): Observable<VpnStatus> {
            return Observable.create(StateOnSubscribe)
        }

        fun stopVpn() {
            getService()?.let {
                it.disconnect()
            }
        }

        /**
         * The registered callback is never unregistered inside this code, so the stream keeps
         * emitting and never completes.
         */
        private object StateOnSubscribe : ObservableOnSubscribe<VpnStatus> {
            override fun subscribe(emitter: ObservableEmitter<VpnStatus>) {
                val stateCallback = StateCallback(emitter)

                getService()?.let {
                    it.registerStatusCallback(stateCallback)
                } ?: run {
                    emitter.onError(VpnErrorType.STATE_ERROR.createError())
                }
            }

        }

        /**
         * Null fields become empty strings, so VpnStatus always holds non-null values.
         */
        private class StateCallback
            (private val emitter: ObservableEmitter<VpnStatus>) :
            IOpenVPNStatusCallback.Stub() {

            override fun newStatus(uuid: String?, state: String?, message: String?, level: String?) {
                Log.i("TAG", "new status $uuid, $state, $message, $level")

                val status =
                    VpnStatus(
                        uuid ?: "",
                        state ?: "",
                        message ?: "",
                        level ?: ""
                    )
                emitter.onNext(status)
            }

        }

        /**
         * If there is no service, the error is emitted and startProfile is skipped by the safe
         * call on the same null service.
         */
        private class ConnectOnSubscribe(private val profileUUID: String) : ObservableOnSubscribe<String> {
            override fun subscribe(emitter: ObservableEmitter<String>) {
                val cbStateListener = ConnectCallback(emitter)

                getService()?.let {
                    it.registerStatusCallback(cbStateListener)
                } ?: run {
                    emitter.onError(VpnErrorType.CONN_ERROR.createError())
                }

                getService()?.startProfile(profileUUID)

            }

        }

        /**
         * Emits every state string until a terminal one arrives, then unregisters itself so no
         * more events reach the finished emitter.
         */
        private class ConnectCallback(private val emitter: ObservableEmitter<String>) :
            IOpenVPNStatusCallback.Stub() {
            private var sawNoProcess = false
            override fun newStatus(uuid: String?, state: String?, message: String?, level: String?) {

                Log.i("TAG", "new status $uuid, $state, $message, $level")

                // Only the first NOPROCESS is skipped; a second one counts as a failure. For
                // example, NOPROCESS, CONNECTING, NOPROCESS emits CONNECTING and NOPROCESS, then
                // errors.
                if (!sawNoProcess && state == "NOPROCESS") {
                    sawNoProcess = true
                    // Ignore on first try
                    return
                }

                // The terminal state is emitted before completion or error, so subscribers see
                // CONNECTED as the last value before onComplete.
                emitter.onNext(state ?: "")
                // Check posible statuses
                if (state == "CONNECTED") {

                    // Disconnect the callback - we are done!
                    getService()?.let {
                        it.unregisterStatusCallback(this)
                    }

                    emitter.onComplete()
                } else if (state == "NOPROCESS" || state == "AUTH_FAILED") {
                    // Disconnect the callback - we are done!
                    getService()?.let {
                        it.unregisterStatusCallback(this)
                    }

                    if (!emitter.isDisposed) {
                        emitter.onError(VpnErrorType.CONN_ERROR.createError())
                    }
                }

            }

        }

        private class PrepareOnSubscribe(
            private val context: Context,
            private val getPermission: ((Boolean) -> Int, Intent) -> Int
        ) :
            ObservableOnSubscribe<Boolean> {
            override fun subscribe(emitter: ObservableEmitter<Boolean>) {
                // prepare returns null once the user has already consented, and in that case true
                // is emitted at once without asking the caller.
                val intent: Intent? = VpnService.prepare(context)

                if (intent != null) {
                    getPermission({ result ->
                        Log.i("TAG", "result is $result")
                        if (!result) {
                            if (!emitter.isDisposed) {
                                emitter.onError(VpnErrorType.PERMISSION.createError())
                            }

                        } else {
                            if (!emitter.isDisposed) {
                                emitter.onNext(true)
                            }
                        }
                        // result function has to return something...
                        0
                    }, intent)
                } else {
                    emitter.onNext(true)
                }

            }

        }

    }

}
