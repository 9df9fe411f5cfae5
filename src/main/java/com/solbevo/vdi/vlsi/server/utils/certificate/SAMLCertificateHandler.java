/*
 * Validates a SAML authenticator's server data and reports certificate problems as CertificateData
 * instead of failing. It first validates the metadata and administrator URLs, then runs
 * authenticator validation with trust verification on. Thumbprint and invalid-certificate
 * exceptions are translated through CertificateManagerUtils. Connection, unknown-host and all
 * other exceptions become unexpected faults with distinct error codes.
 */
package com.solbevo.vdi.vlsi.server.utils.certificate;

import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.ssl.InvalidCertificateException;
import com.solbevo.vdi.ssl.MismatchedThumbprintException;
import com.solbevo.vdi.ssl.NoTrustedThumbprintException;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.SAMLAuthenticatorCName;
import com.solbevo.vdi.vlsi.server.infrastructure.SAMLAuthenticatorManager;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.net.ConnectException;
import java.net.UnknownHostException;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

public class SAMLCertificateHandler implements
CertificateHandler<SAMLAuthenticator.ServerData> {

    /**
     * CName of ServerData.
     */
    private static final SAMLAuthenticatorCName.ServerDataCName SERVER_DATA_CNAME =
            new SAMLAuthenticatorCName.ServerDataCName();

    /**
     * This class is the key CertificateServer uses to route SAML server data here.
     */
    @Override
    public Class<SAMLAuthenticator.ServerData> getDataObjectType() {
        return SAMLAuthenticator.ServerData.class;
    }

    @Override
    public Certificate.CertificateData validate(
            SAMLAuthenticator.ServerData spec) {
        // The URLs are checked before any network work; the CName fields name each URL in any
        // resulting fault.
        SAMLAuthenticatorManager.validateSAMLUrls(spec.metadataURL,
                SERVER_DATA_CNAME.metadataURL,
                spec.administratorURL,
                SERVER_DATA_CNAME.administratorURL);
        try {
            try {
                final boolean verifyTrust = true;
                // Trust verification is forced on, and the numeric argument is passed exactly as
                // written.
                SamlUtil.validateAuthenticator(spec.metadataURL,
                        30000, verifyTrust, null);
                // A null result means validation passed with no certificate issue to report.
                return null;
            } catch (ComponentInitializationException e) {
                // An initialization failure is rethrown as a SamlException so the outer catch
                // blocks handle it.
                throw new SamlException("There is a problem initializing a component" + e);
            }
        } catch (MismatchedThumbprintException e) {
            // The wrapped InvalidCertificateException supplies the certificate and reasons, not
            // the thumbprint exception itself.
            return CertificateManagerUtils.translate(e.getCause());
        } catch (NoTrustedThumbprintException e) {
            return CertificateManagerUtils.translate(e.getCause());
        } catch (InvalidCertificateException e) {
            // A direct certificate failure is translated into certificate data and returned rather
            // than thrown.
            return CertificateManagerUtils.translate(e);
        } catch (ConnectException e) {
            // Catches placed before the general Exception handler give connection and host
            // problems their own error codes.
            throw FaultUtil
                    .createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.CONNECTION_FAILED.name(),
                            "Failed to connect to SAML authenticator server: %s.",
                            e.getMessage());
        } catch (UnknownHostException e) {
            throw FaultUtil
                    .createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.UNKNOWN_HOST.name(),
                            "Specified host is unknown", e.getMessage());
        } catch (Exception e) {
            // Everything not matched above becomes a server-identity-verification fault that
            // carries the exception message.
            throw FaultUtil
                    .createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SERVER_IDENTITY_VERIFICATION_ERROR.name(),
                            "Unable to verify SAML authenticator: %s.",
                            e.getMessage());
        }
    }
}
