// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

/** The error codes an agent reports. */
public class AgentResponseCodes {

   public enum AgentErrorCode {
      AGENT_ERR_UNKNOWN, AGENT_ERR_STARTUP_IN_PROGRESS, AGENT_ERR_DISABLED, AGENT_ERR_INVALID_IP, AGENT_ERR_NEED_REBOOT,
      AGENT_ERR_PROTOCOL_FAILURE, AGENT_ERR_DOMAIN_FAILURE, AGENT_ERR_WAIT_FOR_HYBRID_JOIN;
   }

   /** The code with this number, or AGENT_ERR_UNKNOWN for a number no code has. */
   public static AgentErrorCode getAgentErrorCode(int code) {
      AgentErrorCode[] codes = AgentErrorCode.values();
      return code > 0 && code < codes.length ? codes[code] : AgentErrorCode.AGENT_ERR_UNKNOWN;
   }
}
