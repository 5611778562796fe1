/*
 * Byte counters split by Wi-Fi or WWAN and by direction, with totals that sum them.
 */
package com.weltadex.dash.stats;

import java.io.Serializable;

public class LocalStats implements Serializable {
	private static final long serialVersionUID = 1L;
    public long WifiInBytes;
    public long WWANInBytes;
    public long WifiOutBytes;
    public long WWANOutBytes;
    
    public LocalStats() {
        WifiInBytes = WWANInBytes = WifiOutBytes = WWANOutBytes = 0;
    }
    
    /**
     * Copies all four counters, so the new object changes independently of source;
     * LocalStatsSnapshot relies on this to freeze values.
     */
    public LocalStats(LocalStats source) {
        WifiInBytes = source.WifiInBytes;
        WWANInBytes = source.WWANInBytes;
        WifiOutBytes = source.WifiOutBytes;
        WWANOutBytes = source.WWANOutBytes;
    }
    
    public long totalWifi() {
    	return (WifiOutBytes + WifiInBytes);
    }
    
    public long totalWWAN() {
    	return (WWANInBytes + WWANOutBytes);
    }
    
    public long total() {
    	return (totalWifi() + totalWWAN());
    }

}
