package com.solbevo.vdi.vlsi.server.utils.certificate;

import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;

/**
 * Certificate validator interface.
 *
 * @param <T> Type of supported specification.
 */
public interface CertificateHandler<T> {
    /**
     * Return the {@link DataObject} type of {@code T}.
     *
     * @return The type of the specification that can be handled by
     *         this validator.
     */
    Class<T> getDataObjectType();

    /**
     * Validate certificates in the specified spec.
     *
     * @param spec Specification containing certificates to be validated.
     * @return Validation result of the spec.
     */
    Certificate.CertificateData validate(T spec);
}
