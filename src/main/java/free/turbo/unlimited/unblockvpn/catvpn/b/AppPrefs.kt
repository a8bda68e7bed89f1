/*
 * Keeps a few string settings in a Tray preference store built from the application instance. Each
 * property reads through getString with its own default and writes through putString under a key
 * that matches the property name.
 */
package free.turbo.unlimited.unblockvpn.catvpn.b

import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import net.grandcentrix.tray.AppPreferences
import vpn.privacy.proxy.tam.OneApplication

    object AppPrefs {

        /**
         * Built on the first access of AppPrefs, using whatever OneApplication.getInstance()
         * returns at that moment.
         */
        private val tray = AppPreferences(OneApplication.getInstance())

        /**
         * lastModified and eTag read as an empty string until something stores them.
         */
        var lastModified: String
            get() = getString("lastModified", "")
            set(newValue) {
                putString("lastModified", newValue)
            }

        var eTag: String
            get() = getString("eTag", "")
            set(newValue) {
                putString("eTag", newValue)
            }

        // Where HostRepository fetches the host list
        var hostListUrl: String
            get() = getString("hostListUrl", "https://storage.example/list/host_lite.csv")
            set(newValue) {
                putString("hostListUrl", newValue)
            }

        /**
         * Defaults to ServerRegion.optimalCode, so a fresh install reads "optimal" rather than a
         * country code.
         */
        var region: String
            get() = getString("region", ServerRegion.optimalCode)
            set(newValue: String) {
                putString("region", newValue)
            }

        // falls back to the default when the stored value is null
        private fun getString(key: String, defaultValue: String): String {
            val value = tray.getString(key, defaultValue)
            return value ?: defaultValue
        }

        private fun putString(key: String, value: String) {
            tray.put(key, value)
        }
    }
