/*
 * Picks one host each time the remote host list emits. It uses the hosts of the region in
 * AppPrefs, or of the optimal region when that region has none, and skips any host already passed
 * to markIpUsed. usedHosts lives as long as this instance, so marks carry across loadConfigs
 * calls.
 */
package free.turbo.unlimited.unblockvpn.catvpn.c

import io.reactivex.Observable
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs

    class ConfigRepository {

        private val usedHosts = mutableSetOf<String>()

        fun loadConfigs(): Observable<HostServer> =
            HostRepository
                .remoteHostsObservable()
                .map {
                    val region = AppPrefs.region
                    var hosts = HostRepository.getHostsForRegion(region)
                    if (hosts.isEmpty()) {
                        hosts = HostRepository.getHostsForRegion(ServerRegion.optimalCode)
                    }
                    // When every host is marked used the result is null, and RxJava 2's map turns
                    // that into an error on the stream.
                    hosts.firstUnusedBy(this)
                }

        fun markIpUsed(hostServer: HostServer) {
            usedHosts.add(hostServer.host)
        }

        /**
         * Matches by host string, so entries sharing a host count as one.
         */
        private fun List<HostServer>.firstUnusedBy(configRepository: ConfigRepository) = filter {
            !configRepository.usedHosts.contains(it.host)
        }.let {
            if (it.isEmpty()) null
            else it[0]
        }
    }
