/*
 * Downloads a comma-separated server list from the address in AppPrefs, turns its rows into
 * HostServer objects, and pushes each resulting list into hostsSubject. The downloaded rows are
 * also written to raw.csv in the app's files directory, which serves as the fallback when the
 * server answers 304 or the download fails. The latest remote and local lists are kept in two
 * fields, and lookups prefer the remote one when it is non-empty. Work runs on the io scheduler,
 * and OkHttp callbacks feed the Rx chain.
 */
package free.turbo.unlimited.unblockvpn.catvpn.hosts

import io.reactivex.subjects.PublishSubject
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import au.com.bytecode.opencsv.CSVReader
import vpn.privacy.proxy.tam.OneApplication
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

object HostRepository {
    /**
     * A PublishSubject delivers only lists emitted after a subscriber joins, and each successful
     * fetch or load pushes one list here.
     */
    val hostsSubject = PublishSubject.create<List<HostServer>>()

    /**
     * Set by the doOnNext steps of the two observables. currentHosts reads remoteHosts first.
     */
    private var localHosts: List<HostServer> = emptyList()
    private var remoteHosts: List<HostServer> = emptyList()

    val countryCodes: Set<String>
        get() {
            // Gives the distinct country codes of whichever list currentHosts picks, or an empty
            // set before any list has loaded.
            val hosts = currentHosts()
            return if (hosts.isEmpty()) emptySet() else hosts.map { it.countryCode }.toSet()
        }

    fun fetchRemoteHosts() {
        // Any error falls back to the cached raw.csv through loadLocalHosts. This includes a
        // failed connection, a non-success status or a parse failure. The empty onNext only keeps
        // the subscription alive, since the real work happens in doOnNext.
        remoteHostsObservable()
            .observeOn(Schedulers.io())
            .doOnNext(Consumer<List<HostServer>> { hostsSubject.onNext(it) })
            .subscribeBy(
                onError = { loadLocalHosts() },
                onNext = { }
            )
    }

    fun loadLocalHosts() {
        // Errors are swallowed, for example when raw.csv has never been written, so hostsSubject
        // simply receives nothing.
        localHostsObservable()
            .observeOn(Schedulers.io())
            .doOnNext(Consumer<List<HostServer>> { hostsSubject.onNext(it) })
            .subscribeBy(
                onError = { },
                onNext = { }
            )
    }

    fun localHostsObservable(): Observable<List<HostServer>> {
        return buildLocalChain()
            .doOnNext(Consumer<List<HostServer>> { localHosts = it })
            .subscribeOn(Schedulers.io())
    }

    fun remoteHostsObservable(): Observable<List<HostServer>> {
        // The enqueued OkHttp callback hands the Response into the chain, and flatMap then
        // branches on the status code. Whatever list comes out becomes remoteHosts, including the
        // cached list that a 304 produces.
        return Observable.create(ObservableOnSubscribe<Response> { emitter ->
            val builder = Request.Builder()
                .url(AppPrefs.hostListUrl)
                .get()

            // Conditional request: an unchanged list is answered with 304
            val lastModified = AppPrefs.lastModified
            if (lastModified.isNotEmpty()) builder.addHeader("If-Modified-Since", lastModified)

            val etag = AppPrefs.eTag
            if (etag.isNotEmpty()) builder.addHeader("If-None-Match", etag)

            try {
                // Because the call is enqueued, the emitter is fed from OkHttp's callback thread.
                // The 30 second limit covers only connecting.
                OkHttpClient().newBuilder().connectTimeout(30000L, TimeUnit.MILLISECONDS).build().newCall(builder.build()).enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        if (e != null) {
                            if (!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                        }
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        if (response != null) {
                            emitter.onNext(response)
                        }
                    }
                })
            } catch (e: IOException) {
                emitter.onError(e)
            }
        })
            .observeOn(Schedulers.io())
            .flatMap<List<HostServer>>(Function<Response, Observable<List<HostServer>>> { response ->
                if (response.code() == 304) {
                    // A 304 carries no body to parse, so the response is closed and raw.csv is
                    // reread. The stored validators are left unchanged.
                    response.close()
                    buildLocalChain()
                } else {
                    // An error page is no host list: the fetch fails, and raw.csv and the validators
                    // stay as they were.
                    if (!response.isSuccessful) {
                        response.close()
                        throw IOException("Host list request failed with status " + response.code())
                    }
                    val lastModified = response.header("Last-Modified")
                    val eTag = response.header("Etag")
                    val body = response.body()
                    if (body != null) {
                        // Validators are stored only when a body is present. A missing header
                        // stores an empty value, so the next request leaves that header out.
                        AppPrefs.lastModified = lastModified ?: ""
                        AppPrefs.eTag = eTag ?: ""
                        parseResponse(body)
                    } else {
                        Observable.just<List<HostServer>>(ArrayList())
                    }
                }
            })
            .doOnNext(Consumer<List<HostServer>> { remoteHosts = it })
            .subscribeOn(Schedulers.io())
    }

    fun getHostsForRegion(region: String): List<HostServer> {
        val hosts = currentHosts()
        if (hosts.isEmpty()) return emptyList()
        // The match ignores case, so region "DE" keeps hosts with "de". When the lowercased region
        // equals ServerRegion.optimalCode, every host passes. The comparator returns second.ping
        // minus first.ping, so hosts are ordered from highest ping to lowest.
        return hosts.filter { it.countryCode.toLowerCase() == region.toLowerCase() || region.toLowerCase() == ServerRegion.optimalCode }
            .sortedWith(Comparator { first, second -> second.ping - first.ping })
    }

    private fun currentHosts(): List<HostServer> {
        // The remote list wins whenever it holds at least one host, even if the local list was
        // loaded later.
        return if (remoteHosts.size > 0) remoteHosts else localHosts
    }

    private fun buildLocalChain(): Observable<List<HostServer>> {
        // Rebuilds hosts from raw.csv as saveRawFile last wrote it. If the file is missing,
        // readRawFile throws and the stream ends with an error.
        return Observable.just<Int>(0)
            .observeOn(Schedulers.io())
            .map(Function<Int, String> { readRawFile() })
            .map(Function<String, BufferedReader> { csv ->
                BufferedReader(InputStreamReader(ByteArrayInputStream(csv.toByteArray(Charsets.UTF_8))))
            })
            .map(Function<BufferedReader, List<Array<String>>> { parseCsvLines(it) })
            .map(Function<List<Array<String>>, List<HostServer>> { tokens ->
                // Rows with too few columns are skipped and one server address is left out
                tokens.filter { it.size > 5 }
                    .map { array ->
                        var server = HostServer()
                        // If the constructor runs past the row's end, a default HostServer takes
                        // the row's place, as it does for a port that is not a number; the filter
                        // below drops it.
                        try {
                            server = HostServer(array)
                        } catch (e: ArrayIndexOutOfBoundsException) {
                        } catch (e: NumberFormatException) {
                        }
                        server
                    }
                    .filter { it.countryCode != null && it.host != "203.0.113.119" }
            })
    }

    private fun parseResponse(body: ResponseBody): Observable<List<HostServer>> {
        // The whole body is read and closed, then its rows are written to raw.csv before hosts are
        // built. The file therefore keeps every row, including rows the filters later drop.
        return Observable.just(body)
            .map(Function<ResponseBody, List<Array<String>>> { res ->
                val reader = BufferedReader(InputStreamReader(res.byteStream()))
                val tokens = parseCsvLines(reader)
                res.close()
                saveRawFile(tokens)
                tokens
            })
            .map(Function<List<Array<String>>, List<HostServer>> { tokens ->
                tokens.filter { it.size > 5 }
                    .map { array ->
                        var server = HostServer()
                        // Rows are handled as in buildLocalChain: a row the constructor rejects
                        // becomes a default HostServer, and the filter below removes it.
                        try {
                            server = HostServer(array)
                        } catch (e: ArrayIndexOutOfBoundsException) {
                        } catch (e: NumberFormatException) {
                        }
                        server
                    }
                    .filter { it.countryCode != null && it.host != "203.0.113.119" }
            })
    }

    private fun parseCsvLines(reader: BufferedReader): List<Array<String>> {
        val results = ArrayList<Array<String>>()
        // Fields are separated by commas and quoted with double quotes, and no leading lines are
        // skipped.
        val csvReader = CSVReader(reader, ',', '"', 0)
        var line = csvReader.readNext()
        try {
            // Reading ends at end of input or at a row with no fields. An exception on a later row
            // stops the loop but keeps the rows read so far: rows A and B followed by a failing
            // row give [A, B].
            while (line != null && line.size > 0) {
                results.add(line)
                line = csvReader.readNext()
            }
        } catch (ignored: Exception) {
        }
        return results
    }

    private fun readRawFile(): String {
        // This throws if raw.csv has never been saved, which ends the local chain with an error.
        return File(OneApplication.getInstance().filesDir, "raw.csv").readText(Charsets.UTF_8)
    }

    private fun saveRawFile(list: List<Array<String>>) {
        val file = File(OneApplication.getInstance().filesDir, "raw.csv")
        val sb = StringBuilder()
        for (array in list) {
            // Each row becomes one line of its fields joined by commas, the layout that
            // parseCsvLines reads back in buildLocalChain.
            sb.append(array.joinToString(",")).append("\n")
        }
        file.writeBytes(sb.toString().toByteArray(Charsets.UTF_8))
    }
}
