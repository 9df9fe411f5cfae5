package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper function for server name registration
 */
public class RegistrationUtil {
   /** UTF8 charset object for convenience */
   private static final Charset UTF8 = Charset.forName("UTF-8");

   /** Attr used for agent async session interval at common config */
   private static final AttrDefn<Integer> AGENT_ASYNC_SESSION_INTERVAL
      = new AttrDefn<Integer>("$agentAsyncSession",
                              "pae-AgentAsynchSessionIntervalSeconds",
                              LDAPAttrTransform.INT,
                              150);
   /** Attr used for msg sec flag at common config */
   private static final AttrDefn<String> MSG_SEC_POLICY
                 = new AttrDefn<String>("$msgSecPolicy",
                                        "pae-MsgSecMode",
                                        LDAPAttrTransform.STRING,
                                        "ON");
   /** Attr used for public key at common config */
   private static final AttrDefn<String> BROKER_PUBLIC_KEY
                 = new AttrDefn<String>("$brokerPublicKey",
                                        "pae-MsgSecPublicKey",
                                        LDAPAttrTransform.STRING,
                                        null);

   /** Attr used for the broker DNS name */
   private static final AttrDefn<String> BROKER_DNS_NAME_FOR_AGENT
                 = new AttrDefn<String>("$brokerDNS",
                                        "pae-AgentConnectToFQHN",
                                        LDAPAttrTransform.STRING,
                                        null);
  /** Attr used for name attribute at machine */
  private static final AttrDefn<String> MACHINE_DESCRIPTION
                = new AttrDefn<String>("$description",
                                       "description",
                                       LDAPAttrTransform.STRING,
                                       null);
  /** Attr used for protocol name attribute at machine */
  private static final AttrDefn<String> MACHINE_PROTOCOL
          = new AttrDefn<String>("$protocol",
                                 "pae-thinProto",
                                 LDAPAttrTransform.STRING,
                                 null);
  /** Attr used for Msg sec identity attribute at machine */
  private static final AttrDefn<String> MACHINE_MSG_SEC_ID
              = new AttrDefn<String>("$msgsecid",
                                     "pae-MsgSecIdentity",
                                     LDAPAttrTransform.STRING,
                                     null);
  /** Attr used for Msg sec pkey attribute at machine */
  private static final AttrDefn<String> MACHINE_MSG_SEC_PUB_KEY
                 = new AttrDefn<String>("$msgsecpubkey",
                                        "pae-MsgSecPublicKey",
                                        LDAPAttrTransform.STRING,
                                        null);
  /** Attr used for display name attribute at machine */
  private static final AttrDefn<String> MACHINE_DISPLAY_NAME
                 = new AttrDefn<String>("$displayName",
                                        "pae-DisplayName",
                                        LDAPAttrTransform.STRING,
                                        null);
  /** Attr used for OS version attribute at machine */
  private static final AttrDefn<String> MACHINE_OSVERSION
                 = new AttrDefn<String>("$osVersion",
                                        "pae-OSVersion",
                                        LDAPAttrTransform.STRING,
                                        null);
  /** Attr used for ip address attribute at machine */
  private static final AttrDefn<String> MACHINE_IPHOSTNUMBER
                 = new AttrDefn<String>("$ipHostNumber",
                                        "ipHostNumber",
                                        LDAPAttrTransform.STRING,
                                        null);
  /** Attr used for server desktop mode attribute at machine */
  private static final AttrDefn<Boolean> MACHINE_SERVER_DESKTOP_MODE
               = new AttrDefn<Boolean>("$serverInDesktopMode",
                                       "pae-ServerInDesktopMode",
                                       LDAPAttrTransform.BOOLEAN,
                                       false);
  /** Entity used for machine creation */
  private static final DALEntityDefinition MACHINE_CREATE_DEFN
                = new DALEntityDefinition(LocalLDAPObjectStoreFactories.PM,
           MACHINE_DESCRIPTION,
           MACHINE_PROTOCOL,
           MACHINE_MSG_SEC_ID,
           MACHINE_MSG_SEC_PUB_KEY,
           MACHINE_DISPLAY_NAME,
           MACHINE_OSVERSION,
           MACHINE_IPHOSTNUMBER);

  /**
    * Base API context used by this util
    */
   private final ViewAPIContext ctx;

   /**
    * Constructor for this util
    * @param ctx viewapi context
    */
   public RegistrationUtil(final ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * Class to store server group data
    */
   private static class ServerGroup {
      /** Server group CN attr */
      private final String serverGroupCN;
      /** Server group access group DN */
      private final String accessGroupDN;
      /**
       * Constructor for ServerGroup class
       * @param serverGroupCN server group's CN attr
       * @param accessGroupDN server group's access group DN attr
       */
      private ServerGroup(final String serverGroupCN,
                          final String accessGroupDN) {
         this.serverGroupCN = serverGroupCN;
         this.accessGroupDN = accessGroupDN;
      }
   }

   /**
    * Registration result class
    */
   public static class RegistrationResult {
      /** Machine CN attr */
      public final String machineCN;
      /** Pairing token attr */
      public final String pairingToken;
      /** Constructor */
      public RegistrationResult(final String machineCN,
                         final String pairingToken) {
         this.machineCN = machineCN;
         this.pairingToken = pairingToken;
      }
   }

   /** Generates Agent configax file (valid version only for 1.0) */
   private static class AgentConfigurationBlob {
      /**
       * Collects key/value pairs for the agent configuration blob. Keys are limited to letters,
       * digits, '_', '-' and '.', and values to printable ASCII plus blanks. Neither can contain a
       * newline, and keys cannot contain ':', so every pair stays on its own "key:value" line.
       */
      private final Map<String, String> values = new HashMap<String, String>();
      public void add(final String key, final String value) {
         if (key == null || !key.matches("[A-Za-z0-9_\\-\\.]+")) {
            throw new IllegalArgumentException("Invalid key: " + key);
         }
         // A null value is dropped without error, so optional fields such as source or osVersion
         // are left out of the blob. An empty string passes the value check and is stored. Adding
         // an existing key replaces its earlier value.
         if (value == null) {
            return;
         }
         if (!value.matches("[\\p{Graph}\\p{Blank}]*")) {
            throw new IllegalArgumentException("Invalid value: " + value);
         }
         values.put(key, value);
      }
      private byte[] getBytes() {
         StringBuilder map = new StringBuilder();
         // Lines come out in HashMap iteration order, not in the order they were added, so a
         // reader must not depend on line order.
         for (Map.Entry<String, String> entry : values.entrySet()) {
            map.append(entry.getKey()).append(":");
            map.append(entry.getValue()).append("\n");
         }
         ByteBuffer buf = UTF8.encode(map.toString());
         byte[] bytes = new byte[buf.remaining()];
         buf.get(bytes, 0, bytes.length);
         return bytes;
      }
      @Override
      public String toString() {
         // Format is "1:" + Base64(payload) + ":" + MD5 hex of the raw payload. The digest covers
         // the unencoded bytes, not the Base64 text. For example, {source=api} gives the 11-byte
         // payload "source:api\n", and the result is "1:" + its Base64 + ":" + a 32-char hex
         // digest.
         byte[] bytes = getBytes();
         String encodedBytes = new String(Base64.encode(bytes), UTF8);
         String md5 = DigestUtils.md5Hex(bytes);
         StringBuilder result = new StringBuilder();
         result.append("1:");
         result.append(encodedBytes);
         result.append(":");
         result.append(md5);
         return result.toString();
      }
   }

   /**
    * Generate the agent registry file for the specified group,
    * machine ID and private key
    * @param serverGroup server group the machine joins, may be null
    * @param machineId ID of the machine being registered
    * @param agentPrivKey agent private key as a string
    * @return base64 encoded registry file
    */
   private String generateRegfile(final ServerGroup serverGroup,
                                  final String machineId,
                                  final String agentPrivKey) {
      Map<String,String> params = new HashMap<String,String>();
      params.put("AgentID", machineId);
      params.put("AgentPrivateKey", agentPrivKey);
      if (serverGroup != null) {
         params.put("ServerGroupID", serverGroup.serverGroupCN);
      }
      /* Read common config params into templates */
      DALObjectStore commonConfigStore = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(ctx.getDALContext(),
                              AttrDefn.asList(BROKER_PUBLIC_KEY, AGENT_ASYNC_SESSION_INTERVAL, MSG_SEC_POLICY));
      // One read of the common config supplies all three settings. The async interval defaults to
      // 150 and the message security mode defaults to "ON" when the attributes are unset.
      DALObjectStore.DALPartialObject commonConfigPO = commonConfigStore.get(null);
      String brokerPublicKey = commonConfigPO.get(BROKER_PUBLIC_KEY);
      params.put("BrokerPublicKey", brokerPublicKey);
      String asyncSessionSeconds = Integer.toString(commonConfigPO.get(AGENT_ASYNC_SESSION_INTERVAL));
      params.put("AsyncSessionSeconds", asyncSessionSeconds);
      String msgSecurityMode = commonConfigPO.get(MSG_SEC_POLICY);
      params.put("MSMode", msgSecurityMode);

      /* Read all broker names */
      DALObjectStore csStore = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.createObjectStore(ctx.getDALContext(),
                              AttrDefn.asList(BROKER_DNS_NAME_FOR_AGENT));
      // Only entries whose CS_TYPE and GATEWAY_TYPE are both not 1 are listed as brokers the agent
      // may connect to.
      final AttrFilter filter = AttrFilter.And(AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, 1),
                                               AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, 1));
      try (DALObjectStore.DALPagedResult pr = csStore.filter(filter)) {
         StringBuilder serverDNs = new StringBuilder();
         for (DALObjectStore.DALPartialObject po : pr) {
            // DNS names are joined with single spaces. If no server matches, BrokerDNSNames is an
            // empty string.
            if (serverDNs.length() > 0) {
               serverDNs.append(" ");
            }
            serverDNs.append((String) po.get(BROKER_DNS_NAME_FOR_AGENT));
         }
         params.put("BrokerDNSNames", serverDNs.toString());
      }
      // The template is loaded from the classpath root. Any failure while loading or rendering it,
      // including I/O, becomes an unexpected fault.
      Configuration fileConfig = new freemarker.template.Configuration();
      fileConfig.setClassForTemplateLoading(RegistrationUtil.class, "/");
      fileConfig.setDefaultEncoding("UTF-8");
      try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
              Writer writer = new OutputStreamWriter(stream)) {
         Template regTemplate = fileConfig.getTemplate("registry.template");
         regTemplate.process(params, writer);
         stream.flush();
         // The rendered template is Base64 encoded so that it passes the blob's printable-value
         // check when added under "registry".
         return Base64.encodeToString(stream.toByteArray());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unable to encode regfile.");
      }
   }

   /**
    * Register a server with an optional group
    * @return {@link #RegistrationResult}
    */
   private RegistrationResult registerServer(final String dnsname,
                                             final String osVersionInternal,
                                             final Boolean serverOSAsDesktop,
                                             final ServerGroup serverGroup,
                                             final String source) {
      // The random UUID is the machine CN, the suffix of the "agent/" message security identity,
      // and the ID written into the regfile, so all three always match.
      String machineid = UUID.randomUUID().toString();
      KeyPair pair;
      try {
         pair = JMSMessageSecurity.makeKeyPair();
      } catch (MessageSecurityException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to create key pair");
      }
      // The blob is built, including the template render and common config reads, before anything
      // is written. A failure there leaves no machine entry behind.
      AgentConfigurationBlob blob = new AgentConfigurationBlob();
      // The private key leaves this method only inside the blob returned to the caller. Only the
      // public key is stored on the machine entry.
      blob.add("registry", generateRegfile(serverGroup, machineid, JMSMessageSecurity.keyToString(pair.getPrivate())));
      blob.add("source", source);
      blob.add("osVersion", osVersionInternal);
      String blobString = blob.toString();
      DALObjectStore machineStore = MACHINE_CREATE_DEFN.getObjectStore(ctx.getDALContext());
      DALObjectStore.DALPartialObject machinePO = machineStore.createPartialObject(machineid);
      // The DNS name is used for the description, the IP host number and the display name alike.
      machinePO.set(MACHINE_DESCRIPTION, dnsname);
      machinePO.set(MACHINE_IPHOSTNUMBER, dnsname);
      machinePO.set(MACHINE_DISPLAY_NAME, dnsname);
      machinePO.set(MACHINE_MSG_SEC_ID, "agent/" + machineid);
      machinePO.set(MACHINE_MSG_SEC_PUB_KEY, JMSMessageSecurity.keyToString(pair.getPublic()));
      machinePO.set(MACHINE_OSVERSION, osVersionInternal);
      machinePO.set(MACHINE_PROTOCOL, "XP_RDP");
      if (serverGroup != null) {
         machinePO.set(DesktopEntityDefinition.A_FOLDER_DN, serverGroup.accessGroupDN);
      }
      machinePO.set(MACHINE_SERVER_DESKTOP_MODE, serverOSAsDesktop);
      // The machine entry must exist before its DN is added to the server group below. If the
      // group write fails, the machine entry stays created.
      machinePO.create();

      if (serverGroup != null) {
         DALObjectStore serverGroupStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(ctx.getDALContext(),
                                                                                           AttrDefn.emptyCollection());
         DALObjectStore.DALPartialObject serverGroupPO = serverGroupStore.createPartialObject(serverGroup.serverGroupCN);
         // The change-tracking set records only the addition of this machine's DN, so the write
         // changes the group's machine list by one entry.
         ChangeTrackingSet<String> newMachines = new HashChangeTrackingSet<String>();
         newMachines.add(LocalLDAPObjectStoreFactories.PM.getDN(machineid));
         serverGroupPO.set(DesktopEntityDefinition.MACHINE_DNS, newMachines);
         serverGroupPO.write();
      }
      return new RegistrationResult(machineid, blobString);
   }

   /**
    * Figure out server group details from the input
    * @param desktop desktop the machine should join, may be null
    * @return server group of the desktop, or null if no desktop is given
    */
   private ServerGroup getServerGroup(final DesktopId desktop) {
      // No desktop means the machine is registered without a server group.
      if (desktop == null) {
         return null;
      }
      DesktopIdX idX = new DesktopIdX(desktop);
      try {
         DALObjectStore entitlementObjectStore = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.createObjectStore(ctx.getDALContext(),
            AttrDefn.asList(DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT, DesktopEntityDefinition.IS_DELETING));
         DALObjectStore.DALPartialObject desktopPO = entitlementObjectStore.get(idX.getInternalId());
         // A desktop that is being deleted is rejected before its server group is read.
         if ((Boolean) desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
            throw FaultUtil.createInvalidRequest("Specified desktop is being deleted.");
         }
         String serverGroupCN = (String) desktopPO.get(DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT);
         // An entitlement with no farm CN is reported as "not found", the same fault as a missing
         // desktop.
         if (serverGroupCN == null) {
            throw FaultUtil.createEntityNotFound(desktop, "Unable to find specified desktop.");
         }
         DALObjectStore serverGroupObjectStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(ctx.getDALContext(),
                 AttrDefn.asList(DesktopEntityDefinition.A_FOLDER_DN,
                                 DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE,
                                 DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
         DALObjectStore.DALPartialObject serverGroupPO = serverGroupObjectStore.get(serverGroupCN);
         // Only MANUAL pools with an UNMANAGED source accept registration. StringUtils.equals
         // treats a missing attribute as a mismatch instead of throwing.
         if (!StringUtils.equals("MANUAL", (CharSequence) serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE)) ||
             !StringUtils.equals("UNMANAGED", (CharSequence) serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE))) {
            throw FaultUtil.createInvalidRequest("Unable to register machine in specified desktop.");
         }
         return new ServerGroup(serverGroupCN,(String) serverGroupPO.get(DesktopEntityDefinition.A_FOLDER_DN));
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktop, "Failed to find desktop");
      }
   }


   /**
    * Register a physical machine to the server
    * @param dnsName Fully qualified DNS name of the machine
    *                that is being registered
    * @param osVersion OS version of the machine being registered
    * @param desktop Desktop to which the machine should be added
    *                if this is null, the machine is not added to a desktop
    *                if the desktop is specified, it must belong to a MANUAL Unmanaged pool
    * @param source  An optional string that describes
    *                how the machine was registered
    * @return registration result object
    */
   public RegistrationResult registerMachine(final String dnsName,
                                             final String osVersion,
                                             final DesktopId desktop,
                                             final String source) {
      // The desktop is resolved first, so an invalid or deleting desktop is reported before the OS
      // check.
      ServerGroup serverGroup = getServerGroup(desktop);
      String osVersionInternal = MachineUtil.getInternalOSString(osVersion);
      Boolean serverOSAsDesktop = null;
      // Terminal-services operating systems are accepted here only when single-user mode is
      // enabled, and are then flagged as servers in desktop mode. Other operating systems leave
      // the flag null.
      if (MachineUtil.isTerminalServicesOS(osVersionInternal)) {
         if (!RDSServerManagerUtil.getEnableServerInSingleUserMode()) {
            throw FaultUtil.createInvalidRequest("Unable to " +
                    "register machine as specified operating system " +
                    "is not a valid machine operating system.");
         }
         serverOSAsDesktop = true;
      }
      return registerServer(dnsName, osVersionInternal, serverOSAsDesktop, serverGroup, source);
   }


   /**
    * Figure out server group details from the input
    * @param farmId farmId of the farm
    * @return {@link #ServerGroup} object
    */
   private ServerGroup getServerGroup(final FarmId farmId) {
      if (farmId == null) {
         return null;
      }
      FarmIdX idX = new FarmIdX(farmId);

      try {
         DALObjectStore farmObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY.getObjectStore(ctx.getDALContext());
         DALObjectStore.DALPartialObject farmPO = farmObjectStore.get(idX.getInternalId(),
                   AttrDefn.asList(FarmEntityDefinition.FARMINFO_FOLDER_DN,
                           FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE));

         // FarmManagerUtil.validate decides whether this farm can accept the server, and any fault
         // it raises reaches the caller.
         FarmManagerUtil.validate(farmId, farmPO);

         // The farm's internal ID serves as the server group CN that is written into the regfile
         // and used for the group update.
         return new ServerGroup(idX.getInternalId(), (String) farmPO.get(FarmEntityDefinition.FARMINFO_FOLDER_DN));

      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmId, "Failed to find farm");
      }
   }

   /**
    * Register an RDS server
    * @param dnsName          Fully qualified DNS name of the machine
    *                         that is being registered
    * @param osVersion        OS version of the machine being registered
    * @param farm             Farm id to which the machine should be added
    * @param source           An optional string that describes
    *                         how the machine was registered
    * @return registration result object {@link RegistrationResult}
    */
   public RegistrationResult registerRDSServer(final String dnsName,
                                               final String osVersion,
                                               final FarmId farm,
                                               final String source) {
       ServerGroup serverGroup = getServerGroup(farm);
       String osVersionInternal = MachineUtil.getInternalOSString(osVersion);
       // RDS servers never set desktop mode, so the flag is written as null. A null farm registers
       // the server with no group.
       return registerServer(dnsName, osVersionInternal, null, serverGroup, source);
   }
}
