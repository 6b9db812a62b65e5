package com.fr.general;

/** Stand-in for the host reporting platform: thrown when the licence or edition does not allow a function. */
public class RegistEditionException extends RuntimeException {
    public RegistEditionException(VT4FR function) {
        super("The licence does not allow " + function);
    }
}
