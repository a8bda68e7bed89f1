/*
 * Holds one server row and turns it into a Base64-encoded OpenVPN client profile. The array
 * constructor fills the fields from fifteen positional strings. getConfigData builds the profile
 * text, using line to skip blank values and pem to wrap the certificate fields as PEM blocks.
 * Neither constructor sets ping.
 */
package free.turbo.unlimited.unblockvpn.catvpn.hosts.model;

import android.util.Base64;

import org.selvarel.util.io.pem.PemObject;
import org.selvarel.util.io.pem.PemWriter;

import java.io.IOException;
import java.io.StringWriter;

public class HostServer {
    public String name;
    public String host;
    public int port;
    public String protocol;
    public String username;
    public String password;
    public String cipher;
    public String certificate;
    public String caCertificate;
    public String dnsServer;
    public String routeSet;
    public String proxyUrl;
    public String countryCode;
    public String flag;
    public String remark;
    public int ping;

    public HostServer() {
    }

    /**
     * fields needs at least 15 entries, or an ArrayIndexOutOfBoundsException is thrown, and
     * fields[2] must parse as an int, or a NumberFormatException is thrown. Values are stored
     * untrimmed; getConfigData trims them.
     */
    public HostServer(String[] fields) {
        this.name = fields[0];
        this.host = fields[1];
        this.port = Integer.parseInt(fields[2]);
        this.protocol = fields[3];
        this.username = fields[4];
        this.password = fields[5];
        this.cipher = fields[6];
        this.certificate = fields[7];
        this.caCertificate = fields[8];
        this.dnsServer = fields[9];
        this.routeSet = fields[10];
        this.proxyUrl = fields[11];
        this.countryCode = fields[12];
        this.flag = fields[13];
        this.remark = fields[14];
    }

    /**
     * The Base64 of the OpenVPN client profile that this row describes; a field with no value
     * gives no line.
     */
    public String getConfigData() {
        // Example: protocol "udp", host "h", port 1194 and every other field blank give
        // "client\ndev tun\nnobind\nproto udp\nremote h 1194\n" before encoding. The remote line
        // is always written because the concatenated value is never blank, even when host is null.
        StringBuilder sb = new StringBuilder("client\ndev tun\nnobind\n");
        line(sb, "proto", protocol);
        line(sb, "remote", host + " " + port);
        line(sb, "cipher", cipher);
        // A non-blank username alone emits the auth block; a null password becomes an empty second
        // line.
        if (!isEmpty(username)) {
            sb.append("<auth-user-pass>\n").append(username).append('\n')
                    .append(password == null ? "" : password).append("\n</auth-user-pass>\n");
        }
        line(sb, "dhcp-option DNS", dnsServer);
        line(sb, "route", routeSet);
        line(sb, "http-proxy", proxyUrl);
        pem(sb, "ca", caCertificate);
        pem(sb, "cert", certificate);
        // getBytes() uses the platform default charset; NO_WRAP keeps the Base64 output on one
        // line with no line breaks.
        return Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only values count as empty, so they produce no line.
        return value == null || value.trim().isEmpty();
    }

    private static void line(StringBuilder sb, String key, String value) {
        if (!isEmpty(value)) {
            sb.append(key).append(' ').append(value.trim()).append('\n');
        }
    }

    // The field holds the certificate's DER as one line of Base64.
    private static void pem(StringBuilder sb, String tag, String der) {
        // Android's Base64.decode throws IllegalArgumentException on malformed input; this method
        // does not catch it.
        if (isEmpty(der)) {
            return;
        }
        StringWriter out = new StringWriter();
        // Closing the writer flushes its buffer into out, which is why out is read only after the
        // try block. The IOException is rethrown unchecked.
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("CERTIFICATE", Base64.decode(der.trim(), Base64.DEFAULT)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sb.append('<').append(tag).append(">\n").append(out).append("</").append(tag).append(">\n");
    }
}
