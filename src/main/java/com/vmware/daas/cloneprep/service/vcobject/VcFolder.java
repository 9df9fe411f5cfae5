/*
 * Folder record that adds a path to the VcObject identity fields.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcFolder extends VcObject {
   public String path;
}
