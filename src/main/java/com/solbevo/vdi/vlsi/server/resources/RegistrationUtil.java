/*
 * Builds the pairing data that lets an agent machine join the broker, and records that machine in
 * the local LDAP store. registerMachine and registerRDSServer first resolve an optional server
 * group from a desktop or farm id, rejecting groups that cannot take a new machine, then hand off
 * to registerServer. registerServer makes a fresh id and key pair and renders a registry template
 * filled from common config and server properties. It packs that with the source and OS version
 * into a checksummed blob, creates the machine entry, and adds the machine's DN to the group when
 * one was resolved. The caller gets the new id and the blob string.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.dal.util.HashChangeTrackingSet;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import freemarker.template.Configuration;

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
 * Utility class to create registry blob and register machine in ldap.
 */
public class RegistrationUtil {

   /**
    * Used to encode the blob entries and to turn Base64 output into a String; its name also sets
    * the template loader's default encoding.
    */
   private static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * Read from the common config object in generateRegfile and rendered as a decimal string for
    * AsyncSessionSeconds.
    */
   private static final AttrDefn<Integer> AGENT_ASYNC_SESSION_INTERVAL = new AttrDefn<>(
         "$agentAsyncSession",
         "pae-AgentAsynchSessionIntervalSeconds",
         LDAPAttrTransform.INT,
         Integer.valueOf(150));

   private static final AttrDefn<String> MSG_SEC_POLICY = new AttrDefn<>(
         "$msgSecPolicy",
         "pae-MsgSecMode",
         LDAPAttrTransform.STRING,
         "ON");

   /**
    * Shares its LDAP attribute name with MACHINE_MSG_SEC_PUB_KEY, but this one is only read from
    * the common config store, while the other is written on the machine entry.
    */
   private static final AttrDefn<String> BROKER_PUBLIC_KEY = new AttrDefn<>(
         "$brokerPublicKey",
         "pae-MsgSecPublicKey",
         LDAPAttrTransform.STRING,
         null);

   /**
    * Read from each server properties entry that passes the filter in generateRegfile, and the
    * values are joined into BrokerDNSNames.
    */
   private static final AttrDefn<String> BROKER_DNS_NAME_FOR_AGENT = new AttrDefn<>(
         "$brokerDNS",
         "pae-AgentConnectToFQHN",
         LDAPAttrTransform.STRING,
         null);

   private static final AttrDefn<String> MACHINE_DESCRIPTION = new AttrDefn<>(
         "$description",
         "description",
         LDAPAttrTransform.STRING,
         null);

   private static final AttrDefn<String> MACHINE_PROTOCOL = new AttrDefn<>(
         "$protocol",
         "pae-thinProto",
         LDAPAttrTransform.STRING,
         null);

   private static final AttrDefn<String> MACHINE_MSG_SEC_ID = new AttrDefn<>(
         "$msgsecid",
         "pae-MsgSecIdentity",
         LDAPAttrTransform.STRING,
         null);

   private static final AttrDefn<String> MACHINE_MSG_SEC_PUB_KEY = new AttrDefn<>(
         "$msgsecpubkey",
         "pae-MsgSecPublicKey",
         LDAPAttrTransform.STRING,
         null);

   private static final AttrDefn<String> MACHINE_DISPLAY_NAME = new AttrDefn<>(
         "$displayName",
         "pae-DisplayName",
         LDAPAttrTransform.STRING,
         null);

   private static final AttrDefn<String> MACHINE_OSVERSION = new AttrDefn<>(
         "$osVersion",
         "pae-OSVersion",
         LDAPAttrTransform.STRING,
         null);

   /**
    * registerServer writes the supplied DNS name into this attribute as well as into the
    * description and display name.
    */
   private static final AttrDefn<String> MACHINE_IPHOSTNUMBER = new AttrDefn<>(
         "$ipHostNumber",
         "ipHostNumber",
         LDAPAttrTransform.STRING,
         null);

   private static final AttrDefn<Boolean> MACHINE_SERVER_DESKTOP_MODE = new AttrDefn<>(
         "$serverInDesktopMode",
         "pae-ServerInDesktopMode",
         LDAPAttrTransform.BOOLEAN,
         Boolean.FALSE);

   private static final String SERVERS_OU_RDN = "ou=servers";
   private static final String SERVER_GROUPS_OU_RDN = "ou=server groups";

   /**
    * Full DN of the servers container in the local LDAP partition, with the dc parts in lowercase;
    * it is passed to the template as ServersDN.
    */
   private static String getServerDn() {
      return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(SERVERS_OU_RDN, false);
   }

   private static String getServerGroupDn() {
      return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(SERVER_GROUPS_OU_RDN, false);
   }

   /**
    * Machine store definition used by registerServer to create the machine entry; it lists the
    * seven attributes declared above, from description to ipHostNumber.
    */
   private static final DALEntityDefinition MACHINE_CREATE_DEFN;
   static {
      MACHINE_CREATE_DEFN = new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.PM,
            MACHINE_DESCRIPTION,
            MACHINE_PROTOCOL,
            MACHINE_MSG_SEC_ID,
            MACHINE_MSG_SEC_PUB_KEY,
            MACHINE_DISPLAY_NAME,
            MACHINE_OSVERSION,
            MACHINE_IPHOSTNUMBER);
   }

   private final ViewAPIContext ctx;

   public RegistrationUtil(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * Result of resolving a desktop or farm. serverGroupCN names the group object the machine is
    * added to and goes into the template as ServerGroupID; accessGroupDN is written to the
    * machine's folder DN attribute.
    */
   private static class ServerGroup {

      private final String serverGroupCN;
      private final String accessGroupDN;

      private ServerGroup(String serverGroupCN, String accessGroupDN) {
         this.serverGroupCN = serverGroupCN;
         this.accessGroupDN = accessGroupDN;
      }
   }

   /**
    * machineCN is the random UUID used as the new machine entry's name and inside its message
    * security identity "agent/<uuid>"; pairingToken is the string from
    * AgentConfigurationBlob.toString.
    */
   public static class RegistrationResult {

      public final String machineCN;
      public final String pairingToken;

      public RegistrationResult(String machineCN, String pairingToken) {
         this.machineCN = machineCN;
         this.pairingToken = pairingToken;
      }
   }

   /**
    * Key/value entries handed to the agent; adding a duplicate key overwrites the earlier value.
    */
   private static class AgentConfigurationBlob {

      private final Map<String, String> values = new HashMap<>();

      public void add(String key, String value) {
         // Keys may hold only letters, digits, underscore, hyphen and dot, so they never contain
         // the ':' or newline that getBytes uses as separators.
         if (key == null || !key.matches("[A-Za-z0-9_\\-\\.]+")) {
            throw new IllegalArgumentException("Invalid key: " + key);
         }
         // A null value is dropped without error, so a null source, for example, leaves no
         // "source" entry in the blob.
         if (value == null) {
            return;
         }
         // Only printable characters, spaces and tabs pass, so a value can never hold a newline
         // that would break the one-entry-per-line layout; the empty string is allowed.
         if (!value.matches("[\\p{Graph}\\p{Blank}]*")) {
            throw new IllegalArgumentException("Invalid value: " + value);
         }
         values.put(key, value);
      }

      private byte[] getBytes() {
         StringBuilder map = new StringBuilder();
         // Each entry becomes "key:value\n". HashMap order is unspecified, so with source=cli and
         // osVersion=x the text may be "source:cli\nosVersion:x\n" or the reverse.
         for (Map.Entry<String, String> entry : values.entrySet()) {
            map.append(entry.getKey()).append(":");
            map.append(entry.getValue()).append("\n");
         }

         // Copies exactly the encoded bytes remaining in the buffer, since its backing array can
         // be longer than the content.
         ByteBuffer buf = RegistrationUtil.UTF8.encode(map.toString());
         byte[] bytes = new byte[buf.remaining()];
         buf.get(bytes, 0, bytes.length);
         return bytes;
      }

      /**
       * Formats the blob as "1:<base64 of entries>:<md5 hex of entries>".
       */
      @Override
      public String toString() {
         // The Base64 part and the MD5 part are computed from the same byte array, so whatever
         // order getBytes produced, the checksum matches the encoded text; md5Hex yields 32
         // lowercase hex characters.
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
    * Renders registry.template from the classpath root with ids, keys, DNs and broker settings and
    * returns the output Base64-encoded. ServerGroupID and ServerGroupsDN are put in only when
    * serverGroup is non-null, so the template sees neither for an ungrouped machine.
    */
   private String generateRegfile(ServerGroup serverGroup, String machineId, String agentPrivKey) {
      Map<String, String> params = new HashMap<>();
      params.put("AgentID", machineId);
      params.put("AgentPrivateKey", agentPrivKey);
      if (serverGroup != null) {
         params.put("ServerGroupID", serverGroup.serverGroupCN);
         params.put("ServerGroupsDN", getServerGroupDn());
      }
      params.put("ServersDN", getServerDn());

      DALObjectStore commonConfigStore = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(
            ctx.getDALContext(),
            AttrDefn.asList(BROKER_PUBLIC_KEY, AGENT_ASYNC_SESSION_INTERVAL, MSG_SEC_POLICY));
      // The common config store is read with a null id, as a single object holding the broker
      // public key, session interval and message security mode.
      DALObjectStore.DALPartialObject commonConfigPO = commonConfigStore.get(null);

      params.put("BrokerPublicKey", commonConfigPO.get(BROKER_PUBLIC_KEY));
      String asyncSessionSeconds = Integer.toString(commonConfigPO.get(AGENT_ASYNC_SESSION_INTERVAL));
      params.put("AsyncSessionSeconds", asyncSessionSeconds);
      params.put("MSMode", commonConfigPO.get(MSG_SEC_POLICY));

      DALObjectStore csStore = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.createObjectStore(
            ctx.getDALContext(),
            AttrDefn.asList(BROKER_DNS_NAME_FOR_AGENT));
      // Keeps only server properties entries whose connection server type and gateway type both
      // differ from 1.
      AttrFilter filter = AttrFilter.And(
            AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, 1),
            AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, 1));
      try (DALObjectStore.DALPagedResult pr = csStore.filter(filter)) {
         StringBuilder serverDNs = new StringBuilder();
         // Joins the names with single spaces and no trailing separator: entries cs1 and cs2 give
         // "cs1 cs2", and no matching entries give an empty string.
         for (DALObjectStore.DALPartialObject po : pr) {
            if (serverDNs.length() > 0) {
               serverDNs.append(" ");
            }
            serverDNs.append(po.get(BROKER_DNS_NAME_FOR_AGENT));
         }
         params.put("BrokerDNSNames", serverDNs.toString());
      }

      Configuration fileConfig = new Configuration();
      fileConfig.setClassForTemplateLoading(RegistrationUtil.class, "/");
      fileConfig.setDefaultEncoding(UTF8.name());

      try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
           Writer writer = new OutputStreamWriter(stream)) {
         // Any template, I/O or encoding failure in this block is rethrown as an unexpected fault.
         fileConfig.getTemplate("registry.template").process(params, writer);
         stream.flush();
         return Base64.encodeToString(stream.toByteArray());
      }
      catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unable to encode regfile.");
      }
   }

   /**
    * The private key goes only into the returned blob, while the public key is stored on the
    * machine entry under the message security identity "agent/<id>".
    */
   private RegistrationResult registerServer(
         String dnsname,
         String osVersionInternal,
         Boolean serverOSAsDesktop,
         ServerGroup serverGroup,
         String source) {
      // The same UUID serves as the machine's object name, as AgentID in the template and as the
      // returned machineCN.
      String machineid = UUID.randomUUID().toString();
      KeyPair pair;
      try {
         pair = JMSMessageSecurity.makeKeyPair();
      }
      catch (MessageSecurityException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to create key pair");
      }

      AgentConfigurationBlob blob = new AgentConfigurationBlob();
      // generateRegfile reads LDAP before anything is written, so a failure there leaves no
      // machine entry behind.
      blob.add(
            "registry",
            generateRegfile(serverGroup, machineid, JMSMessageSecurity.keyToString(pair.getPrivate())));
      blob.add("source", source);
      blob.add("osVersion", osVersionInternal);

      String blobString = blob.toString();
      DALObjectStore machineStore = MACHINE_CREATE_DEFN.getObjectStore(ctx.getDALContext());
      DALObjectStore.DALPartialObject machinePO = machineStore.createPartialObject(machineid);
      machinePO.set(MACHINE_DESCRIPTION, dnsname);
      machinePO.set(MACHINE_IPHOSTNUMBER, dnsname);
      machinePO.set(MACHINE_DISPLAY_NAME, dnsname);
      machinePO.set(MACHINE_MSG_SEC_ID, "agent/" + machineid);
      machinePO.set(MACHINE_MSG_SEC_PUB_KEY, JMSMessageSecurity.keyToString(pair.getPublic()));
      machinePO.set(MACHINE_OSVERSION, osVersionInternal);
      machinePO.set(MACHINE_PROTOCOL, "XP_RDP");
      // Without a group, the machine gets no folder DN and no group membership.
      if (serverGroup != null) {
         machinePO.set(DesktopEntityDefinition.A_FOLDER_DN, serverGroup.accessGroupDN);
      }
      // Null for ordinary desktop OS registrations and for RDS servers; true only for a terminal
      // services OS accepted in single-user mode.
      machinePO.set(MACHINE_SERVER_DESKTOP_MODE, serverOSAsDesktop);
      // The machine entry exists before the group is updated, so the DN added to the group refers
      // to a created object; the group write below does not undo this create if it fails.
      machinePO.create();
      if (serverGroup != null) {
         DALObjectStore serverGroupStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(
               ctx.getDALContext(),
               AttrDefn.emptyCollection());
         // The group is addressed by its CN with an empty attribute list, and only the member
         // attribute is set, to a change-tracking set holding the new machine's DN built from its
         // UUID.
         DALObjectStore.DALPartialObject serverGroupPO = serverGroupStore.createPartialObject(serverGroup.serverGroupCN);
         ChangeTrackingSet<String> newMachines = new HashChangeTrackingSet<>();
         newMachines.add(LocalLDAPObjectStoreFactories.PM.getDN(machineid));
         serverGroupPO.set(DesktopEntityDefinition.MACHINE_DNS, newMachines);
         serverGroupPO.write();
      }

      return new RegistrationResult(machineid, blobString);
   }

   /**
    * Returns null for a null desktop, so the machine registers without a group.
    */
   private ServerGroup getServerGroup(DesktopId desktop) {
      if (desktop == null) {
         return null;
      }
      DesktopIdX idX = new DesktopIdX(desktop);
      try {
         DALObjectStore entitlementObjectStore = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.createObjectStore(
               ctx.getDALContext(),
               AttrDefn.asList(
                     DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT,
                     DesktopEntityDefinition.IS_DELETING));
         DALObjectStore.DALPartialObject desktopPO = entitlementObjectStore.get(idX.getInternalId());
         // A desktop marked as deleting is rejected before its group is looked up.
         if (desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
            throw FaultUtil.createInvalidRequest("Specified desktop is being deleted.");
         }

         String serverGroupCN = desktopPO.get(DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT);
         // An entitlement without a farm CN is reported as not found, with the same fault type as
         // a missing desktop.
         if (serverGroupCN == null) {
            throw FaultUtil.createEntityNotFound(desktop, "Unable to find specified desktop.");
         }

         DALObjectStore serverGroupObjectStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(
               ctx.getDALContext(),
               AttrDefn.asList(
                     DesktopEntityDefinition.A_FOLDER_DN,
                     DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE,
                     DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
         DALObjectStore.DALPartialObject serverGroupPO = serverGroupObjectStore.get(serverGroupCN);
         // Only a group whose pool type is MANUAL and whose pool source is UNMANAGED can take a
         // registered machine; StringUtils.equals treats a missing attribute as a mismatch, so
         // such a group is rejected too.
         if (!StringUtils.equals("MANUAL", serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE))
               || !StringUtils.equals("UNMANAGED", serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE))) {
            throw FaultUtil.createInvalidRequest(
                  "Unable to register machine in specified desktop.");
         }
         return new ServerGroup(
               serverGroupCN,
               serverGroupPO.get(DesktopEntityDefinition.A_FOLDER_DN));
      }
      catch (ObjectNotFound e) {
         // A missing entitlement or group object becomes an entity-not-found fault naming the
         // desktop.
         throw FaultUtil.createEntityNotFound(desktop, "Failed to find desktop");
      }
   }

   /**
    * The group lookup and OS checks run before registerServer, so an invalid desktop or OS fails
    * before any key is made or entry written.
    */
   public RegistrationResult registerMachine(
         String dnsName,
         String osVersion,
         DesktopId desktop,
         String source) {

      ServerGroup serverGroup = getServerGroup(desktop);
      final String osVersionInternal = MachineUtil.getInternalOSString(osVersion);
      Boolean serverOSAsDesktop = null;
      // A terminal services OS is accepted only while single-user server mode is enabled, and then
      // the machine is flagged as a server in desktop mode; any other OS leaves the flag null.
      if (MachineUtil.isTerminalServicesOS(osVersionInternal)) {
         if (RDSServerManagerUtil.getEnableServerInSingleUserMode()) {
            serverOSAsDesktop = true;
         } else {
            throw FaultUtil.createInvalidRequest(
               "Unable to register machine as specified operating system is not a valid machine operating system.");
         }
      }

      return registerServer(dnsName, osVersionInternal, serverOSAsDesktop, serverGroup, source);
   }

   /**
    * The farm's internal id doubles as the group CN. Validation of the farm is delegated to
    * FarmManagerUtil.validate, which gets the folder DN and server pool type read here.
    */
   private ServerGroup getServerGroup(FarmId farm) {
      if (farm == null) {
         return null;
      }
      FarmIdX idX = new FarmIdX(farm);
      try {
         DALObjectStore farmObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY.getObjectStore(ctx.getDALContext());
         DALObjectStore.DALPartialObject farmPO = farmObjectStore.get(
            idX.getInternalId(),
            AttrDefn.asList(
               FarmEntityDefinition.FARMINFO_FOLDER_DN,
               FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE));

         FarmManagerUtil.validate(farm, farmPO);
         return new ServerGroup(idX.getInternalId(), farmPO.get(FarmEntityDefinition.FARMINFO_FOLDER_DN));
      }
      catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farm, "Failed to find farm");
      }
   }

   public RegistrationResult registerRDSServer(
         String dnsName,
         String osVersion,
         FarmId farm,
         String source) {

      ServerGroup serverGroup = getServerGroup(farm);
      final String osVersionInternal = MachineUtil.getInternalOSString(osVersion);

      // Unlike registerMachine, there is no OS check here, and the desktop-mode flag is always
      // null.
      return registerServer(dnsName, osVersionInternal, null, serverGroup, source);
   }
}
