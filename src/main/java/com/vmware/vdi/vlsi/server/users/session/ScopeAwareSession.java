package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.sessionclientapi.DesktopOperationType;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ScopeAwareSession interface provides the seamless way for accessing Remote Session
 * from both Local Farm as well as Remote Farm by distinguishing the scope on the basis of
 * Local and Global. For local scope; Remote Session will be obtained using FarmImp.getFarm()
 */
public interface ScopeAwareSession {

   static final int DEFAULT_TIME_OUT = 0;

   /**
    * Disconnect method disconnect the Session using the given internal SessionIdX.
    * @param idX This parameter identifies the Session i.e Instance specific SessionIdX.
    * @return void
    */
   void disconnect(SessionIdX idX);

   /**
    * Logoff method logs off the Session using the given internal SessionIdX, if it not locked.
    * @param idX This parameter identifies the Session i.e Instance specific SessionIdX.
    * @return void
    */
   void logoff(SessionIdX idX, boolean terminateLockedSession);

   /**
    * Send message to Session using the given internal Session Id.
    * @param idX This parameter identifies the Session i.e Instance specific SessionIdX.
    * @return void
    */
   void sendMessage(SessionIdX idX, String msgType, String message);

   /**
    * Performs the given desktop operation on the Session.
    * @param idX This parameter identifies the Session i.e Instance specific SessionIdX.
    * @return void
    */
   void sessionOperation(SessionIdX idX, DesktopOperationType operation);

   /**
    * This function queries and returns the Global Session Summary View
    * to apply filter on the returned values and retrieve only required
    * information.
    * @param filters
    *           Object representing the attribute/values to be used to filter out returned records.
    * @return SessionGlobalSummaryView list of Global Session
    */
   List<Session.SessionGlobalSummaryView>
   queryGlobalSummaryView(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters);

   /**
    * Failures are reported through each counter's success and fault fields. The local
    * implementation returns one counter for the local pod and does not throw.
    */
   List<GlobalSessionQueryService.PodSessionCounter>
   getGlobalSessionCount(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters);

   /**
    * Runs the helpdesk opcode with the given parameters and timeout on the session and returns the
    * session's result map. Lookup failures surface as faults.
    */
   Map<String, Object> helpdeskOperation(SessionIdX idX, HelpdeskOperationCode opcode,
         HashMap<String, Object> paramMap, int timeout);
}
