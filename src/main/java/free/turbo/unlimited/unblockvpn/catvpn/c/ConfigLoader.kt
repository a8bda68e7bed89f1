package free.turbo.unlimited.unblockvpn.catvpn.c

import a.b.b.b_2
import a.b.c_2
import a.b.h.a
import free.turbo.unlimited.unblockvpn.catvpn.hosts.OvpnManager
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion

    class ConfigLoader {

        private var subscription: b_2? = null
        private val cfgs: a.b.j.a_2<List<String>> =
            a.b.j.a_2.c()
        val configs: a.b.j.a_2<List<String>>
            get() = cfgs

        fun reload() {
            // The previous subscription is disposed first so two streams never push into configs
            // at once.
            subscription?.a()
            subscription = null
            subscribe()
        }

        fun cancel() {
            subscription?.a()
            subscription = null
        }

        private fun subscribe() {
            // The optimal hosts are sampled once here, ahead of the live hosts subject.
            val optimalServerObs = c_2.a<List<HostServer>>(OvpnManager.getHostsForRegion("optimal"))
            val hostsObs = OvpnManager.hostsSubject

            // Both sources are merged, so every emission rebuilds the whole list of region codes.
            subscription = c_2.a<List<HostServer>>(optimalServerObs, hostsObs)
                .b(a.b.i.a_2.b())
                .a(a.b.i.a_2.b())
                .b(a.b.d.e<List<HostServer>, MutableList<String>> {
                    // country codes in descending order
                    val list = OvpnManager.getCountryCodes().toMutableList()
                    // Descending order, e.g. US, SG, KR before CA.
                    list.sortWith(Comparator { o1, o2 ->
                        o2.compareTo(o1)
                    })
                    list
                }
                )
                .b(a.b.d.e<MutableList<String>, List<String>> {
                    // "optimal" always comes first, ahead of the sorted country codes.
                    it.add(0, ServerRegion.optimalCode)
                    it
                }
                )
                .a({
                        // errors are ignored
                    }) {
                        // configs is a subject, so observers receive each rebuilt list as it is
                        // produced.
                        configs.a_(it)
                    }
        }
    }
