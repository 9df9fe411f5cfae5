/*
 * Serves as the base for actions that work against Active Directory. The constructor stores the
 * connection spec, registers an AD service endpoint keyed by the spec's domain FQDN, and takes the
 * AdService from the ServiceFactory singleton. Subclasses read adSpec and adService directly. They
 * use the helpers to name the domain, to describe the connection in text, and to turn an AdFault
 * into a CPException.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdFault;
import com.solbevo.daas.cloneprep.service.AdService;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import java.util.Arrays;

abstract public class AdAction extends Action {
    
    /**
     * This may be null; each helper checks it and its adConnId before reading fields.
     */
    protected AdConfig.AdConnectionSpec adSpec;
    protected AdService adService;
    
    @SuppressWarnings("unused")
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
        
        this.adSpec = adConnSpec;
        // This must come after adSpec is assigned, because getAdDomain reads it. A null spec or
        // connection id gives an endpoint with a null domain.
        mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.AD, getAdDomain());
        adService = ServiceFactory.getInstance().getAdService();
    }

    protected String getAdDomain() {
        return adSpec != null && adSpec.adConnId != null ? adSpec.adConnId.fqdn : null;
    }

    /**
     * Joins whichever connection fields are set. For example, an fqdn of "corp.local", a site of
     * "HQ" and one controller "dc1" give "domain:corp.local, site:HQ, domainControllers:[dc1]". If
     * fqdn is null, the string starts with ", ". Empty arrays are left out.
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

            if (adConn.domainControllers != null && adConn.domainControllers.length > 0) {
                sb.append(String.format(", domainControllers:%s", Arrays.toString(adConn.domainControllers)));
            }

            if (adConn.dnsProviderUrl != null && adConn.dnsProviderUrl.length > 0) {
                sb.append(String.format(", dns:%s", Arrays.toString(adConn.dnsProviderUrl)));
            }

            return sb.toString();
        }
        // Returns null rather than an empty string when there is no spec or connection id.
        return null;
    }
    
    protected CPException toCPException(AdFault adFault) {
        Throwable cause = adFault.getCause();
        // A cause that is already a CPException is returned as it is, so it is not wrapped a
        // second time. Any other cause is wrapped in a new CPException.
        if (cause instanceof CPException) {
            return (CPException)cause;
        }
        return new CPException(cause);
    }
}
