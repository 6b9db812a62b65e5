package com.fr.stable;

/** Stand-in for the host reporting platform: the licence bytes, of which there are none here, and type checks. */
public class StableUtils {
    public static byte[] getBytes() {
        return new byte[0];
    }

    public static boolean classInstanceOf(Class<?> clazz, Class<?> type) {
        return type.isAssignableFrom(clazz);
    }
}
