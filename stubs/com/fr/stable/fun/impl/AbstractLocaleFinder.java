package com.fr.stable.fun.impl;

/** Stand-in for the host reporting platform: a plug-in's finder of its locale bundle. */
public abstract class AbstractLocaleFinder {
    public abstract String find();
}
