package com.fendezo.app;

/**
 * Blocks System.exit while installed. Loaded by the system class loader, outside Robolectric's
 * sandbox, so that permission checks never reach sandboxed code.
 */
@SuppressWarnings("removal")
public class ExitBlocker extends SecurityManager {
    /**
     * Left empty so every other permission check passes and only exit is blocked.
     */
    @Override
    public void checkPermission(java.security.Permission perm) {
    }

    @Override
    public void checkExit(int status) {
        // exits() takes this exception as proof that exit was attempted.
        throw new SecurityException("exit blocked");
    }
}
