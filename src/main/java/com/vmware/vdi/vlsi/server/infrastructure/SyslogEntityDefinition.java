/*
 * Defines how syslog settings map onto the common configuration store as one DALEntityDefinition.
 * Three Boolean switches are views over a single Long attribute, SYSLOG_ENABLED, through
 * BitMaskTransform with different second arguments. The UNC password is exposed as a SecureString
 * through PasswordTransform over a plain stored string. Neither SYSLOG_ENABLED nor the stored
 * password appears in the entity list, so they are read and written only through the definitions
 * built on them.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.objects.CommonConfiguration;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.BitMaskTransform;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.SyslogCName;
import com.vmware.vdi.vlsi.server.util.transform.PasswordTransform;

import java.util.List;

public class SyslogEntityDefinition {
   private static final SyslogCName.SyslogInfoCName INFO_NAME = new SyslogCName.SyslogInfoCName();

   /**
    * When the store holds no value, this defaults to the mode value of FileEnabledMode.ON_ERROR,
    * and that default is what the three bit views then read.
    */
   public static final AttrDefn<Long> SYSLOG_ENABLED =
      new AttrDefn<>("$enabled", "pae-eventSyslogEnabled",
                     LDAPAttrTransform.LONG, Long.valueOf(CommonConfiguration.FileEnabledMode.ON_ERROR.mode()),
                     new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * This shares its stored Long with FILEDATA_FILEENABLED_ON_ERROR and UDPDATA_UDPENABLED, so a
    * change to any of the three is written back into that same attribute.
    */
   public static final AttrDefn<Boolean> FILEDATA_FILEENABLED_ALWAYS =
      new AttrDefn<>(INFO_NAME.fileData.enabled.cname(),
                     (AttrTransform) new BitMaskTransform(SYSLOG_ENABLED, 0));

   public static final AttrDefn<Boolean> FILEDATA_FILEENABLED_ON_ERROR =
      new AttrDefn<>(INFO_NAME.fileData.enabledOnError.cname(),
                     (AttrTransform) new BitMaskTransform(SYSLOG_ENABLED, 2));

   public static final AttrDefn<String> FILEDATA_UNCPATH =
      new AttrDefn<>(INFO_NAME.fileData.uncPath.cname(), "pae-eventSyslogRemoteDirPath",
                     LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> FILEDATA_UNCUSERNAME =
      new AttrDefn<>(INFO_NAME.fileData.uncUserName.cname(), "pae-eventSyslogUsername",
                     LDAPAttrTransform.STRING, null);

   /**
    * It is public, so code outside this class can reach the raw stored value that
    * FILEDATA_UNCPASSWORD wraps.
    */
   public static final AttrDefn<String> FILEDATA_UNCPASSWORD_STORED =
      new AttrDefn<>("$fileData.uncPassword", "pae-eventSyslogPassword", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<SecureString> FILEDATA_UNCPASSWORD =
      new AttrDefn<>(INFO_NAME.fileData.uncPassword.cname(), new PasswordTransform(FILEDATA_UNCPASSWORD_STORED));

   public static final AttrDefn<String> FILEDATA_UNCDOMAIN =
      new AttrDefn<>(INFO_NAME.fileData.uncDomain.cname(), "pae-eventSyslogDomain", LDAPAttrTransform.STRING,
                     null);

   public static final AttrDefn<Boolean> UDPDATA_UDPENABLED =
      new AttrDefn<>(INFO_NAME.udpData.enabled.cname(),
                     (AttrTransform) new BitMaskTransform(SYSLOG_ENABLED, 1));

   public static final AttrDefn<List<String>> UDPDATA_NETWORKADDRESSES =
      new AttrDefn<>(INFO_NAME.udpData.networkAddresses.cname(), "pae-eventSyslogNetworkAddresses",
                     LDAPAttrTransform.LIST, null);

   /**
    * Only API-facing definitions are listed. Both file-enable flags and the UDP flag resolve to
    * the one SYSLOG_ENABLED attribute.
    */
   public static final DALEntityDefinition SYSLOG_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_CONFIG,
                              new AttrDefn<?>[] { FILEDATA_FILEENABLED_ALWAYS, FILEDATA_FILEENABLED_ON_ERROR,
                                                  FILEDATA_UNCPATH, FILEDATA_UNCUSERNAME, FILEDATA_UNCPASSWORD,
                                                  FILEDATA_UNCDOMAIN, UDPDATA_UDPENABLED,
                                                  UDPDATA_NETWORKADDRESSES });

   private SyslogEntityDefinition() {
   }
}
