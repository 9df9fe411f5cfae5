/*
 * Checks a vCenter server's certificate by trying to connect to it with the spec's credentials,
 * and maps each kind of connection failure to a fault or to certificate data. validate settles on
 * a password first, either the one stored for the registered server or the spec's encrypted one,
 * then opens a connection and always closes it afterwards. Only a TLS handshake failure yields a
 * result; a connection that opens without error returns null.
 */
package com.vmware.vdi.vlsi.server.utils.certificate;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.commonutils.SslUtils;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.vcwrapper.Connection4;
import com.vmware.vdi.vcwrapper.ConnectionManager;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vim25.InvalidLoginFaultMsg;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.ws.WebServiceException;

import org.bouncycastle.tls.TlsFatalAlert;

/**
 * Registers with ServerSpecCertificateHandler as the handler for specs whose type matches the
 * string returned by getServerType.
 */
public class VirtualCenterCertificateHandler implements ServerSpecCertificateHandler.ServerSpecTypeHandler {
   
   
   @Override
   public String getServerType() {
      return "VIRTUAL_CENTER";
   }

   
   @Override
   public Certificate.CertificateData validate(Certificate.ServerSpec serverSpec) {

      // Only the certificate branches of the catch assign this, so a connection that opens without
      // error returns null.
      Certificate.CertificateData certData = null;
      Connection4 connection = null;
      String password = null;
      try {
         // With no password in the spec, the stored password of the server already registered
         // under that name is used; otherwise the spec's secure string is unpacked and decrypted.
         if (serverSpec.getPassword() == null) {
            password = getVCPassword(serverSpec.getServerName());
         } else {
            // The try-with-resources closes the unpacked value as soon as it has been decrypted to
            // text.
            try (DestroyableString reencryptPwd = CommonUtils.unpackSensitiveData(
                  Util.secureStringAsBytes(serverSpec.getPassword()), null)) {
               password = SecurityManagerUtil.decryptAsText(reencryptPwd);
            }
         }

         // The connection is opened only to test the handshake and login; the finally block closes
         // it.
         connection = ConnectionManager.getInstance().getConnection4(serverSpec.getUserName(),
               password, serverSpec.getServerName(), serverSpec.getPort(), true);
      }
      catch (VCServerException | NullPointerException | SecurityManagerException e) {

         // Faults are sorted by the wrapped cause: a web-service failure carries the network or
         // TLS error one level deeper, and a login fault means bad credentials. Anything else,
         // including a null cause, becomes a generic unexpected fault.
         final Throwable cause = e.getCause();
         if (cause instanceof WebServiceException) {
            final Throwable webServiceExceptionCause = cause.getCause();
            if (webServiceExceptionCause instanceof ConnectException) {
               throw FaultUtil.createUnexpectedFaultWithErrorCode(
                     webServiceExceptionCause,
                     ErrorCodes.ERROR_CODES.ERROR_VC_NOT_REACHABLE.name(),
                     "Cannot connect to Virtual Center as either host is not responding or port is closed.",
                     serverSpec.getServerName());
            }
            if (webServiceExceptionCause instanceof UnknownHostException) {
               throw FaultUtil.createUnexpectedFaultWithErrorCode(
                     webServiceExceptionCause,
                     ErrorCodes.ERROR_CODES.ERROR_VC_INVALID_URL_OR_IP_ADDRESS.name(),
                     "Cannot connect to Virtual Center as IP Address cannot be resolved from the URL.",
                     serverSpec.getServerName());
            }
            // The JSSE handshake error and the Bouncy Castle fatal alert are each turned into
            // CertificateData by a matching helper; these are the only branches that return
            // instead of throwing.
            if (webServiceExceptionCause instanceof SSLHandshakeException) {
               certData = CertificateManagerUtils.handleCertificateAxisFault((WebServiceException) cause);
               // Override is allowed unless FIPS mode is on and SslUtils.isNoManagedCertificate()
               // also returns true.
               certData.setAllowAdminOverride((!JCA.isFips()) ||!SslUtils.isNoManagedCertificate());
            } 
            else if (webServiceExceptionCause instanceof TlsFatalAlert) {
               certData = CertificateManagerUtils.handleBouncyCastleTLSException(cause);
               certData.setAllowAdminOverride( (!JCA.isFips() ) ||!SslUtils.isNoManagedCertificate());
            }
            else {
               throw FaultUtil.createUnexpectedFault(
                     "Unexpected Failure while connecting to vCenter");
            }
         } else if (cause instanceof InvalidLoginFaultMsg) {
            throw FaultUtil
                  .createInvalidCredentialsFault(
                        ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name(),
                        "Cannot connect to vCenter due to an incorrect user name or password.");
         } else {
            throw FaultUtil
                  .createUnexpectedFault(e, "Unexpected failure during certificate validation.");
         }
      } finally {
         // A failed disconnect is ignored so that it cannot replace the result or the fault
         // already on its way out.
         if (connection != null) {
            try {
               connection.disconnect();
            } catch (VCConnectionFailedException e) {
               // ignore
            }
         }
      }

      return certData;
   }

   
   /**
    * Looks up the stored password of the named Virtual Center server.
    */
   private String getVCPassword(String serverName) {

      try {
         final List<VC> vcList = AdamVCManager.getInstance().getByServerName(
               ViewAPIContext.get().getVDIContext(), serverName);
         // A null list and an empty list are both reported as an unknown server.
         if ((vcList == null) || (vcList.isEmpty())) {
            throw FaultUtil.createInvalidRequest("Virtual Center Server does not exist: " + serverName);
         }

         // If several entries share the name, the first one's stored password is used.
         final VC vc = vcList.get(0);
         return vc.getPassword();
      } catch (ADAMServerException e) {
         throw FaultUtil
               .createUnexpectedFault("Unable to find the entity with Virtual Center Server name: " + serverName);
      }      
   }

}
