/*
 * Contract for validating one spec type into certificate data.
 */
package com.vmware.vdi.vlsi.server.utils.certificate;

import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;

public interface CertificateHandler<T> {
   Class<T> getDataObjectType();
   Certificate.CertificateData validate(T spec);
}
