/*
 * Declares the session actions and global session queries that a scope-specific implementation
 * provides, each keyed by a SessionIdX or a GlobalSessionQueryFilter. LocalScopeSession is one
 * implementation and acts on the local pod only.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ScopeAwareSession {

   public static final int DEFAULT_TIME_OUT = 0;

   public void disconnect(SessionIdX idX);

   /**
    * When terminateLockedSession is true, the local implementation kills the session instead of
    * logging it off normally.
    */
   public void logoff(SessionIdX idX, boolean terminateLockedSession);

   public void sendMessage(SessionIdX idX, String msgType, String message);

   public void sessionOperation(SessionIdX idX, DesktopOperationType operation);

   public List<Session.SessionGlobalSummaryView> queryGlobalSummaryView(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters);

   public List<GlobalSessionQueryService.PodSessionCounter> getGlobalSessionCount(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters);

   public Map<String, Object> helpdeskOperation(SessionIdX idX, HelpdeskOperationCode opcode,
         HashMap<String, Object> paramMap, int timeout);

}
