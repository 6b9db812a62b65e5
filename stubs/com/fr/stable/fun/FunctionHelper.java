package com.fr.stable.fun;

/** Stand-in for the host reporting platform: function ids, derived from a plug-in id. */
public class FunctionHelper {
    public static int generateFunctionID(String pluginId) {
        return pluginId.hashCode() & Integer.MAX_VALUE;
    }
}
