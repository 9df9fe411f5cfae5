/*
 * Base for actions that work against AD: it stores the connection spec, marks the action's service
 * endpoint as type AD with the spec's domain, and obtains the AD service from the factory.
 * Subclasses read the spec through getAdDomain and getAdConnParamStr, which do the null checks for
 * them. They use toCPException to turn a service fault into the exception type actions throw.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.AdService;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.Arrays;

/**
 * Parent class for all AD actions.
 */
public abstract class AdAction extends Action {
    /**
     * Looked up once in the constructor from ServiceFactory.getInstance().
     */
    protected AdService adService;
    /**
     * May be null, so every accessor below checks both it and its adConnId before reading any
     * field.
     */
    protected AdConfig.AdConnectionSpec adSpec;

    /**
     * Execute input for subclasses; it carries only whether the target VM runs Linux, fixed at
     * construction.
     */
    public static class ExecuteParam implements ActionInParam {
        private final boolean isLinuxVm;

        public boolean isLinuxVm() {
            return isLinuxVm;
        }

        public ExecuteParam(boolean isLinuxVm) {
            this.isLinuxVm = isLinuxVm;
        }
    }

    protected AdAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec) {
        super(parentTask);
        adSpec = adConnSpec;
        // Built after adSpec is assigned because getAdDomain reads it; with a null spec or null
        // adConnId the endpoint gets a null domain.
        mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.AD, getAdDomain());
        adService = ServiceFactory.getInstance().getAdService();
    }

    protected String getAdDomain() {
        return (adSpec != null && adSpec.adConnId != null) ?
                adSpec.adConnId.fqdn : null;
    }

    /**
     * Builds a summary from whichever connection fields are set, and returns null when there is no
     * spec or id. Example: fqdn d1, site S1 and controllers [dc1] give "domain:d1, site:S1,
     * domainControllers:[dc1]". If fqdn is null the text starts with ", site:", because each later
     * field adds its own comma prefix.
     */
    protected String getAdConnParamStr() {
        if (adSpec != null && adSpec.adConnId != null) {
            StringBuilder sb = new StringBuilder();
            AdConfig.AdConnectionId adConn = adSpec.adConnId;
            if (adConn.fqdn != null) {
                sb.append(String.format("domain:%s", adConn.fqdn));
            }
            if (adConn.site != null) {
                sb.append(String.format(", site:%s", adConn.site));
            }
            // Empty arrays are skipped the same as null ones, so an empty "[]" never appears.
            if ( (adConn.domainControllers != null) && (adConn.domainControllers.length > 0) ) {
                sb.append(String.format(", domainControllers:%s", Arrays.toString(adConn.domainControllers)));
            }
            if ( (adConn.dnsProviderUrl != null) && (adConn.dnsProviderUrl.length > 0) ) {
                sb.append(String.format(", dns:%s", Arrays.toString(adConn.dnsProviderUrl)));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Unwraps the fault's cause: a CPException cause is returned as is. Anything else, a null
     * cause included, is passed to a new CPException.
     */
    protected CPException toCPException(AdFault adFault) {
        Throwable cause = adFault.getCause();
        if (cause instanceof CPException) {
            return (CPException)cause;
        }
        return new CPException(cause);
    }
}
