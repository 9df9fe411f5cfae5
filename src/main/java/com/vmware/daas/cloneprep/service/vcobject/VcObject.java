/*
 * Identity fields every vcobject record inherits: its own moid and name, and its parent's moid and
 * type.
 */
package com.vmware.daas.cloneprep.service.vcobject;

/**
 * Base of the inventory objects the service returns: a VC managed object and its parent.
 */
public class VcObject {
   public String moid;
   public String name;
   public String parentMoid;
   public String parentType;
}
