/*
 * Selects VM folders by moid on one VC connection.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;

public class InventoryVmFolderSpec {
   public VcConfig.VcConnectionSpec vcConnSpec;
   public List<String> vcFolderMoids;
}
