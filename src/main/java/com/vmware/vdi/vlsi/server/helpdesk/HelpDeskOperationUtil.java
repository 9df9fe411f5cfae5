/*
 * Checks that the caller may view a remote session, then forwards a helpdesk operation to that
 * session's agent and returns the agent's response map. A local session passes if the caller holds
 * federated sessions view on any global entitlement folder that contains its pool. Failing that,
 * it needs desktop view or pool view on the session itself. A non-local session needs federated
 * view on its global access groups and an initialized pod federation, and its call goes through
 * the global session layer. Callers choose the operation code and parameters, then read keys from
 * the returned map.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.linkedmode.data.GlobalEntitlementCache;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.sessionclientapi.RemoteSession;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.LocalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.SessionManager;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class HelpDeskOperationUtil {
    /**
     * Check if the specified user has sufficient privilege for this operation and then
     * invoke the helpdesk operation in the agent.
     */
    protected static Map<String, Object> callOperation(ViewAPIContext ctx, SessionIdX sessionIdx, HelpdeskOperationCode helpDeskOperation, HashMap<String, Object> paramMap) {
        Map<String, Object> helpdeskMetrics = null;
            
        // ensure user has permission to view the given session
        if (sessionIdx.isLocalSession()) {
            List<GlobalAccessGroupId> gags = getLocalSessionGAGs(sessionIdx);
            // The federated privilege check comes first; only when it fails must the caller hold
            // DESKTOP_VIEW or POOL_VIEW on the session itself, otherwise the request is refused
            // with the given message.
            if (!PermissionUtil.checkGlobalPrivilegeForAtLeastOneEntity(ctx, gags, AdminPrivilege.FEDERATED_SESSIONS_VIEW)) {
                PermissionUtil.enforceAtLeastOneEntityPrivilege(ctx, sessionIdx, 
                                Arrays.asList(new AdminPrivilege[] {AdminPrivilege.DESKTOP_VIEW, AdminPrivilege.POOL_VIEW}), "Insufficient privilege to view this local session");
            }
            
            LocalScopeSession sessionManager = new LocalScopeSession(ctx);
            // The agent's response map is returned without changes, so the meaning of its keys is
            // left to each caller.
            helpdeskMetrics = sessionManager.helpdeskOperation(sessionIdx, helpDeskOperation, paramMap, 0);
        } else {
            SessionManager sessionManager = new SessionManager(ctx);
            List<GlobalAccessGroupId> sessionGAGs = sessionManager.getSessionGAGs(sessionIdx);
            // Privilege is checked before federation readiness, so an unprivileged caller is
            // refused with the privilege message even when federation is not initialized.
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_VIEW, "Insufficient privilege to view this non-local session");
            FederationUtil.enforcePodFederationInitialized();
            GlobalScopeSession globalSessionManager = new GlobalScopeSession(ctx);
            helpdeskMetrics = globalSessionManager.helpdeskOperation(sessionIdx, helpDeskOperation, paramMap, 0);
        }
        
        return helpdeskMetrics;
    }
    
    /**
     * Finds the global access groups of the global entitlement folders that hold the session's
     * pool, looked up by pool DN and session type. For example, a pool in two global folders
     * yields two GlobalAccessGroupIdX entries, one per folder DN. The result is null, not an empty
     * list, when pod federation is not initialized or no folders are found.
     */
    private static List<GlobalAccessGroupId> getLocalSessionGAGs(SessionIdX sessionIdx) {
        RemoteSession session = LocalScopeSession.getSessionById(sessionIdx);
        if (FederationUtil.isPodFederationInitialized()) {
            Set<String> globalFolderDNs = GlobalEntitlementCache.getInstance().getGlobalFolderDNByDesktopDN(session.getServerPoolDn(), session.getSessionType());
            // CollectionUtils.isEmpty treats a null set and an empty set alike, so both fall
            // through to the null return.
            if (!CollectionUtils.isEmpty(globalFolderDNs)) {
                return globalFolderDNs.stream().
                        map(globalFolderDN -> new GlobalAccessGroupIdX(globalFolderDN)).collect(Collectors.toList());
            }
        }
        
        return null;
    }
}
