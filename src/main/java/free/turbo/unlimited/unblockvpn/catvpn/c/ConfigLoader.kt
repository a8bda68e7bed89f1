/*
 * Publishes the list of region codes to show, with the optimal entry first and then
 * HostRepository's country codes in descending order. subscribe merges a one-shot list of optimal
 * hosts with HostRepository.hostsSubject, so a list goes out once at start and again on every
 * hostsSubject emission. The host lists only act as triggers, since each emission causes a fresh
 * read of countryCodes. reload replaces any running pipeline, cancel stops it, and results reach
 * configs on an io thread.
 */
package free.turbo.unlimited.unblockvpn.catvpn.c

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion

    class ConfigLoader {

        /**
         * Holds the running pipeline so that reload and cancel can dispose it; it is null when
         * nothing runs.
         */
        private var subscription: Disposable? = null
        private val cfgs: PublishSubject<List<String>> =
            PublishSubject.create()
        val configs: PublishSubject<List<String>>
            get() = cfgs

        fun reload() {
            subscription?.dispose()
            subscription = null
            subscribe()
        }

        fun cancel() {
            subscription?.dispose()
            subscription = null
        }

        private fun subscribe() {
            // getHostsForRegion runs here on the calling thread, not on io, because just takes an
            // already computed value.
            val optimalServerObs = Observable.just<List<HostServer>>(HostRepository.getHostsForRegion(ServerRegion.optimalCode))
            val hostsObs = HostRepository.hostsSubject

            subscription = Observable.merge<List<HostServer>>(optimalServerObs, hostsObs)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(Function<List<HostServer>, MutableList<String>> {
                    // country codes in descending order
                    val list = HostRepository.countryCodes.toMutableList()
                    list.sortWith(Comparator { o1, o2 ->
                        o2.compareTo(o1)
                    })
                    list
                }
                )
                .map(Function<MutableList<String>, List<String>> {
                    // For example, countryCodes ["DE","CA","US"] sorted to ["US","DE","CA"]
                    // becomes ["optimal","US","DE","CA"].
                    it.add(0, ServerRegion.optimalCode)
                    it
                }
                )
                .subscribeBy({
                        // errors are ignored
                    }) {
                        configs.onNext(it)
                    }
        }
    }
