package free.turbo.unlimited.unblockvpn.catvpn

import android.util.Base64
import de.blinkt.openvpn.api.StandInVpnEngine
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import free.turbo.unlimited.unblockvpn.catvpn.c.ConfigRepository
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.selvarel.util.io.pem.PemHeader
import org.selvarel.util.io.pem.PemObject
import org.selvarel.util.io.pem.PemWriter
import vpn.connection.VpnManager
import java.io.StringWriter
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    /**
     * First row of the sample list split on commas; index 8 is the column that the header used in
     * HostRepositoryTest names ca, and it holds base64 DER.
     */
    private val sampleRow = Harness.sampleCsv.readLines()[0].split(",").toTypedArray()
    private val caDer = java.util.Base64.getDecoder().decode(sampleRow[8])

    @Test
    fun loadConfigsTakesTheFirstUnusedHostOfTheRegionElseOfTheOptimalPool() {
        Harness.serveHosts()
        val repository = ConfigRepository()
        // Blocks for the first emission, with a 10 s timeout so that a stream that never emits
        // fails the test instead of hanging it.
        fun next() = repository.loadConfigs().timeout(10, TimeUnit.SECONDS).blockingFirst()
        AppPrefs.region = "US"
        val first = next()
        assertEquals("us1.vpn.example", first.host)
        repository.markIpUsed(first)
        // With us1 marked used, the next US load skips it and yields us2.
        assertEquals("us2.vpn.example", next().host)
        AppPrefs.region = "FR"
        // FR has no hosts in the sample list, so the pick comes from the optimal pool, where us1
        // is still marked used and us2 comes first.
        assertEquals("us2.vpn.example", next().host)
        AppPrefs.region = "JP"
        val jp = next()
        repository.markIpUsed(jp)
        // With JP's only host marked used, the stream ends in a NullPointerException, not with a
        // host from the optimal pool.
        repository.loadConfigs().test().awaitDone(10, TimeUnit.SECONDS).assertError(NullPointerException::class.java)
    }

    @Test
    fun connectProfileDropsTheFirstNoProcessAndFailsOnALaterOne() {
        // A fresh engine starts in NOPROCESS and reports it as the callback registers;
        // connectProfile must not emit that first status.
        VpnManager.setService(StandInVpnEngine())
        val uuid = VpnManager.addProfile("us-1", "client\nremote us1.vpn.example 1194\n")!!.mUUID
        VpnManager.connectProfile(uuid).test().awaitDone(5, TimeUnit.SECONDS)
                .assertValues("CONNECTING", "CONNECTED").assertComplete()

        // An unknown UUID has no stored config, so after the registration's NOPROCESS the engine
        // reports NOPROCESS again; that later one is emitted and ends the stream with "Failed to
        // connect".
        VpnManager.setService(StandInVpnEngine())
        VpnManager.connectProfile("unknown").test().awaitDone(5, TimeUnit.SECONDS)
                .assertValues("NOPROCESS").assertErrorMessage("Failed to connect")
    }

    @Test
    fun configDataIsTheRowsProfileWithItsCaBlock() {
        // configData is the profile text in base64, decoded here with Android's decoder under
        // Robolectric.
        val profile = String(Base64.decode(HostServer(sampleRow).configData, Base64.DEFAULT))
        val lines = profile.lines()
        assertTrue(lines.containsAll(listOf("remote us1.vpn.example 1194", "proto udp", "cipher AES-256-GCM", "<ca>", "</ca>")))
        assertTrue(profile.contains("<auth-user-pass>\nvpn\nvpn\n</auth-user-pass>"))
        // The CA block must match PemWriter's output byte for byte, including line breaks and the
        // trailing newline before </ca>.
        assertTrue(profile.contains("<ca>\n" + pem(PemObject("CERTIFICATE", caDer)) + "</ca>"))
        // The sample row yields no client certificate, proxy or route directives.
        assertFalse(lines.any { it.startsWith("<cert>") || it.startsWith("http-proxy") || it.startsWith("route") })
    }

    /**
     * use closes the writer, which flushes it, before the buffer is read.
     */
    private fun pem(obj: PemObject) = StringWriter().also { out -> PemWriter(out).use { it.writeObject(obj) } }.toString()

    @Test
    fun pemWriterWritesBoundariesHeadersAndBase64In64CharacterLines() {
        // 64-character lines joined by "\n"; the MIME encoder adds no separator after the last
        // line, hence the explicit "\n" after the body below.
        val body = java.util.Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(caDer)
        assertEquals("-----BEGIN CERTIFICATE-----\n$body\n-----END CERTIFICATE-----\n", pem(PemObject("CERTIFICATE", caDer)))
        // Lengths 1, 2 and 3 cover two, one and no padding characters: "Zg==", "Zm8=", "Zm9v".
        for (content in listOf("f", "fo", "foo")) {
            val withHeader = PemObject("X", listOf(PemHeader("Proc-Type", "4,CRYPT")), content.toByteArray())
            val encoded = java.util.Base64.getEncoder().encodeToString(content.toByteArray())
            // Headers follow the BEGIN line directly, and a blank line separates them from the
            // base64 body.
            assertEquals("-----BEGIN X-----\nProc-Type: 4,CRYPT\n\n$encoded\n-----END X-----\n", pem(withHeader))
        }
    }
}
