package com.fr.general;

/** Stand-in for the host reporting platform: its licence and edition check. There is no licence here, so it always refuses. */
public enum VT4FR {
    HANA;

    public static boolean isLicAvailable(byte[] licence) {
        return false;
    }

    public boolean support() {
        return false;
    }
}
