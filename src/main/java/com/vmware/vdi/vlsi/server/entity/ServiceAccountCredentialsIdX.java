package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.ServiceAccountCredentialsId;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link ServiceAccountCredentialsX} binding. We construct
 * this ID ourselves from the AD domain id and the username.
 */
public class ServiceAccountCredentialsIdX extends LocalEntityIdX implements ServiceAccountCredentialsId {
   private static final long serialVersionUID = -5070548169398154250L;
   private ADDomainIdX adDomainId;
   
   private static final String SEP = "_";

   @Override
   protected String getEntityType() {
      return "ServiceAccountCredentials";
   }

   /**
    * Public constructor: allowed to create the credentials id given adDomainId and username
    */
   public ServiceAccountCredentialsIdX(ADDomainIdX adDomainId, String username) {
      // The internal id is domain id + "_" + username, for example "d1" and "svc" give "d1_svc".
      // Either part may itself contain "_", so the domain is kept in the hierarchy rather than
      // split back out of the internal id.
      super(Arrays.asList(adDomainId.getInternalId()), adDomainId.getInternalId()+SEP+username);
      this.adDomainId = adDomainId;
   }

   public ServiceAccountCredentialsIdX(ServiceAccountCredentialsId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // There must be exactly one part, the AD domain id.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      this.adDomainId = new ADDomainIdX(typeHierarchy.get(0));
   }

   public ADDomainIdX getADDomainId() {
      return adDomainId;
   }
}
