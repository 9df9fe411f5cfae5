/*
 * custType and joinType feed CustomizationStrategy.determineCustomizationStrategy; custStrategy is
 * a separate field that nothing in this class fills in.
 */
package com.vmware.daas.cloneprep.service;

public class GuestCustomizationSpec {
   public CustomizationStrategy custStrategy;
   public CloneCustomizationType custType;
   public DomainJoinType joinType;
   public static enum CloneCustomizationType {
      CLONEPREP,
      SYSPREP
   }
   public static enum DomainJoinType {
      MICROSOFT_SYSPREP
   }
}
