/*
 * VM folder that nests child VcVmFolder objects, so one root describes a whole folder tree.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

public class VcVmFolder extends VcFolder {
   public List<VcVmFolder> subFolders;
}
