package com.fr.plugin;

import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.fun.impl.AbstractFunctionProcessor;

/** Stand-in for the host reporting platform: its plug-in registry, which hands on the usage recorder. */
public class ExtraClassManager {
    private static final ExtraClassManager INSTANCE = new ExtraClassManager();
    private final FunctionProcessor recorder = new AbstractFunctionProcessor() {
        @Override
        public int getId() {
            return 0;
        }
    };

    public static ExtraClassManager getInstance() {
        return INSTANCE;
    }

    public FunctionProcessor getFunctionProcessor() {
        return recorder;
    }
}
