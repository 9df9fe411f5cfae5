/*
 * Template identity plus where its VMs are grouped; VmContainerType says whether vmContainerName
 * is a folder, a tag, a key-value item or NONE.
 */
package com.vmware.daas.cloneprep.service;

public class TemplateSpec {
   public String folderName;
   public String id;
   public String name;
   public boolean unprimeCleanup;
   public String vmContainerName;
   public VmContainerType vmContainerType;
   public static enum VmContainerType {
      KEY_VALUE_ITEM,
      NONE,
      TAG,
      FOLDER
   }
}
