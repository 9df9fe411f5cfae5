/*
 * Validates SAML authenticator server data for the certificate service. The metadata and
 * administrator URLs are checked first, then the authenticator at the metadata URL is validated; a
 * null result means no certificate problem was found. Certificate failures come back as
 * CertificateData through translate. Connection, unknown-host and other errors are thrown as
 * unexpected faults with matching error codes.
 */
package com.vmware.vdi.vlsi.server.utils.certificate;

import com.vmware.vdi.common.saml.SamlException;
import com.vmware.vdi.common.saml.SamlUtil;
import com.vmware.vdi.ssl.InvalidCertificateException;
import com.vmware.vdi.ssl.MismatchedThumbprintException;
import com.vmware.vdi.ssl.NoTrustedThumbprintException;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.SAMLAuthenticatorCName;
import com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.net.ConnectException;
import java.net.UnknownHostException;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

public class SAMLCertificateHandler implements CertificateHandler<SAMLAuthenticator.ServerData> {

   /**
    * Supplies the field names passed with each URL to validateSAMLUrls.
    */
   private static final SAMLAuthenticatorCName.ServerDataCName SERVER_DATA_CNAME =
         new SAMLAuthenticatorCName.ServerDataCName();

   @Override
   public Class<SAMLAuthenticator.ServerData> getDataObjectType() {
      return SAMLAuthenticator.ServerData.class;
   }

   @Override
   public Certificate.CertificateData validate(SAMLAuthenticator.ServerData spec) {

      // This runs outside the try, so whatever it throws reaches the caller unchanged.
      SAMLAuthenticatorManager.validateSAMLUrls(
            spec.metadataURL,
            SERVER_DATA_CNAME.metadataURL,
            spec.administratorURL,
            SERVER_DATA_CNAME.administratorURL);
      try {
         try {
            SamlUtil.validateAuthenticator(
               spec.metadataURL,
               30000,
               true,
               null);
            return null;
         } catch (ComponentInitializationException e) {
            // Thrown inside the outer try, so the catch clauses below handle this SamlException.
            throw new SamlException("There is a problem initializing a component" + e);
         }
      } catch (MismatchedThumbprintException e) {
         // Both thumbprint exceptions are unwrapped to the InvalidCertificateException they carry
         // before translation.
         return CertificateManagerUtils.translate(e.getCause());
      } catch (NoTrustedThumbprintException e) {
         return CertificateManagerUtils.translate(e.getCause());
      } catch (InvalidCertificateException e) {
         return CertificateManagerUtils.translate(e);
      } catch (ConnectException e) {
         // The exception message is formatted into the fault text.
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.CONNECTION_FAILED.name(),
               "Failed to connect to SAML authenticator server: %s.",
               e.getMessage());
      } catch (UnknownHostException e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.UNKNOWN_HOST.name(),
               "Specified host is unknown", e.getMessage());
      } catch (Exception e) {
         // Any other exception, including the SamlException above, maps to
         // SERVER_IDENTITY_VERIFICATION_ERROR.
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.SERVER_IDENTITY_VERIFICATION_ERROR.name(),
               "Unable to verify SAML authenticator: %s.", e.getMessage());
      }
   }
}
