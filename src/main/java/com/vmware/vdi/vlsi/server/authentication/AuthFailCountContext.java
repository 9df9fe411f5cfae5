/*
 * Keeps a per-session counter of failed authentication attempts: the constructor seeds it, each
 * failure raises it by one, and closing the session releases nothing.
 */
package com.vmware.vdi.vlsi.server.authentication;

import com.vmware.vim.vmomi.server.session.SessionObject;

/**
 * Session-scoped count of failed authentication attempts.
 */
public class AuthFailCountContext implements SessionObject {

    private int failCount;

    public AuthFailCountContext(int failCount) {
        this.failCount = failCount;
    }

    @Override
    public void sessionClosed() {
    }

    public int getFailCount() {
        return failCount;
    }

    public void incrementFailCount() {
        failCount++;
    }
}
