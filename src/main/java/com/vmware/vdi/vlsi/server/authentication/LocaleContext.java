/*
 * Holds the client's locale string for one session; callers read it with getLocale and replace it
 * with setLocale, and closing the session releases nothing.
 */
package com.vmware.vdi.vlsi.server.authentication;

import com.vmware.vim.vmomi.server.session.SessionObject;

/**
 * Session-scoped locale of the client, stored on the session under "LocaleContext".
 */
public class LocaleContext implements SessionObject {

    private String locale;

    public LocaleContext(String locale) {
        this.locale = locale;
    }

    @Override
    public void sessionClosed() {
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
