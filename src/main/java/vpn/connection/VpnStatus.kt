/*
 * Holds one status report from the VPN service as four strings; only state can be read from
 * outside, and it can be changed only inside the class.
 */
package vpn.connection

class VpnStatus(uuid: String, state: String, message: String, level: String) {
    private var uuid: String = uuid
    var state: String = state
        private set
    private var message: String = message
    private var level: String = level
}
