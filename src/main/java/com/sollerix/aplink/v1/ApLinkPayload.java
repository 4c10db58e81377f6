package com.sollerix.aplink.v1;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message between the linker and the module: plain UTF-8 text, the command on the first line,
 * then a key=value line for each field. Package-private, so only usable inside this package.
 */
class ApLinkPayload {
    static final String CONFIG = "CONFIG";
    static final String CONFIGURED = "CONFIGURED";
    static final String REFUSED = "REFUSED";
    static final String SEARCH = "SEARCH";
    static final String FOUND = "FOUND";

    final String command;
    /**
     * Where a received message came from; null for one that is sent.
     */
    String address;
    private final Map<String, String> fields = new LinkedHashMap<>();

    ApLinkPayload(String command) {
        this.command = command;
    }

    /**
     * A null value leaves the field out.
     */
    ApLinkPayload put(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
        return this;
    }

    String get(String key) {
        return fields.get(key);
    }

    byte[] toBytes() {
        StringBuilder text = new StringBuilder(command);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append('\n').append(field.getKey()).append('=').append(field.getValue());
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    static ApLinkPayload parse(DatagramPacket packet) {
        String[] lines = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).split("\n");
        ApLinkPayload payload = new ApLinkPayload(lines[0]);
        payload.address = packet.getAddress().getHostAddress();
        for (int i = 1; i < lines.length; i++) {
            int equals = lines[i].indexOf('=');
            if (equals > 0) {
                payload.fields.put(lines[i].substring(0, equals), lines[i].substring(equals + 1));
            }
        }
        return payload;
    }
}
