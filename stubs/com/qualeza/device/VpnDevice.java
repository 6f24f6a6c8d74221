// Stand-in for the device's VPN interface, as Robolectric shadows (Robolectric has no VPN). The
// builder takes numeric addresses on to the real builder (the JVM lacks Android's parser), and
// establish() keeps the DNS servers and hands back a pipe's end as the tun descriptor. A detached
// descriptor stays in the device's table until the one who adopts it closes it.
package com.qualeza.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnDevice {
    public static volatile List<String> dnsServers;

    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder realBuilder;

        private final List<String> servers = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            servers.add(address);
            return realBuilder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            dnsServers = servers;
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            return pipe[0];
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDescriptor extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor realDescriptor;

        @Implementation
        protected int detachFd() {
            int fd = getFd();
            DETACHED.put(fd, realDescriptor);
            return fd;
        }

        @Implementation
        protected static ParcelFileDescriptor adoptFd(int fd) {
            return DETACHED.remove(fd);
        }
    }
}
