/*
 * Lists the ways a VPN operation can fail, and lets each constant build its own Error with a fixed
 * message for RxJava emitters to report.
 */
package vpn.connection

enum class VpnErrorType {
    PERMISSION {
        override fun createError() = Error("Failed to get VPN permission")
    },
    SERVICE_BIND_ERROR {
        override fun createError() = Error("Failed to bind VPN Service")
    },
    CONN_ERROR {
        override fun createError() = Error("Failed to connect")
    },
    STATE_ERROR {
        override fun createError() = Error("State error")
    },
    NO_PROFILE {
        override fun createError() = Error("No profile")
    };

    /**
     * Every call returns a new Error instance, so each failed stream gets its own throwable.
     */
    abstract fun createError() : Error
}
