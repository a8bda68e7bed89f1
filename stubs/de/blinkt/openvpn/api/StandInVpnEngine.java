// Stand-in for the OpenVPN engine behind IOpenVPNAPIService (a VPN engine: it cannot run here). It makes no
// tunnel; it keeps the profiles it is given and reports states as the engine does: the current state to a
// callback as it registers (NOPROCESS when idle), CONNECTING and, CONNECT_DELAY_MS later, CONNECTED for a
// stored profile that names a remote, NOPROCESS for an unknown one and on disconnect.
package de.blinkt.openvpn.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class StandInVpnEngine extends IOpenVPNAPIService.Stub {
    public static final long CONNECT_DELAY_MS = 1500;
    private static final Pattern REMOTE = Pattern.compile("^remote \\S+", Pattern.MULTILINE);

    private final Map<String, String> profiles = new ConcurrentHashMap<>();
    private final List<IOpenVPNStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private String uuid = "";
    private String state = "NOPROCESS";
    private int attempt;

    @Override
    public APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) {
        String id = UUID.randomUUID().toString();
        profiles.put(id, config);
        return new APIVpnProfile(id, name, userEditable);
    }

    @Override
    public synchronized void startProfile(String profileUUID) {
        String config = profiles.get(profileUUID);
        uuid = profileUUID;
        final int current = ++attempt;
        // Any line that starts with "remote" and a word is enough; the real engine parses the
        // whole config.
        if (config == null || !REMOTE.matcher(config).find()) {
            report("NOPROCESS");
            return;
        }
        report("CONNECTING");
        timer.schedule(() -> {
            synchronized (this) {
                if (attempt == current) {
                    report("CONNECTED");
                }
            }
        }, CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void disconnect() {
        attempt++;
        report("NOPROCESS");
    }

    @Override
    public synchronized void registerStatusCallback(IOpenVPNStatusCallback callback) {
        callbacks.add(callback);
        callback.newStatus(uuid, state, "", "");
    }

    @Override
    public void unregisterStatusCallback(IOpenVPNStatusCallback callback) {
        callbacks.remove(callback);
    }

    private void report(String newState) {
        state = newState;
        for (IOpenVPNStatusCallback callback : callbacks) {
            callback.newStatus(uuid, state, "", "");
        }
    }
}
