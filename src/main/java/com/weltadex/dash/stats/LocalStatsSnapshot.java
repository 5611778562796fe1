/*
 * Records LocalStatsService's counters at one moment, with the time in milliseconds. Proxy, client
 * and VPN figures are copied into new LocalStats objects, while iface keeps the object that
 * getInterfaceStats(null) returns.
 */
package com.weltadex.dash.stats;

import java.io.Serializable;

public class LocalStatsSnapshot implements Serializable {
	private static final long serialVersionUID = 1L;
    public LocalStats iface;
    public LocalStats proxy;
    public LocalStats client;
    public LocalStats vpn;
    public long dateMillis;
    
    public LocalStatsSnapshot(LocalStatsService localStatsService) {
        iface = localStatsService.getInterfaceStats(null);
        proxy = new LocalStats(localStatsService.getCurrentProxy());
        client = new LocalStats(localStatsService.getCurrentClient());
        vpn = new LocalStats(localStatsService.getCurrentVPN());
        dateMillis = System.currentTimeMillis();
    }
}
