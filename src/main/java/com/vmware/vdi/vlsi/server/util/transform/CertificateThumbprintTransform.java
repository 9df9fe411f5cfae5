/*
 * Combines two stored string attributes, the thumbprint and its algorithm, into one
 * Certificate.CertificateThumbprint value and splits it apart again on write.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.transform.AbstractTransform;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;

public class CertificateThumbprintTransform extends AbstractTransform<Certificate.CertificateThumbprint> {
   private final AttrDefn<String> certThumbprint;
   private final AttrDefn<String> certThumbprintAlgorithm;

   public CertificateThumbprintTransform(AttrDefn<String> certThumbprint,
                                         AttrDefn<String> certThumbprintAlgorithm) {
      super(certThumbprint, certThumbprintAlgorithm);
      this.certThumbprint = certThumbprint;
      this.certThumbprintAlgorithm = certThumbprintAlgorithm;
   }

   @Override
   public Certificate.CertificateThumbprint get(DALObjectStore.DALPartialObject po) {
      String certThumbprintStr = po.get(certThumbprint);
      // The thumbprint alone decides presence. With no thumbprint the result is null even if an
      // algorithm is stored. A thumbprint with no algorithm yields an object whose algorithm is
      // null.
      if (certThumbprintStr == null) {
         return null;
      }
      return new Certificate.CertificateThumbprint(certThumbprintStr, po.get(certThumbprintAlgorithm));
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, Certificate.CertificateThumbprint value) {
      // Setting null clears both attributes together, so no algorithm is left stored without its
      // thumbprint.
      if (value == null) {
         po.set(certThumbprint, null);
         po.set(certThumbprintAlgorithm, null);
      } else {
         po.set(certThumbprint, value.sslCertThumbprint);
         po.set(certThumbprintAlgorithm, value.sslCertThumbprintAlgorithm);
      }
   }
}
