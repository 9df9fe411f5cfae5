// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

public enum HelpdeskOperationCode {
   APPLICATION_STATISTICS, END_APPLICATION, END_PROCESS, HISTORICAL_PERFORMANCE, LOGON_TIME_INFO, PERFORMANCE,
   PROCESS_PERFORMANCE, PROTOCOL_PERFORMANCE, REMOTEASSISTANT, S4B_PAIRING_MODE, VIEW_CLIENT_INFO,
   WS1_ASSIST_AGENT_ID, WS1_ASSIST_AGENT_STATUS;
}
