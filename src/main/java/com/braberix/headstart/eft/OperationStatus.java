package com.braberix.headstart.eft;

/**
 * Status field of the PED's answers.
 */
public class OperationStatus {

    public static final int SUCCESS = 1;

    public static boolean failure(int status) {
        return status != SUCCESS;
    }
}
