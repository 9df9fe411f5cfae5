/*
 * Id of a certificate SSO connector, held only as an internal id with no parent hierarchy; it can
 * be created empty, from a string, or copied from another id.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;

public class CertificateSSOConnectorIdX extends LocalEntityIdX implements CertificateSSOConnectorId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "CertificateSSOConnector";
   }

   public CertificateSSOConnectorIdX() {
   }

   public CertificateSSOConnectorIdX(String internalId) {
      super(internalId);
   }

   public CertificateSSOConnectorIdX(CertificateSSOConnectorId id) {
      super(id);
   }
}
