/*
 * Describes how the syslog settings map onto attributes in the common configuration LDAP store.
 * The file and UDP on/off flags all come from one Long attribute. The UNC password is stored as a
 * plain String attribute and exposed as a SecureString through a transform. SYSLOG_ENTITY groups
 * the exposed definitions for readers and writers such as SyslogManager. Static fields initialise
 * in textual order, so each base definition must stay declared above the definitions and entity
 * that reference it, or they would capture null.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.BitMaskTransform;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.SyslogCName;
import com.solbevo.vdi.vlsi.server.util.transform.PasswordTransform;

import java.util.List;

public class SyslogEntityDefinition {

    /**
     * Supplies the cname strings that name the public fields of the syslog info, so the
     * definitions below match the keys used in update maps.
     */
    private static final SyslogCName.SyslogInfoCName INFO_NAME = new SyslogCName.SyslogInfoCName();

    // @formatter:off
    public static final AttrDefn<Long> SYSLOG_ENABLED = new AttrDefn<Long>(
            "$enabled", "pae-eventSyslogEnabled",
            LDAPAttrTransform.LONG,
            Long.valueOf(CommonConfiguration.FileEnabledMode.ON_ERROR.mode()));

    /**
     * The three Boolean flags are views onto SYSLOG_ENABLED through BitMaskTransform: file always
     * uses position 0, UDP uses 1 and file on error uses 2. They must not share a position, or
     * setting one would change another.
     */
    public static final AttrDefn<Boolean> FILEDATA_FILEENABLED_ALWAYS  = new AttrDefn<Boolean>(
            INFO_NAME.fileData.enabled.cname(),
            new BitMaskTransform(SYSLOG_ENABLED, 0));
    public static final AttrDefn<Boolean> FILEDATA_FILEENABLED_ON_ERROR  = new AttrDefn<Boolean>(
            INFO_NAME.fileData.enabledOnError.cname(),
            new BitMaskTransform(SYSLOG_ENABLED, 2));
    /**
     * A null default means an unset attribute reads back as null rather than as an empty string.
     */
    public static final AttrDefn<String> FILEDATA_UNCPATH  = new AttrDefn<String>(
            INFO_NAME.fileData.uncPath.cname(), "pae-eventSyslogRemoteDirPath",
            LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> FILEDATA_UNCUSERNAME  = new AttrDefn<String>(
            INFO_NAME.fileData.uncUserName.cname(), "pae-eventSyslogUsername",
            LDAPAttrTransform.STRING, null);

    /**
     * The "$" name marks an internal definition that is not a SyslogInfo cname; it is reached only
     * through FILEDATA_UNCPASSWORD and is not listed in SYSLOG_ENTITY.
     */
    public static final AttrDefn<String> FILEDATA_UNCPASSWORD_STORED  = new AttrDefn<String>(
            "$fileData.uncPassword", "pae-eventSyslogPassword",
            LDAPAttrTransform.STRING, null);
    /**
     * PasswordTransform converts between the stored String attribute above and the SecureString
     * field callers see.
     */
    public static final AttrDefn<SecureString> FILEDATA_UNCPASSWORD = new AttrDefn<SecureString>(
            INFO_NAME.fileData.uncPassword.cname(), new PasswordTransform(FILEDATA_UNCPASSWORD_STORED));
    public static final AttrDefn<String> FILEDATA_UNCDOMAIN = new AttrDefn<String>(
            INFO_NAME.fileData.uncDomain.cname(), "pae-eventSyslogDomain",
            LDAPAttrTransform.STRING, null);

    public static final AttrDefn<Boolean> UDPDATA_UDPENABLED = new AttrDefn<Boolean>(
                    INFO_NAME.udpData.enabled.cname(),
        new BitMaskTransform(SYSLOG_ENABLED, 1));

    /**
     * The LIST transform maps the multi-valued LDAP attribute to a List of address strings.
     */
    public static final AttrDefn<List<String>> UDPDATA_NETWORKADDRESSES = new AttrDefn<List<String>>(
            INFO_NAME.udpData.networkAddresses.cname(), "pae-eventSyslogNetworkAddresses",
            LDAPAttrTransform.LIST, null);

    /**
     * Only the listed definitions are mapped for the entity; SYSLOG_ENABLED and the stored
     * password are reached through the derived definitions that wrap them.
     */
    public static final DALEntityDefinition SYSLOG_ENTITY = new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.COMMON_CONFIG,
            FILEDATA_FILEENABLED_ALWAYS,
            FILEDATA_FILEENABLED_ON_ERROR,
            FILEDATA_UNCPATH, FILEDATA_UNCUSERNAME, FILEDATA_UNCPASSWORD, FILEDATA_UNCDOMAIN,
            UDPDATA_UDPENABLED, UDPDATA_NETWORKADDRESSES
            );
    // @formatter:on

    private SyslogEntityDefinition() {
    }
}
