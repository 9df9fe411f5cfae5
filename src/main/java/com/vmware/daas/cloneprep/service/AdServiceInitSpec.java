/*
 * Carries initialization settings as a string map.
 */
package com.vmware.daas.cloneprep.service;

import java.util.Map;

public class AdServiceInitSpec {
   public Map<String, String> initMap;
}
