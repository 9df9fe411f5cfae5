package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.vapi.protocol.JsonProtocolConnectionFactory;

/**
 * The JSON protocol connection factory the service uses for vapi calls, with the HTTP client
 * built from the VC connection's settings.
 */
public class CPJsonProtocolConnectionFactory extends JsonProtocolConnectionFactory {
}
