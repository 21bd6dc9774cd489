/* Stand-in for the device's VPN, which Robolectric lacks: establish() hands out a FIFO as the tun device. */
package com.callevel.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static File tun;
    @RealObject
    private VpnService.Builder builder;

    /**
     * These setters ignore their arguments, unlike the platform builder, which validates and
     * records them.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    /**
     * Opens a FIFO file, not a tun interface.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        tun = new File(Files.createTempDirectory("tun").toFile(), "tun0");
        new ProcessBuilder("mkfifo", tun.getPath()).start().waitFor();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
