package com.fr.stable.fun;

/** Stand-in for the host reporting platform: a function whose use it records, and the recorder. */
public interface FunctionProcessor {
    int getId();

    void recordFunction(FunctionProcessor function);
}
