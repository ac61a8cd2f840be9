// Stand-in for the host product's framework (server starter): a plain working replacement, PostgreSQL only.
package com.adventnet.mfw;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class Starter {

    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
