/*
 * Stand-in for the kernel's tun interface: a Robolectric shadow of android.net.VpnService.Builder
 * (whose addAddress can't run on the host) that records the settings it is given and whose
 * establish() opens a temporary file as the interface's ParcelFileDescriptor.
 */
package com.weltadex.stubs.tun;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Keeps only the last address and route given, where VpnService.Builder collects each one, and
 * checks none of its arguments, where the real builder throws IllegalArgumentException on a bad
 * address or prefix. Its establish() succeeds whether or not the service was prepared or given an
 * address, while Android's returns null for an app that is not prepared.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final String TAG = "ShadowVpnServiceBuilder";

    private static ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    private int mtu;
    private String address;
    private int prefixLength;
    private String route;
    private int routePrefixLength;
    private final List<String> dnsServers = new ArrayList<String>();
    private String session;
    private PendingIntent configureIntent;
    private File tunFile;

    @Resetter
    public static void reset() {
        lastEstablished = null;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        this.route = address;
        this.routePrefixLength = prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        this.configureIntent = intent;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            tunFile = File.createTempFile("tun", ".dev");
            tunFile.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
            lastEstablished = this;
            Log.i(TAG, "establish " + address + "/" + prefixLength + " via " + route + "/" + routePrefixLength + " dns " + dnsServers + " mtu " + mtu + " -> " + tunFile);
            return pfd;
        } catch (IOException e) {
            Log.e(TAG, "establish: " + e.getMessage());
            return null;
        }
    }

    /** The builder whose establish() last brought a tun up, or null. */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    public int getMtu() {
        return mtu;
    }

    public String getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public String getRoute() {
        return route;
    }

    public int getRoutePrefixLength() {
        return routePrefixLength;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public String getSession() {
        return session;
    }

    public PendingIntent getConfigureIntent() {
        return configureIntent;
    }

    public File getTunFile() {
        return tunFile;
    }
}
