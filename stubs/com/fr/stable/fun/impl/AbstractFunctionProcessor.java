package com.fr.stable.fun.impl;

import com.fr.general.FRLogger;
import com.fr.stable.fun.FunctionProcessor;

/** Stand-in for the host reporting platform: recording a function logs its id and name. */
public abstract class AbstractFunctionProcessor implements FunctionProcessor {
    @Override
    public void recordFunction(FunctionProcessor function) {
        FRLogger.getLogger().info("function used: " + function.getId() + " " + function);
    }
}
