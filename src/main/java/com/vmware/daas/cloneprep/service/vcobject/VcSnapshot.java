/*
 * Snapshot record with id, description, path and createTime as a long.
 */
package com.vmware.daas.cloneprep.service.vcobject;


public class VcSnapshot extends VcObject {
   public long createTime;
   public String description;
   public String id;
   public String path;
}
