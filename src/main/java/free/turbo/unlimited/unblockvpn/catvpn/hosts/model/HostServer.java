package free.turbo.unlimited.unblockvpn.catvpn.hosts.model;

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

    public HostServer() {
    }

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
}
