/*
 * Keeps gate lists per app id in a two-level concurrent map, from app id to gate name to gate.
 * setGateKeepers replaces an app's whole set, and getGateKeepers reads it back as a fresh list.
 */
package app.gatekeeper;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GateKeeperStore {
    public final ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> gateKeepersByAppId = new ConcurrentHashMap<>();

    // Returns null when nothing has been stored for the app id.
    public final List<GateKeeper> getGateKeepers(String appId) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Map<String, GateKeeper> map = this.gateKeepersByAppId.get(appId);
        List<GateKeeper> list;
        if (map != null) {
            // Copies the values into a new list, so callers can change it without touching the
            // stored map; order follows map iteration, not the order passed to setGateKeepers.
            list = new ArrayList<>(map.size());
            for (Map.Entry<String, GateKeeper> entry : map.entrySet()) {
                list.add(entry.getValue());
            }
        } else {
            list = null;
        }
        return list;
    }

    public final void setGateKeepers(String appId, List<GateKeeper> gateKeeperList) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(gateKeeperList, "gateKeeperList");
        ConcurrentHashMap<String, GateKeeper> gateKeeperMap = new ConcurrentHashMap<>();
        for (GateKeeper gateKeeper : gateKeeperList) {
            // Keyed by name, so of two gates sharing a name the later one in the list wins.
            gateKeeperMap.put(gateKeeper.getName(), gateKeeper);
        }
        // Swaps in the whole new map in one put, so gates missing from the new list disappear
        // instead of lingering.
        this.gateKeepersByAppId.put(appId, gateKeeperMap);
    }
}
