/*
 * Input for tagResources and untagResources: a category, a tag, the clone UUIDs, an rpMoid and the
 * VC connection.
 */
package com.vmware.daas.cloneprep.service;

public class TagResourcesSpec {
   public TaggingSpec.CategorySpec catSpec;
   public String[] cloneUuids;
   public String rpMoid;
   public TaggingSpec.TagSpec tagSpec;
   public VcConfig.VcConnectionSpec vcSpec;
}
