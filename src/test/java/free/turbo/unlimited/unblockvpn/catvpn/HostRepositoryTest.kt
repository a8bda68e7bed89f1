/*
 * Checks how HostRepository fetches the host list and falls back to the copy it keeps in raw.csv:
 * after a fresh 200 it stores the body and the validators, and after a 304, a failed connection or
 * an error status the list is rebuilt from raw.csv. It also checks which rows survive parsing and
 * how regions are matched.
 */
package free.turbo.unlimited.unblockvpn.catvpn

import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostRepositoryTest {
    /**
     * A getter, so the path is worked out anew each time from the app's files directory.
     */
    private val rawCsv get() = File(RuntimeEnvironment.getApplication().filesDir, "raw.csv")

    @Test
    fun fetchSavesListAndValidatorsThenA304RebuildsFromRawCsv() {
        val server = Harness.serveHosts()
        // serveHosts cleared the validators, so this fetch got a full response and stored both of
        // them.
        assertTrue(AppPrefs.eTag.isNotEmpty() && AppPrefs.lastModified.isNotEmpty())
        assertEquals(Harness.sampleCsv.readLines(), rawCsv.readLines())
        // Only a 304, which needs the validators, makes the list come from raw.csv again
        rawCsv.writeText(Harness.sampleCsv.readLines().take(2).joinToString("\n"))
        val hosts = Harness.nextHosts { HostRepository.fetchRemoteHosts() }
        // Only the two remaining rows come back, so the server answered the stored validators with
        // a 304.
        assertEquals(listOf("us1.vpn.example", "us2.vpn.example"), hosts.map { it.host })
        server.stop()
    }

    @Test
    fun failedFetchFallsBackToRawCsv() {
        // Seeds raw.csv before the first fetch.
        Harness.sampleCsv.copyTo(rawCsv, overwrite = true)
        val server = Harness.serveHosts()
        // With the server stopped, the next fetch cannot connect.
        server.stop()
        val hosts = Harness.nextHosts { HostRepository.fetchRemoteHosts() }
        // The names come from raw.csv, in file order.
        assertEquals(listOf("us-1", "us-2", "jp-1", "de-1", "sg-1"), hosts.map { it.name })
    }

    @Test
    fun anErrorStatusKeepsRawCsvAndValidatorsAndTheListComesFromRawCsv() {
        val server = Harness.serveHosts()
        val eTag = AppPrefs.eTag
        // Points the URL at a file the server does not have, so the server answers with an error
        // status.
        AppPrefs.hostListUrl = server.url().replace("host_lite", "missing")
        val hosts = Harness.nextHosts { HostRepository.fetchRemoteHosts() }
        assertEquals(5, hosts.size)
        assertEquals(Harness.sampleCsv.readLines(), rawCsv.readLines())
        // The error status leaves the stored ETag unchanged.
        assertEquals(eTag, AppPrefs.eTag)
        server.stop()
    }

    @Test
    fun aHeaderRowAndAShortRowAreDroppedAndTheOtherRowsKept() {
        val csv = File.createTempFile("hosts", ".csv")
        // The header row has 15 columns, the same layout as the data rows.
        val header = "name,host,port,protocol,username,password,cipher,cert,ca,dns,route,proxy,country,flag,remark"
        // The last row has only seven fields, so it stops before the ca column.
        csv.writeText(header + "\n" + Harness.sampleCsv.readText() + "xx-1,xx1.vpn.example,1194,udp,vpn,vpn,AES\n")
        Harness.serveHosts(csv).stop()
        assertEquals(setOf("US", "JP", "DE", "SG"), HostRepository.countryCodes)
        // Only the five sample rows are kept.
        assertEquals(5, HostRepository.getHostsForRegion("optimal").size)
        csv.delete()
    }

    @Test
    fun regionsMatchCountryCodesWhateverTheCaseAndOptimalTakesAll() {
        Harness.serveHosts().stop()
        assertEquals(setOf("US", "JP", "DE", "SG"), HostRepository.countryCodes)
        // A lowercase region matches the US hosts.
        assertEquals(listOf("us1.vpn.example", "us2.vpn.example"), HostRepository.getHostsForRegion("us").map { it.host })
        assertEquals(emptyList<Any>(), HostRepository.getHostsForRegion("FR"))
        val all = HostRepository.getHostsForRegion("optimal")
        assertEquals(5, all.size)
        // Gives the hosts pings of 0, 10, 20, 30 and 40 in their current order; the next call
        // returns them in reverse, highest ping value first.
        all.forEachIndexed { i, host -> host.ping = i * 10 }
        assertEquals(all.reversed().map { it.host }, HostRepository.getHostsForRegion("optimal").map { it.host })
    }
}
