package com.leanplum.annotations;

/**
 * Stand-in for the Leanplum SDK's Parser. With no Leanplum server nothing overrides a variable,
 * so the fields marked with Variable keep their declared values.
 */
public class Parser {

    public static void parseVariablesForClasses(Class<?>... classes) {
    }
}
