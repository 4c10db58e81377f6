/*
 * A stand-in for the Wi-Fi module, a device: it plays one module on this machine, with the AP name,
 * AP key and MAC given at its start. It listens on 127.0.0.1 at the linker's port, answers the
 * linker's configure request and, once configured, its search, in the plain UTF-8 text that
 * ApManualLinker sends: the command on the first line, then a key=value line for each field.
 *
 * Run: java stubs/ModuleStandIn.java <ap name> <ap key> <mac>
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ModuleStandIn implements Runnable {
    /** ApManualLinker.PORT */
    static final int PORT = 48901;

    private final String apName;
    private final String apKey;
    private final String mac;
    private final DatagramSocket socket;
    private volatile boolean configured;
    /** What the module took from the configure request. */
    public volatile String ssid, password, server;

    public ModuleStandIn(String apName, String apKey, String mac) throws IOException {
        this.apName = apName;
        this.apKey = apKey;
        this.mac = mac;
        socket = new DatagramSocket(PORT, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/ModuleStandIn.java <ap name> <ap key> <mac>");
            System.exit(2);
        }
        System.out.println("module " + args[0] + " listening on 127.0.0.1:" + PORT);
        new ModuleStandIn(args[0], args[1], args[2]).run();
    }

    /** Answers requests on a daemon thread until close(). */
    public ModuleStandIn start() {
        Thread thread = new Thread(this, "module " + apName);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n");
                Map<String, String> fields = new HashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    int equals = lines[i].indexOf('=');
                    if (equals > 0) {
                        fields.put(lines[i].substring(0, equals), lines[i].substring(equals + 1));
                    }
                }
                String reply = answer(lines[0], fields);
                if (reply != null) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private String answer(String command, Map<String, String> fields) {
        if (command.equals("CONFIG")) {
            if (!apName.equals(fields.get("ap_ssid")) || !apKey.equals(fields.getOrDefault("ap_password", ""))) {
                System.out.println("refused: AP name " + fields.get("ap_ssid") + " or its key does not match");
                return "REFUSED";
            }
            ssid = fields.get("ssid");
            password = fields.get("password");
            server = fields.getOrDefault("server", server);
            configured = true;
            System.out.println("configured: ssid=" + ssid + " password=" + password + " server=" + server);
            return "CONFIGURED\nmac=" + mac;
        }
        if (command.equals("SEARCH") && configured) {
            return "FOUND\nap_ssid=" + apName + "\nmac=" + mac;
        }
        return null;
    }
}
