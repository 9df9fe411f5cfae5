/*
 * Decides before each call whether it may run: methods whose privilege is "System.Anonymous"
 * always pass, and all others, including those with no privilege set, pass only if the session
 * carries auth data. That auth data is set by AuthenticationManagerImpl's login methods. Rejected
 * calls fail with a SecurityError, and the session ID is logged in redacted form.
 */
package com.solbevo.vdi.vlsi.server;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.session.Session;

public class AuthenticationValidator implements ActivationValidator {
    private static final Logger log = Logger.getLogger(AuthenticationValidator.class);

    public AuthenticationValidator() {
    }

    public void validate(Activation activation, Future future) {
        if (!this.requiresAuthentication(activation)) {
            future.setValid();
        } else {
            Session session = activation.getSession();
            if (session != null && session.getAuthData() != null) {
                future.setValid();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Session: " + (session == null ? null : Redact.renderID(session.getId())) + " not authenticated");
                }

                SecurityError error = new SecurityError();
                error.setMessage("Session is not authenticated");
                future.setFault(error);
            }
        }
    }

    private boolean requiresAuthentication(Activation activation) {
        String methodPrivilege = activation.getMethod().getPrivilegeId();
        // No declared privilege is treated as needing authentication.
        if (methodPrivilege == null) {
            return true;
        } else {
            return !methodPrivilege.equals("System.Anonymous");
        }
    }
}
