package com.solbevo.vdi.vlsi.server.utils.certificate;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ssl.InvalidCertificateException;
import com.solbevo.vdi.ssl.MismatchedThumbprintException;
import com.solbevo.vdi.ssl.NoTrustedThumbprintException;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * Collection of utility methods to handle SSL and certificate related information.
 *
 */
public class CertificateManagerUtils {
    private CertificateManagerUtils() {
        // Prevent instantiation of utility class.
    }

    /**
     * Method loops through the {@link InvalidCertificateException} and forms list of invalid reasons.
     *
     * @param iCE instance of {@link InvalidCertificateException}.
     * @return List of invalid reasons.
     */
    public static List<String> formInvalidReasons(InvalidCertificateException iCE) {
        // Reasons are appended in a fixed order, and several can apply to one certificate.
        List<String> invalidReasons = new ArrayList<String>();

        if (iCE.isExpired()) {
            invalidReasons.add("EXPIRED");
        }

        if (iCE.isInvalidUsage()) {
            invalidReasons.add("INVALID_USAGE");
        }

        if (iCE.isNameMismatch()) {
            invalidReasons.add("NAME_MISMATCH");
        }

        if (iCE.isNotTrusted()) {
            invalidReasons.add("NOT_TRUSTED");
        }

        if (iCE.isNotYetValid()) {
            invalidReasons.add("NOT_YET_VALID");
        }

        if (iCE.isRevoked()) {
            invalidReasons.add("REVOKED");
        }

        if (iCE.cantCheckRevoked()) {
            invalidReasons.add("CANT_CHECK_REVOKED");
        }

        if (iCE.isWeakCrypto()) {
            invalidReasons.add("WEAK_CRYPTO");
        }

        // Guarantees at least one reason, so callers never get an empty list.
        if (0 == invalidReasons.size()) {
            invalidReasons.add("OTHER");
        }

        return invalidReasons;
	}

    /**
     * {@link Thumbprint.Algorithm} for SHA_1 thumbprint.
     */
    private static final Thumbprint.Algorithm SHA_1_THUMBPRINT_ALGORITHM = Thumbprint.Algorithm.SHA_1;

	/**
	 * Handle an exception caused by a failed SSL handshake.
	 *
	 * @param e the exception that was thrown
	 * @return the certificate data
	 */
    public static Certificate.CertificateData handleCertificateAxisFault(Exception e) {
        // Only the direct cause of the innermost handshake exception is inspected. Deeper causes
        // are not searched.
        InvalidCertificateException iCertException = null;
        SSLHandshakeException sslEx = getUnderlyingSSLHandshakeExIfPresent(e);
        if (sslEx != null) {
            Throwable cause = sslEx.getCause();
            if (cause instanceof InvalidCertificateException) {
                iCertException = (InvalidCertificateException) cause;
            } else if ( cause instanceof MismatchedThumbprintException ) {
                MismatchedThumbprintException mTE = (MismatchedThumbprintException) cause;
                iCertException = mTE.getCause();
            } else if (cause instanceof NoTrustedThumbprintException) {
                NoTrustedThumbprintException nTTE = (NoTrustedThumbprintException) cause;
                iCertException = nTTE.getCause();
            }
        }

        // Without certificate details, a CERTIFICATE_VALIDATION_FAILED fault is thrown instead of
        // returning data.
        if (iCertException == null) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.CERTIFICATE_VALIDATION_FAILED.name(), "Unexpected failure during certificate validation.");
        }

        return translate(iCertException);
    }

    /**
     * Method extracts {@link InvalidCertificateException} from the specified {@link Throwable}.
     *
     * @param e throwable.
     * @return Corresponding CertificateData.
     */
    public static Certificate.CertificateData handleBouncyCastleTLSException(Throwable e) {
        InvalidCertificateException iCertException = null;
        // The search starts at e's cause, so an InvalidCertificateException passed in directly is
        // not found. The first match in the chain wins.
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof InvalidCertificateException) {
                iCertException = (InvalidCertificateException) cause;
                break;
            } else if (cause instanceof MismatchedThumbprintException) {
                MismatchedThumbprintException mTE = (MismatchedThumbprintException) cause;
                iCertException = mTE.getCause();
                break;
            } else if (cause instanceof NoTrustedThumbprintException) {
                NoTrustedThumbprintException nTTE = (NoTrustedThumbprintException) cause;
                iCertException = nTTE.getCause();
                break;
            } else {
                cause = cause.getCause();
            }
        }

        if (iCertException == null) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(
                    ErrorCodes.ERROR_CODES.CERTIFICATE_VALIDATION_FAILED.name(),
                    "Unexpected failure during certificate validation");
        }

        return translate(iCertException);
    }

    /**
     * @param t
     *            {@link Throwable}
     * @return first {@link SSLHandshakeException} in the stack if present.
     */
    private static SSLHandshakeException getUnderlyingSSLHandshakeExIfPresent(Throwable t) {
        // Descends only through an unbroken run of handshake exceptions. For Exception ->
        // SSLHandshakeException -> SSLHandshakeException -> InvalidCertificateException this
        // returns the second handshake exception. It returns null if neither t nor its cause is
        // one.
        while (t.getCause() instanceof SSLHandshakeException) {
            t = t.getCause();
        }

        return (t instanceof SSLHandshakeException ? (SSLHandshakeException) t : null);
    }

    /**
     * Method to translate an {@link InvalidCertificateException} to {@link Certificate.CertificateData} object.
     *
     * @param iCertException {@link InvalidCertificateException} to be translated.
     * @return A {@link Certificate.CertificateData} object.
     */
    public static Certificate.CertificateData translate(
            InvalidCertificateException iCertException) {
        Certificate.CertificateData certData = new Certificate.CertificateData();
        // With no certificate attached, only the invalid reasons are filled in.
        X509Certificate certificate = iCertException.getCertificate();
        if (certificate != null) {
            try {
                // If encoding fails here or in a later step, the remaining fields stay unset but
                // the reasons are still added.
                CertificateManagerUtils.extractPEMCertificate(certData, certificate);
                Thumbprint shaThumbprint = SslUtils.generateThumbprint(certificate, SHA_1_THUMBPRINT_ALGORITHM, " ");
                Certificate.CertificateThumbprint certThumbprint = new Certificate.CertificateThumbprint();
                certThumbprint.setSslCertThumbprint(shaThumbprint.getThumbprint());
                // The algorithm name comes from the same constant used to compute the thumbprint,
                // so the two always match.
                certThumbprint.setSslCertThumbprintAlgorithm(SHA_1_THUMBPRINT_ALGORITHM.digest);
                certData.setThumbprint(certThumbprint);
                } catch (CertificateEncodingException e) {
                // We failed to read the certificate
                // Will be returned without PEM value
            }
        }

        List<String> invalidReasons = CertificateManagerUtils.formInvalidReasons(iCertException);
        certData.setInvalidReasons(invalidReasons.toArray(new String[invalidReasons.size()]));

        return certData;
    }

    /**
     * Convert {@link X509Certificate} into pem format and populate {@link Certificate.CertificateData} with pem value and encoding.
     *
     * @param certData      {@link Certificate.CertificateData} object.
     * @param certificate   {@link X509Certificate} object.
     * @throws CertificateEncodingException couldn't encode the certificate
     */
    private static void extractPEMCertificate(Certificate.CertificateData certData, X509Certificate certificate) throws CertificateEncodingException {
        Thumbprint tp = SslUtils.generateThumbprint(certificate);
        certData.setCertificate(tp.getThumbprint());
        certData.setCertificateEncoding("DER_BASE64_PEM");
    }
}
