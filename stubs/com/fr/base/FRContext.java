package com.fr.base;

import com.fr.general.FRLogger;

/** Stand-in for the host reporting platform: its context, of which the plug-in asks the logger. */
public class FRContext {
    public static FRLogger getLogger() {
        return FRLogger.getLogger();
    }
}
