/*
 * Holds a single process-wide testing-mode flag that static methods read and write.
 */
package com.dalnorex.multimcconnect.config;

public final class AuthState {
    private static boolean testingMode;

    private AuthState() {
    }

    public static boolean isTestingMode() {
        return testingMode;
    }

    public static void setTestingMode(boolean value) {
        testingMode = value;
    }
}
