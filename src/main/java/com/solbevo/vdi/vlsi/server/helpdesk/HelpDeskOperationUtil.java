/*
 * Runs a helpdesk operation against one session after checking the caller's privileges, choosing
 * the local or global session path by whether the session is local. For a local session, the
 * federated-sessions view privilege on any of the session's global access groups is enough;
 * otherwise the caller needs desktop or pool view on the session itself. Non-local sessions need
 * the federated privilege and an initialized pod federation. getLocalSessionGAGs maps the
 * session's pool to global folder DNs for that first local check.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementCache;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.LocalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.SessionManager;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class HelpDeskOperationUtil {
    /**
     * Returns whatever map the chosen session scope produces. Callers look up their own keys in it
     * and check it for null. The trailing 0 is passed unchanged to helpdeskOperation on both
     * paths.
     */
    protected static Map<String, Object> callOperation(ViewAPIContext ctx, SessionIdX idX, HelpdeskOperationCode code, HashMap<String, Object> paramMap) {
        Map<String, Object> result;
        if (idX.isLocalSession()) {

            List<GlobalAccessGroupId> sessionGAGs = getLocalSessionGAGs(idX);
            // The local privilege check is a fallback: DESKTOP_VIEW or POOL_VIEW is enforced only
            // when the federated-view check does not pass.
            if (!(PermissionUtil.checkGlobalPrivilegeForAtLeastOneEntity(ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_VIEW))) {
                PermissionUtil.enforceAtLeastOneEntityPrivilege(ctx, idX,
                    Arrays.asList(AdminPrivilege.DESKTOP_VIEW, AdminPrivilege.POOL_VIEW),
                    "Insufficient privilege to view this local session");
            }
            result = new LocalScopeSession(ctx).helpdeskOperation(idX, code, paramMap, 0);
        } else {
            // Non local session
            List<GlobalAccessGroupId> sessionGAGs = new SessionManager(ctx).getSessionGAGs(idX);
            // Privilege enforcement runs before the federation check, so a caller without the
            // privilege gets the privilege fault even when federation is not initialized.
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_VIEW, "Insufficient privilege to view this non-local session");
            FederationUtil.enforcePodFederationInitialized();
            result = new GlobalScopeSession(ctx).helpdeskOperation(idX, code, paramMap, 0);
        }
        return result;
    }
    
    /**
     * Looks up the live session and, only when pod federation is initialized, asks the global
     * entitlement cache for global folder DNs matching the session's pool DN and session type.
     * Each DN is wrapped as a GlobalAccessGroupIdX. Returns null, not an empty list, when
     * federation is off or no folder matches.
     */
    private static List<GlobalAccessGroupId> getLocalSessionGAGs(SessionIdX sessionIdx) {
        RemoteSession remoteSession = LocalScopeSession.getSessionById(sessionIdx);
        if (FederationUtil.isPodFederationInitialized()) {
            Set<String> globalFolderDNs = GlobalEntitlementCache.getInstance().getGlobalFolderDNByDesktopDN(remoteSession.getServerPoolDn(),remoteSession.getSessionType());
            if (!CollectionUtils.isEmpty(globalFolderDNs)) {
                return globalFolderDNs.stream().map(GlobalAccessGroupIdX::new).collect(Collectors.toList());
            }
        }
        return null;
    }
}
