/*
 * Reads and updates the syslog configuration for the current API caller. Both operations enforce
 * an admin privilege first, then load the stored object with objectStore.get(null) into a
 * SyslogInfo that SyslogUtil fills from SYSLOG_ENTITY. update merges the request into that copy,
 * validates the request's UNC credentials and the merged UDP addresses, and only then writes the
 * object back. A rejected request therefore leaves the store untouched.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.SyslogCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.SyslogUtil;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Manager for getting and updating syslog configuration data from server side.
 */
public class SyslogManager {
   private final ViewAPIContext ctx;

   private static final SyslogUtil.SyslogInfoUtil util = new SyslogUtil.SyslogInfoUtil();
   private static final SyslogCName.SyslogInfoCName SYSLOG_INFO_CNAME = new SyslogCName.SyslogInfoCName();

   /** Data access object to read and update common configuration data. */
   private final DALObjectStore objectStore;

   /**
    * Constructor for SyslogManager.
    *
    * @param ctx vcs context.
    */
   public SyslogManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      objectStore = SyslogEntityDefinition.SYSLOG_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Get syslog configuration information.
    *
    * @return syslog configuration information.
    */
   public Syslog.SyslogInfo get() {
      PermissionUtil.enforcePrivilege(ctx,
                                      AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                      "Insufficient privileges to get Syslog settings");

      // This starts with empty FileData and UDPData objects, which util.read then populates from
      // the stored object.
      Syslog.SyslogInfo syslogInfo =
         new Syslog.SyslogInfo(new Syslog.FileData(), new Syslog.UDPData());

      DALObjectStore.DALPartialObject syslogPo = objectStore.get(null);
      util.read(syslogInfo, SyslogEntityDefinition.SYSLOG_ENTITY, syslogPo);

      return syslogInfo;
   }

   /**
    * Update syslog configuration settings.
    *
    * @param changes List of entries to update.
    */
   public void update(MapEntry[] changes) {
      PermissionUtil.enforcePrivilege(ctx,
                                      AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                      "Insufficient privileges to modify Syslog settings");

      Map<String, Object> updateMap = Util.mapEntryArrayToMap(changes);

      // This checks only whether the keys are present: sending uncUserName without an uncPassword
      // key is rejected even if the name is unchanged. An empty password value passes here and is
      // judged by the check further down.
      if (updateMap.containsKey(SYSLOG_INFO_CNAME.fileData.uncUserName.cname()) &&
          !updateMap.containsKey(SYSLOG_INFO_CNAME.fileData.uncPassword.cname())) {
         // Error and fail validation;
         throw FaultUtil
            .createInvalidRequest("Syslog parameter fileData.uncUserName cannot be changed if fileData.uncPassword is not also changed");
      }

      Syslog.SyslogInfo syslogInfo = new Syslog.SyslogInfo(new Syslog.FileData(), new Syslog.UDPData());
      DALObjectStore.DALPartialObject syslogPo = objectStore.get(null);

      // The stored values are read first so that the request is applied on top of the current
      // settings before validation and the write.
      util.read(syslogInfo, SyslogEntityDefinition.SYSLOG_ENTITY, syslogPo);
      util.update(syslogInfo, updateMap);

      // ensure that if uncPath, uncUserName, uncPassword is modified, then the values are provided.
      // Else reject the request
      boolean isUncPathSet = !StringUtils.isEmpty((String) updateMap.get(SYSLOG_INFO_CNAME.fileData.uncPath.cname()));
      boolean isUncUserNameSet =
         !StringUtils.isEmpty((String) updateMap.get(SYSLOG_INFO_CNAME.fileData.uncUserName.cname()));
      SecureString uncPassword = (SecureString) updateMap.get(SYSLOG_INFO_CNAME.fileData.uncPassword.cname());
      boolean isUncPasswordSet = !StringUtils.isEmpty(Util.fromSecureString(uncPassword));
      boolean isUncDomainSet = !StringUtils.isEmpty((String) updateMap.get(SYSLOG_INFO_CNAME.fileData.uncDomain.cname()));

      // These checks look at the request, not the merged settings. If any of uncUserName,
      // uncPassword or uncDomain is non-empty in the request, then uncPath, uncUserName and
      // uncPassword must all be non-empty too. For example, a request with only uncDomain set
      // fails, while one with only uncPath set passes because it triggers nothing.
      if (isUncUserNameSet || isUncPasswordSet || isUncDomainSet) {
         if (!isUncPathSet || !isUncUserNameSet || !isUncPasswordSet) {
            throw FaultUtil
               .createInvalidRequest("Syslog parameters fileData.uncPath, fileData.uncUserName and fileData.uncPassword must be set to use remote file server.");
         }
      }

      // sanity checks
      if (syslogInfo.udpData.networkAddresses != null) {
         // This loop runs over the merged list, so addresses already stored are checked again, and
         // one bad stored entry blocks every update until it is replaced.
         for (String networkAddress : syslogInfo.udpData.networkAddresses) {
            try {
               // Calling this method will throw URISyntaxException if the network address specified is invalid.
               NetworkAddressUtil.getURIWithoutScheme(networkAddress, "dummy");
            } catch (URISyntaxException e) {
               // The fault names the failing address and the parser's reason, with INVALID_HOST as
               // the error code and the networkAddresses name as the argument.
               throw FaultUtil.createInvalidArgumentWithErrorCode(
                                                                  ErrorCodes.ERROR_CODES.INVALID_HOST.name(),
                                                                  SYSLOG_INFO_CNAME.udpData.networkAddresses.cname(),
                                                                  "Error parsing network address: " + networkAddress
                                                                     + ". Reason: " + e.getReason());
            }
         }
      }

      // util.write puts the merged info into syslogPo and syslogPo.write persists it. Both come
      // after every check, so nothing is written when a request is rejected.
      util.write(syslogInfo, SyslogEntityDefinition.SYSLOG_ENTITY, syslogPo);
      syslogPo.write();
   }
}
