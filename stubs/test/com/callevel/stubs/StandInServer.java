/* Stand-in for the app's server: HTTP on 127.0.0.1:8089 (data in stubs/data) and the VPN server on UDP 8090,
 * which answers AUTH, logs tunnel datagrams and BYE, and forwards nothing. */
package com.callevel.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class StandInServer {
    public static final List<String> log = new CopyOnWriteArrayList<String>();
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        JSONArray stories = new JSONArray(new String(read("/stories.json"), "UTF-8"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/feed")) {
                JSONArray page = new JSONArray();
                int offset = Integer.parseInt(exchange.getRequestURI().getQuery().substring(7));
                for (int i = offset; i < stories.length() && page.length() < 5; i++) {
                    page.put(stories.opt(i));
                }
                body = page.toString().getBytes("UTF-8");
            } else if (path.equals("/servers")) {
                body = read("/servers.json");
            } else if (path.startsWith("/img/") && new File("stubs/data" + path + ".png").isFile()) {
                body = read(path + ".png");
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        DatagramSocket vpn = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8090));
        new Thread(() -> serveVpn(vpn)).start();
    }

    private static byte[] read(String name) throws java.io.IOException {
        return Files.readAllBytes(new File("stubs/data" + name).toPath());
    }

    private static void serveVpn(DatagramSocket vpn) {
        byte[] buf = new byte[4096];
        for (int client = 10; ; ) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                vpn.receive(packet);
                String text = new String(buf, 0, packet.getLength(), "ISO-8859-1");
                if (text.equals("AUTH")) {
                    String sessid = Long.toHexString(System.nanoTime());
                    byte[] answer = ("AUTH OK 10.8.0." + client++ + " 10.8.0.1 10.8.0.2 " + sessid + " 127.0.0.1").getBytes();
                    vpn.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    text = "AUTH " + sessid;
                } else if (!text.startsWith("BYE ")) {
                    int space = text.indexOf(' ');
                    text = "DATA " + text.substring(0, space) + " " + (text.length() - space - 1);
                }
                log.add(text);
            } catch (Exception e) {
                System.out.println("stand-in VPN server: " + e);
            }
        }
    }
}
