package free.turbo.unlimited.unblockvpn.catvpn.c

import a.b.c_2
import free.turbo.unlimited.unblockvpn.catvpn.hosts.OvpnManager
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs

    class ConfigRepository {

        /**
         * Holds IPs across calls for the life of this repository, so each load skips hosts already
         * tried.
         */
        private val usedHosts = mutableSetOf<String>()

        fun loadConfigs(): c_2<HostServer> =
            OvpnManager
                .remoteHostsObservable()
                .b {
                    // The region is read when the hosts emit, not when loadConfigs is called, so a
                    // later region change still applies.
                    val region = AppPrefs.region
                    var hosts = OvpnManager.getHostsForRegion(region)
                    // A region with no hosts falls back to the optimal pool.
                    if (hosts.isEmpty()) {
                        hosts = OvpnManager.getHostsForRegion(ServerRegion.optimalCode)
                    }
                    // Yields null once every host in the chosen pool has been marked used.
                    hosts.firstUnusedBy(this)
                }

        fun markIpUsed(confg: HostServer) {
            usedHosts.add(confg.mIP)
        }

        /**
         * Returns the first host in list order whose IP is unused, or null if none remain.
         */
        private fun List<HostServer>.firstUnusedBy(configRepository: ConfigRepository) = filter {
            !configRepository.usedHosts.contains(it.mIP)
        }.let {
            if (it.isEmpty()) null
            else it[0]
        }
    }
