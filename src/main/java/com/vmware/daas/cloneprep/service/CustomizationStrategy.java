/*
 * Maps a GuestCustomizationSpec onto one of three strategies; only the SYSPREP customization type
 * leads to a Sysprep strategy.
 */
package com.vmware.daas.cloneprep.service;

/**
 * How a clone's guest is customized, derived from the customization and domain join types.
 */
public enum CustomizationStrategy {
   CLONEPREP,
   SYSPREP,
   SYSPREP_DOMAIN_JOIN;

   /**
    * custType SYSPREP with joinType MICROSOFT_SYSPREP gives SYSPREP_DOMAIN_JOIN, and SYSPREP with
    * a null joinType gives SYSPREP. CLONEPREP or a null custType gives CLONEPREP, and a null spec
    * throws NullPointerException.
    */
   public static CustomizationStrategy determineCustomizationStrategy(final GuestCustomizationSpec spec) {
      if (spec.custType == GuestCustomizationSpec.CloneCustomizationType.SYSPREP) {
         return spec.joinType == GuestCustomizationSpec.DomainJoinType.MICROSOFT_SYSPREP
               ? SYSPREP_DOMAIN_JOIN : SYSPREP;
      }
      return CLONEPREP;
   }
}
