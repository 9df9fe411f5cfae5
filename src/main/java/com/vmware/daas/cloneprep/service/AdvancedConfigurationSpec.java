/*
 * Holds advanced settings as a string map.
 */
package com.vmware.daas.cloneprep.service;

import java.util.Map;

public class AdvancedConfigurationSpec {
   public Map<String, String> configMap;
}
