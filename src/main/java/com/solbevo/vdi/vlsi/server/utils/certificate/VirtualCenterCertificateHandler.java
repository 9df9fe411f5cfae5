/*
 * Validates a vCenter server's certificate by trying to open a connection to it. A successful
 * connection leaves the result null. A TLS handshake failure is turned into returned certificate
 * data. Unreachable hosts, unresolvable names, bad credentials and other errors are thrown as
 * faults. The password comes either from the request or from the stored vCenter record. The
 * connection is closed and the password destroyed on every path.
 */
package com.solbevo.vdi.vlsi.server.utils.certificate;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.vcwrapper.Connection4;
import com.solbevo.vdi.vcwrapper.ConnectionManager;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.CommonUtils;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vim25hic.InvalidLoginFaultMsg;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.ws.WebServiceException;

import org.bouncycastle.tls.TlsFatalAlert;

/**
 * Virtual Center Certificate handler.
 */
public class VirtualCenterCertificateHandler implements ServerSpecCertificateHandler.ServerSpecTypeHandler {
   @Override
   public String getServerType() {
      // Fixed server-type tag that this handler reports.
      return "VIRTUAL_CENTER";
   }


   @Override
   public Certificate.CertificateData validate(Certificate.ServerSpec serverSpec) {
      Certificate.CertificateData certData = null;
      Connection4 connection = null;
      // Starts as an empty value rather than null, so the close() in the finally block is safe
      // even when the password lookup or unpacking throws.
      DestroyableString password = DestroyableString.empty();

      try {
         // With no password in the spec, the one stored for the registered vCenter of that server
         // name is used. Otherwise the caller's secure string is unpacked.
         if (null == serverSpec.getPassword()) {
            password = getVCPassword(serverSpec.getServerName());
         } else {
            password = CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(serverSpec.getPassword()), null);
         }

         // If this returns, nothing more happens in the try, so certData stays null and a
         // reachable server with an accepted certificate yields null.
         connection = ConnectionManager.getInstance().getConnection4(serverSpec.getUserName(), password, serverSpec.getServerName(), serverSpec.getPort(), true);
      } catch (VCServerException | NullPointerException | SecurityManagerException e) {

         // Only the wrapped cause decides the branch. An exception with no cause falls through to
         // the final unexpected-fault branch.
         Throwable cause = e.getCause();
         if (cause instanceof WebServiceException) {
            Throwable webServiceExceptionCause = cause.getCause();

            if (webServiceExceptionCause instanceof ConnectException) {
               throw FaultUtil.createUnexpectedFaultWithErrorCode(webServiceExceptionCause,
                  ErrorCodes.ERROR_CODES.ERROR_VC_NOT_REACHABLE.name(),
                  "Cannot connect to Virtual Center as either host is not responding or port is closed.",
                  new Object[] {serverSpec.getServerName()});
            } else if (webServiceExceptionCause instanceof UnknownHostException) {
               throw FaultUtil.createUnexpectedFaultWithErrorCode(webServiceExceptionCause,
                  ErrorCodes.ERROR_CODES.ERROR_VC_INVALID_URL_OR_IP_ADDRESS.name(),
                  "Cannot connect to Virtual Center as IP Address cannot be resolved from the URL.",
                  new Object[] {serverSpec.getServerName()});
            } else if (webServiceExceptionCause instanceof SSLHandshakeException) {
               // A handshake failure is the expected way to learn the certificate, so the data is
               // returned instead of thrown. Admin override is allowed unless
               // SslUtils.isNoManagedCertificate() is true.
               certData = CertificateManagerUtils.handleCertificateAxisFault((WebServiceException) cause);
               certData.setAllowAdminOverride(!SslUtils.isNoManagedCertificate());
               return certData;
            } else if (webServiceExceptionCause instanceof TlsFatalAlert) {
               certData = CertificateManagerUtils.handleBouncyCastleTLSException(cause);
               certData.setAllowAdminOverride(!SslUtils.isNoManagedCertificate());
               return certData;
            } else {
               throw FaultUtil.createUnexpectedFault("Unexpected Failure while connecting to vCenter");
            }
         } else if (cause instanceof InvalidLoginFaultMsg) {
            throw FaultUtil.createInvalidCredentialsFault(ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name(),
               "Cannot connect to vCenter due to an incorrect user name or password.");
         } else {
            throw FaultUtil.createUnexpectedFault(e, "Unexpected failure during certificate validation.");
         }
      } finally {
         // Non-null only when getConnection4 returned.
         if (null != connection) {
            try {
               connection.disconnect();
            } catch (VCConnectionFailedException e) {
               //ignore.
            }
         }

         // Runs after every outcome, including thrown faults and the early returns above, so a
         // stored or unpacked password is always closed.
         password.close();
      }

      return certData;
   }


   /**
    * Looks up stored vCenter entries by server name and uses the first match's password when
    * several exist. A null or empty result becomes an invalid-request fault, and a directory error
    * becomes an unexpected fault.
    */
   private DestroyableString getVCPassword(String serverName) {
      try {
         List<VC> vcList = AdamVCManager.getInstance().getByServerName(ViewAPIContext.get().getVDIContext(), serverName);
         if (null == vcList || vcList.isEmpty()) {
            throw FaultUtil.createInvalidRequest("Virtual Center Server does not exist: " + serverName);
         }

         VC vc = vcList.get(0);
         return vc.getPassword();
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault("Unable to find the entity with Virtual Center Server name: " + serverName);
      }
   }

}
