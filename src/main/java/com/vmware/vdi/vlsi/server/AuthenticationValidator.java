/*
 * Validates an activation before its method runs. A method whose privilege is "System.Anonymous"
 * is always let through. Any other method, including one with no privilege, passes only when a
 * session exists and carries auth data, which the authentication manager's login methods set;
 * otherwise the future gets a SecurityError.
 */
package com.vmware.vdi.vlsi.server;

import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.session.Session;

/**
 * Proxy method validator to make sure user is authenticated.
 */
public class AuthenticationValidator implements ActivationValidator {
    private static final Logger log = Logger.getLogger(AuthenticationValidator.class);

    @Override
    public void validate(Activation activation, Future future) {
        if (!this.requiresAuthentication(activation)) {
            future.setValid();
            return;
        }

        Session session = activation.getSession();

        if (session == null || session.getAuthData() == null) {
            if (log.isDebugEnabled()) {
                // The session ID is logged only in redacted form, and only when debug logging is
                // on.
                log.debug("Session: " + (session == null ? null : Redact.renderID(session.getId())) + " not authenticated");
            }

            SecurityError error = new SecurityError();
            error.setMessage("Session is not authenticated");
            future.setFault(error);
        } else {
            future.setValid();
        }
    }

    private boolean requiresAuthentication(Activation activation) {
        String methodPrivilege = activation.getMethod().getPrivilegeId();

        if (methodPrivilege == null) {
            // Without a privilege, presume that authentication is required
            return true;
        }

        if (methodPrivilege.equals("System.Anonymous")) {
            return false;
        }

        return true;
    }
}
