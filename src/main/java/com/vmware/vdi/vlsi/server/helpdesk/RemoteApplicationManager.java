/*
 * Carries out remote application helpdesk operations on a session. It reads the S4B pairing mode
 * through the shared privilege-checked path, and it ends an application on the agent with its own
 * privilege checks and an audit event. Ending an application depends on where the session lives. A
 * local session is authorized per session, and its user and machine names come from the local
 * session store. A non-local session needs federated manage privilege and an initialized
 * federation, and it resolves the pod name. The agent's reply supplies the application
 * description, and an event is sent whether the call succeeds or fails.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.PodManager;
import com.vmware.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.LocalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.vmware.vdi.vlsi.server.users.session.SessionManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** VLSI level remote application manager */
public class RemoteApplicationManager {

	private static final Logger log = Logger.getLogger(RemoteApplicationManager.class);
	/**
	 * Keys read from the agent's response maps.
	 */
	private static final String S4B_PAIRING_MODE_KEY_NAME     = "s4b_pairing_mode";	
	private static final String APPLICATION_KEY_NAME          = "application";

	/**
	 * Static, so all instances share one event logger.
	 */
	private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

	private ViewAPIContext ctx;
	private final DALObjectStore localSessionStore;

	public RemoteApplicationManager(ViewAPIContext apiCtx) {
		this.ctx = apiCtx;
		// The store is fetched when the manager is built, so the context's DAL context must
		// already be available; only the local branch of endApplication reads it.
		localSessionStore =  SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
	}

	/**
	 * Retrieve pairing mode metrics
	 */
	public String getS4BPairingMode(SessionId id) {

		SessionIdX idX = new SessionIdX(id);
		log.debug("Getting s4b pairing mode for session with id {} in cluster: {}",
				idX.getInternalId(), idX.getHostingClusterId());

		// Goes through callOperation, so view privilege, not manage privilege, is enough to read
		// the pairing mode.
		Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx, idX, HelpdeskOperationCode.S4B_PAIRING_MODE, new HashMap<>());

		String s4bPairingMode;
		// A null response or a missing key returns null with a warning rather than a fault;
		// whatever its type, the value is turned into text with toString.
		if (result != null && result.containsKey(S4B_PAIRING_MODE_KEY_NAME)) {
			s4bPairingMode = result.get(S4B_PAIRING_MODE_KEY_NAME).toString();
		}
		else {
			log.warn("Could not get s4b pairing mode for session with id {}", ((Object)id).toString());
			return null;
		}
		return s4bPairingMode;
	}

	/**
	 * Turns the agent's "application" entry into statistics and returns null when the entry is
	 * absent. Known keys fill fields and unknown keys are only logged. For example,
	 * {"process_id":"4120","name":"app.exe"} gives processId 4120 and name app.exe, and the other
	 * fields keep their defaults.
	 */
	private Performance.RemoteApplicationStatistics parseEndApplicationResponse(Map<String, Object> endApplicationResponse) {
		try {
			// The cast checks only for Map; a non-map entry, or a value that is not a String,
			// raises ClassCastException, which the catch below turns into a fault.
			@SuppressWarnings("unchecked")
			Map<String, String> applicationStatisticsMap = (Map<String, String>) endApplicationResponse.get(APPLICATION_KEY_NAME);
			if(applicationStatisticsMap == null) {
				log.error("Failed to get application info for the killed application");
				return null;
			}
			Performance.RemoteApplicationStatistics remoteApplicationStatistics = new Performance.RemoteApplicationStatistics();
			applicationStatisticsMap.forEach((k,v) -> {
				switch(k) {
				case "process_id":
				    // A non-numeric process id makes parseLong throw NumberFormatException, which
				    // becomes an unexpected fault.
				    remoteApplicationStatistics.setProcessId(Long.parseLong(v));
				    break;
				case "name":
				    remoteApplicationStatistics.setName(v);
				    break;
				case "status":
				    remoteApplicationStatistics.setStatus(v);
				    break;
				case "description":
				    remoteApplicationStatistics.setDescription(v);
				    break;
				case "application_id":
				    remoteApplicationStatistics.setApplicationId(v);
				    break;
				default:
					log.warn("Unexpected metric " + k);
				}
			});
			return remoteApplicationStatistics;
		} catch(Exception e) {
			throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when parsing end application response data");
		}
	}
	
	/**
	 * Ends the given application in the session. A privilege failure or an agent error still
	 * reaches the caller, after the finally block has sent a failure event.
	 */
	public void endApplication(SessionId sessionId, String applicationId) {
		SessionIdX idX = new SessionIdX(sessionId);
		if (log.isDebugEnabled()) {
			log.debug("Ending application for session with id " + idX.getInternalId() +  " in cluster: "+ idX.getHostingClusterId());
		}
		HashMap<String, Object> paramMap = new HashMap<>();
		String userName = null;
		String machineName = null;
		String podName = null;
		// Set to true only after both the agent call and the reply parsing finish, so any earlier
		// exception selects a failure event type.
		boolean success = false;
		Map<String, Object> result = null;
		// Stays empty in the event when the reply has no application info.
		String applicationDescription = "";
		// The agent receives the application id under the "applicationId" key.
		paramMap.put("applicationId", applicationId);
		try {
			if (idX.isLocalSession()) {
				// Local sessions need MANAGE_REMOTE_PROCESS on the session itself; unlike the view
				// check in HelpDeskOperationUtil, there is no federated alternative here.
				PermissionUtil.enforceEntityPrivilege(ctx, idX, AdminPrivilege.MANAGE_REMOTE_PROCESS, "Insufficient privilege to end the remote application");
				// Names are read before the agent call, so a failure event can still carry them.
				DALObjectStore.DALPartialObject sessionPO = localSessionStore.get(idX.getInternalId());
				userName    = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
				machineName =  (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_MACHINENAME);
				LocalScopeSession sessionManager = new LocalScopeSession(ctx);
				// Make agent call to end the app
				result = sessionManager.helpdeskOperation(idX, HelpdeskOperationCode.END_APPLICATION, paramMap, 0);
			} else {
				// Here federation readiness is enforced before the privilege check, the reverse of
				// callOperation's order.
				FederationUtil.enforcePodFederationInitialized();
				SessionManager sessionManager = new SessionManager(ctx);
				List<GlobalAccessGroupId> sessionGAGs = sessionManager.getSessionGAGs(idX);
				FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE, "Insufficient privilege to end the remote application for this non-local session");
				// The pod name is resolved before the agent call, so a federated failure event can
				// still include it.
				podName = PodManager.getPodNameFromId(new PodIdX(idX.getHostingClusterId()));
				String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();
				GlobalScopeSession globalSessionManager = new GlobalScopeSession(ctx);
				//Make agent call to end the app
				result = globalSessionManager.helpdeskOperation(idX, HelpdeskOperationCode.END_APPLICATION, paramMap, 0);
				// For non-local sessions the user name comes from the agent's reply, under the
				// enum name of the display-name event attribute.
				userName = result.containsKey(userKey) ? result.get(userKey).toString() : null;
			}

			Performance.RemoteApplicationStatistics remoteApplicationStatistics =  parseEndApplicationResponse(result);
			// A null result from the parser leaves the description empty instead of failing the
			// operation.
			applicationDescription = remoteApplicationStatistics == null ? "" : remoteApplicationStatistics.description;
			success = true;
		} finally {
			Event event;

			// Local events always set user and machine name, even when null; a missing value is
			// also logged as an error.
			if (idX.isLocalSession()) {
				EventType eventType = success ? EventType.VLSI_KILLEDAPPLICATION : EventType.VLSI_KILLAPPLICATION_FAILED;

				event = events.create(eventType, ctx);
				event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
				event.put(EventAttribute.PROP_MACHINE_NAME, machineName);

				if (userName == null || machineName == null) {
					log.error("Cannot get username or machine name of the session : " + idX.getInternalId() + " from local session store.");
				}
			} else {
				if (success) {
					EventType eventType = EventType.VLSI_FEDERATED_KILLEDAPPLICATION;

					event = events.create(eventType, ctx);
					event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
				} else {
					EventType eventType = EventType.VLSI_FEDERATED_KILLAPPLICATION_FAILED;

					event = events.create(eventType, ctx);
				}

				event.put(EventAttribute.PROP_POD_NAME, podName);
			}

			// These attributes are set on every event type, whichever branch was taken.
			event.put(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID, applicationId);
			event.put(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION, applicationDescription);
			event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());

			// Runs in finally, so an event is sent whether the operation returned or threw, and
			// any original exception then continues to the caller.
			events.send(event);
		}
	}
}
