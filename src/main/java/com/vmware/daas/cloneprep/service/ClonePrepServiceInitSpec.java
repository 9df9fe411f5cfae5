/*
 * A mutable set of settings handed to ClonePrepService.initialize: client TLS options, the client
 * UUID, a mode, a free-form string map and the list of VC connections to use.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;
import java.util.Map;

public class ClonePrepServiceInitSpec {
   public String[] clientCipherSuites;
   public String clientPreferredProtocol;
   public String[] clientSecureProtocols;
   public String clientUUID;
   public ClonePrepMode clonePrepMode;
   public Map<String, String> initMap;
   public boolean outOfBandAdOperation;
   public List<VcConfig.VcConnectionSpec> vcConnectionSpecList;
   public static enum ClonePrepMode {
      
   }
}
