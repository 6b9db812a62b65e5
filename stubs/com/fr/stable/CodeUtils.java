package com.fr.stable;

import java.nio.charset.StandardCharsets;

/** Stand-in for the host reporting platform: how it stores passwords, as "___" and the hex of each byte, with each byte turned. */
public class CodeUtils {
    private static final String PREFIX = "___";

    public static String passwordEncode(String password) {
        StringBuilder text = new StringBuilder(PREFIX);
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            text.append(String.format("%02x", (b ^ 0x5a) & 0xff));
        }
        return text.toString();
    }

    public static String passwordDecode(String text) {
        if (!text.startsWith(PREFIX)) {
            return text;
        }
        byte[] bytes = new byte[(text.length() - PREFIX.length()) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(text.substring(PREFIX.length() + 2 * i, PREFIX.length() + 2 * i + 2), 16) ^ 0x5a);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
