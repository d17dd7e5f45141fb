// Stand-in for the game-shield SDK's YunCeng, which no registry here serves. Only its local part is
// kept: after initEx, getProxyTcpByDomain opens a loopback listener that relays each connection both
// ways to domain:port. The cloud service behind the SDK is not rebuilt and no key is checked.
package com.aliyun.security.yunceng.android.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class YunCeng {

    private static final String LOOPBACK = "127.0.0.1";
    private static volatile boolean sInitialized = false;

    public static int initEx(String accessKey, String token) {
        if (accessKey == null || accessKey.isEmpty() || token == null || token.isEmpty()) {
            return 1;
        }
        sInitialized = true;
        return 0;
    }

    public static int getProxyTcpByDomain(String token, String groupName, String domain, String port,
                                          StringBuffer host, StringBuffer portOut) {
        if (!sInitialized) {
            return 1;
        }
        final int targetPort;
        try {
            targetPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return 2;
        }
        final ServerSocket listener;
        try {
            listener = new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
        } catch (IOException e) {
            return 3;
        }
        start(() -> {
            while (true) {
                Socket client;
                try {
                    client = listener.accept();
                } catch (IOException e) {
                    return;
                }
                start(() -> relay(client, domain, targetPort));
            }
        });
        host.replace(0, host.length(), LOOPBACK);
        portOut.replace(0, portOut.length(), Integer.toString(listener.getLocalPort()));
        return 0;
    }

    private static void relay(Socket client, String domain, int port) {
        try {
            Socket server = new Socket(domain, port);
            start(() -> pump(server, client));
            pump(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // either side closed: end both
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}
