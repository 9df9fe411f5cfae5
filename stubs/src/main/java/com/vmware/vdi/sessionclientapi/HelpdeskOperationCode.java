// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.sessionclientapi;

public class HelpdeskOperationCode {
   public static final String APPLICATION_STATISTICS = "APPLICATION_STATISTICS";
   public static final String END_APPLICATION = "END_APPLICATION";
   public static final String END_PROCESS = "END_PROCESS";
   public static final String HISTORICAL_PERFORMANCE = "HISTORICAL_PERFORMANCE";
   public static final String LOGON_TIME_INFO = "LOGON_TIME_INFO";
   public static final String PERFORMANCE = "PERFORMANCE";
   public static final String PROCESS_PERFORMANCE = "PROCESS_PERFORMANCE";
   public static final String PROTOCOL_PERFORMANCE = "PROTOCOL_PERFORMANCE";
   public static final String REMOTEASSISTANT = "REMOTEASSISTANT";
   public static final String S4B_PAIRING_MODE = "S4B_PAIRING_MODE";
   public static final String VIEW_CLIENT_INFO = "VIEW_CLIENT_INFO";
   public static final String WS1_ASSIST_AGENT_ID = "WS1_ASSIST_AGENT_ID";
   public static final String WS1_ASSIST_AGENT_STATUS = "WS1_ASSIST_AGENT_STATUS";
}
