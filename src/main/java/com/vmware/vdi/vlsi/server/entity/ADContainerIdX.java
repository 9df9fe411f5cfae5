/*
 * Builds and parses the id of an AD container. Its single hierarchy part is the domain SID and its
 * internal id is the relative DN. The SID is also kept in a field so getDomainSID can return it.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;

import java.util.Collections;
import java.util.List;

/**
 * Id of a container in an AD domain: the domain's SID, then the container's relative DN.
 */
public class ADContainerIdX extends LocalEntityIdX implements ADContainerId {
   private static final long serialVersionUID = 1L;
   private String domainSID;

   @Override
   protected String getEntityType() {
      return "ADContainer";
   }

   public ADContainerIdX(String domainSID, String rdn) {
      // The SID goes into both the one-element hierarchy and the domainSID field. The copy
      // constructor sets no field itself, so there domainSID comes only from
      // parseEntityTypeHierarchy.
      super(Collections.singletonList(domainSID), rdn);
      this.domainSID = domainSID;
   }

   public ADContainerIdX(ADContainerId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Exactly one part is accepted; a list such as [sid, extra] throws instead of reading a
      // wrong SID.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      this.domainSID = typeHierarchy.get(0);
   }

   public String getDomainSID() {
      return domainSID;
   }
}
