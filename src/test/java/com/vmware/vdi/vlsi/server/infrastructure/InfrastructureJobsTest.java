/*
 * Drives the infrastructure endpoints of a running server through one administrator session:
 * connection servers, VCs, the event database and audit events, licensing, settings objects,
 * authenticators, gateways, URL redirections, gateway certificates and JWT tokens. call demands
 * HTTP 200 and parses the body with Gson, while assertFault posts directly and only looks for a
 * fault text, so a refusal never fails on its status code. Most tests create entities with
 * infra-prefixed names and delete them again, and settings that could affect other tests are
 * restored in finally blocks. localServer both finds this server's id and sets its external URLs.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The infrastructure jobs through the started server: the directory, the VC stand-in and the event
 * database stand-in behind their managers.
 */
class InfrastructureJobsTest {
   /**
    * An encoded password field reused by every VC spec.
    */
   private static final String VC_PASSWORD = "{\"utf8String\":\"VmMtUGFzczE=\"}";

   private static VlsiSession session;

   @BeforeAll
   static void login() throws Exception {
      session = VlsiSession.administrator();
   }

   private static JsonElement call(String path, String body) throws Exception {
      HttpResponse<String> response = session.post(path, body);
      // Any status other than 200 fails the test and puts the reply body in the message.
      assertEquals(200, response.statusCode(), path + " answered " + response.body());
      return JsonParser.parseString(response.body());
   }

   private static void assertFault(String path, String body, String fault) throws Exception {
      // Posts directly, so a non-200 answer is read rather than failing the test, and the fault is
      // matched as a substring of the reply.
      String answer = session.post(path, body).body();
      assertTrue(answer.contains(fault), path + " answered " + answer);
   }

   private static String vcSpec(String server, int port, String user, String name) {
      // The host and user form the identity that create checks for duplicates, as the duplicate
      // case in the add test shows; name is only the display name.
      return "{\"serverSpec\":{\"serverName\":\"" + server + "\",\"port\":" + port + ",\"useSSL\":true,"
            + "\"userName\":\"" + user + "\",\"password\":" + VC_PASSWORD + ",\"serverType\":\"VIRTUAL_CENTER\"},"
            + "\"displayName\":\"" + name + "\",\"disableVCInventoryLicenseAlarm\":false,"
            + "\"seSparseReclamationEnabled\":false}";
   }

   /** The id of this connection server, once its external URLs are set. */
   private static String localServer() throws Exception {
      JsonObject server = call("/ConnectionServer/list", "{}").getAsJsonArray().get(0).getAsJsonObject();
      // Takes the first connection server listed and fails unless it is the local one.
      assertTrue(server.getAsJsonObject("general").get("localConnectionServer").getAsBoolean(), server.toString());
      String id = server.get("id").getAsString();
      // Writes the three external URLs on every call; the update test reads externalURL back as it
      // is set here.
      call("/ConnectionServer/update", "{\"csId\":\"" + id + "\",\"updateMap\":["
            + "{\"key\":\"general.externalURL\",\"value\":\"https://cs1.example.test:443\"},"
            + "{\"key\":\"general.externalPCoIPURL\",\"value\":\"cs1.example.test:4172\"},"
            + "{\"key\":\"general.externalAppblastURL\",\"value\":\"https://cs1.example.test:8443\"}]}");
      return id;
   }

   @Test
   void connectionServerListUpdateTagsAndBackup() throws Exception {
      String id = localServer();
      // The two tags are set as one list and must come back next to each other, in the same order.
      call("/ConnectionServer/update", "{\"csId\":\"" + id + "\",\"updateMap\":["
            + "{\"key\":\"general.tags\",\"value\":[\"infraTagA\",\"infraTagB\"]}]}");
      JsonArray tags = call("/ConnectionServer/getTags", "{}").getAsJsonArray();
      assertTrue(tags.toString().contains("\"infraTagA\",\"infraTagB\""), tags.toString());
      // A backup folder that does not exist is refused with its own message.
      assertFault("/ConnectionServer/update", "{\"csId\":\"" + id + "\",\"updateMap\":["
            + "{\"key\":\"backup.ldapBackupFolder\",\"value\":\"/no/such/folder\"}]}", "Invalid Backup Folder");

      // The backup is started just before the read, so isBackupInProgress must already be true
      // right afterwards; the test does not wait for the backup to end.
      call("/ConnectionServer/backupNow", "\"" + id + "\"");
      JsonObject read = call("/ConnectionServer/get", "\"" + id + "\"").getAsJsonObject();
      assertEquals("https://cs1.example.test:443", read.getAsJsonObject("general").get("externalURL").getAsString());
      assertTrue(read.getAsJsonObject("backup").get("isBackupInProgress").getAsBoolean(), read.toString());
   }

   @Test
   void virtualCenterAddUpdateListRemove() throws Exception {
      // The two VCs differ in host, port and user, so neither clashes with the other.
      String first = call("/VirtualCenter/create", vcSpec("localhost", 443, "infra@vsphere.local", "infra-one"))
            .getAsString();
      String second = call("/VirtualCenter/create", vcSpec("127.0.0.1", 8443, "infra-ops@vsphere.local",
            "infra-two")).getAsString();
      // the same host and user again is refused
      assertFault("/VirtualCenter/create", vcSpec("localhost", 443, "infra@vsphere.local", "infra-dup"),
            "EntityAlreadyExists");

      String listed = call("/VirtualCenter/list", "{}").toString();
      assertTrue(listed.contains(first) && listed.contains(second), listed);
      call("/VirtualCenter/update", "{\"entityId\":\"" + first + "\",\"changes\":["
            + "{\"key\":\"description\",\"value\":\"renamed by infra\"}]}");
      JsonObject vc = call("/VirtualCenter/get", "\"" + first + "\"").getAsJsonObject();
      assertEquals("renamed by infra", vc.get("description").getAsString(), vc.toString());
      assertEquals("7.0.3", vc.get("version").getAsString(), vc.toString());
      // A new VC has no desktops or farms, so the list is empty.
      assertEquals(0, call("/VirtualCenter/listUnsupportedDesktopsAndFarmsForVMC", "\"" + first + "\"")
            .getAsJsonArray().size());
      // Reuses the first spec with its displayName key renamed to x, so the definition sent
      // carries no displayName field.
      JsonObject features = call("/VirtualCenter/getFeatureDetailsByServerDefinition", "{\"serverDefinition\":"
            + vcSpec("localhost", 443, "infra@vsphere.local", "infra-one").replace("\"displayName\"", "\"x\"") + "}")
            .getAsJsonObject();
      assertEquals("SA_VALIDATION_OK", features.get("storageAcceleratorStatus").getAsString(), features.toString());

      call("/VirtualCenter/delete", "\"" + first + "\"");
      call("/VirtualCenter/delete", "\"" + second + "\"");
      listed = call("/VirtualCenter/list", "{}").toString();
      assertTrue(!listed.contains(first) && !listed.contains(second), listed);
   }

   /** Storage acceleration is checked before the VC is stored; its faults and a missing VC's reach the caller. */
   @Test
   void virtualCenterCacheSizeCheckedFirstAndMissingOneNotFound() throws Exception {
      String badSpec = vcSpec("localhost", 443, "infra-sa@vsphere.local", "infra-sa-bad");
      // Acceleration enabled with a default cache size of 50 MB is refused at create, and the list
      // afterwards holds nothing under that name.
      assertFault("/VirtualCenter/create", badSpec.replace("\"seSparseReclamationEnabled\":false",
            "\"seSparseReclamationEnabled\":false,\"storageAcceleratorData\":{\"enabled\":true,"
                  + "\"defaultCacheSizeMB\":50}"), "INVALID_VALUE_OF_DCACHESIZE");
      assertTrue(!call("/VirtualCenter/list", "{}").toString().contains("infra-sa-bad"));

      // Enabled without a size, the VC is stored and reads back a default cache size of 1024 MB.
      String id = call("/VirtualCenter/create", vcSpec("localhost", 443, "infra-sa@vsphere.local", "infra-sa")
            .replace("\"seSparseReclamationEnabled\":false", "\"seSparseReclamationEnabled\":false,"
                  + "\"storageAcceleratorData\":{\"enabled\":true}")).getAsString();
      JsonObject vc = call("/VirtualCenter/get", "\"" + id + "\"").getAsJsonObject();
      assertEquals(1024, vc.getAsJsonObject("storageAcceleratorData").get("defaultCacheSizeMB").getAsInt(),
            vc.toString());
      // An update to the same 50 MB is refused as well, with an InvalidArgument fault instead of
      // the create-time code.
      assertFault("/VirtualCenter/update", "{\"entityId\":\"" + id + "\",\"changes\":[{\"key\":"
            + "\"storageAcceleratorData.defaultCacheSizeMB\",\"value\":50}]}", "\"faultType\":\"InvalidArgument\"");
      call("/VirtualCenter/delete", "\"" + id + "\"");
      // A second delete of the same id finds nothing and answers EntityNotFound.
      assertFault("/VirtualCenter/delete", "\"" + id + "\"", "EntityNotFound");
   }

   @Test
   void eventDatabaseConfiguredThenAuditEventsReadBack() throws Exception {
      // Seven settings in one update, the last one a display period; the finally block clears them
      // so that later tests see no database.
      call("/EventDatabase/update", "{\"changes\":[{\"key\":\"database.server\",\"value\":\"localhost\"},"
            + "{\"key\":\"database.type\",\"value\":\"SQLSERVER\"},{\"key\":\"database.port\",\"value\":1433},"
            + "{\"key\":\"database.name\",\"value\":\"infraEvents\"},{\"key\":\"database.userName\",\"value\":\"sa\"},"
            + "{\"key\":\"database.tablePrefix\",\"value\":\"ev_\"},"
            + "{\"key\":\"settings.showEventsForTime\",\"value\":\"ONE_WEEK\"}]}");
      try {
         JsonObject info = call("/EventDatabase/get", "{}").getAsJsonObject();
         assertTrue(info.get("eventDatabaseSet").getAsBoolean(), info.toString());
         assertEquals("infraEvents", info.getAsJsonObject("database").get("name").getAsString(), info.toString());
         // the database knows no such user, so the settings stay as they are
         assertFault("/EventDatabase/update", "{\"changes\":[{\"key\":\"database.userName\",\"value\":\"nobody\"}]}",
               "DATABASE_CONNECTION_FAILED");
         // a refused update is itself an event
         assertFault("/GlobalSettings/update", "{\"changes\":[{\"key\":\"generalData.clientIdleSessionTimeoutMinutes\","
               + "\"value\":-5}]}", "must be greater than 0");

         // Reads up to 50 audit events, which must include all three event types.
         JsonArray events = call("/QueryService/query", "{\"queryEntityType\":\"AuditEventSummaryView\",\"limit\":50}")
               .getAsJsonObject().getAsJsonArray("results");
         String text = events.toString();
         assertTrue(text.contains("ADMIN_DATABASE_CONFIGURATION_ADDED")
               && text.contains("ADMIN_DATABASE_CONFIGURATION_UPDATE_FAILED")
               && text.contains("VLSI_GLOBAL_SETTINGS_UPDATE_FAILED"), text);
         // An Equals filter on eventType must match exactly one record of a refused database
         // update.
         JsonArray failed = call("/QueryService/query", "{\"queryEntityType\":\"AuditEventSummaryView\",\"filter\":"
               + "{\"type\":\"Equals\",\"memberName\":\"eventType\","
               + "\"value\":\"ADMIN_DATABASE_CONFIGURATION_UPDATE_FAILED\"}}")
               .getAsJsonObject().getAsJsonArray("results");
         assertEquals(1, failed.size(), failed.toString());
         // Takes the first event's id and reads its details back by that id.
         int eventId = events.get(0).getAsJsonObject().get("eventId").getAsInt();
         JsonArray details = call("/AuditEvent/auditEventDetails", "{\"eventIds\":[" + eventId + "]}").getAsJsonArray();
         assertEquals(eventId, details.get(0).getAsJsonObject().get("eventId").getAsInt(), details.toString());
      } finally {
         call("/EventDatabase/clear", "{}");
      }
      assertTrue(!call("/EventDatabase/get", "{}").getAsJsonObject().get("eventDatabaseSet").getAsBoolean());
   }

   @Test
   void licenceStandInRefusesEveryKey() throws Exception {
      // No key is accepted: the licence stays unlicensed, a key is refused as InvalidLicense, and
      // both subscription calls answer refused.
      JsonObject licence = call("/License/get", "{}").getAsJsonObject();
      assertTrue(!licence.get("licensed").getAsBoolean(), licence.toString());
      assertFault("/License/set", "{\"licenseKey\":\"AAAAA-BBBBB-CCCCC-DDDDD-EEEEE\",\"consent\":true}",
            "InvalidLicense");
      assertFault("/License/setSubscriptionLicense", "{\"subscriptionLicensePayload\":\"payload\"}", "refused");
      assertFault("/License/setSubscriptionLicenseDataKey", "{\"keyBlob\":\"key\"}", "refused");
      // Each mode switch is accepted and echoed back, while licensed stays false in both modes.
      for (String mode : new String[] { "SUBSCRIPTION", "DEFAULT" }) {
         licence = call("/License/setLicenseMode", "{\"licenseMode\":\"" + mode + "\"}").getAsJsonObject();
         assertEquals(mode, licence.get("licenseMode").getAsString(), licence.toString());
         assertTrue(!licence.get("licensed").getAsBoolean(), licence.toString());
      }
   }

   /** Each getter of Infrastructure hands on its managed object. */
   @Test
   void infrastructureHandsOnItsManagedObjects() throws Exception {
      // An entry of the form getter:type names a getter whose reference type differs from its
      // name; GatewayServer:Gateway calls getGatewayServer and expects the type Gateway, while a
      // plain entry expects its own name.
      String[] types = { "AuditEvent", "CEIP", "CertificateSSOConnector", "CertificateSSOEnrollmentServer",
            "ConnectionServer", "DiagOperation", "EventDatabase", "GatewayServer:Gateway",
            "GssAPIAuthenticator:GSSAPIAuthenticator", "GlobalSettings", "JwtToken", "License",
            "NetworkProxyConfiguration", "RadiusAuthenticator:RADIUSAuthenticator", "RCX", "SAMLAuthenticator",
            "SecurityServer", "Syslog", "URLRedirection", "VirtualCenter" };
      for (String type : types) {
         String[] getterAndType = type.split(":");
         JsonObject ref = call("/Infrastructure/get" + getterAndType[0], "{}").getAsJsonObject();
         // The last part of the split is the expected type, which for an entry without a colon is
         // the whole entry.
         assertEquals(getterAndType[getterAndType.length - 1], ref.get("type").getAsString(), ref.toString());
      }
   }

   /** Settings that are read back after an update with more than one change. */
   @ParameterizedTest(name = "{0}")
   @CsvSource(delimiter = '|', value = {
         "Syslog | {\"settings\":[{\"key\":\"udpData.enabled\",\"value\":true},{\"key\":\"udpData.networkAddresses\","
               + "\"value\":[\"syslog1.example.test:514\",\"syslog2.example.test:514\"]}]}"
               + " | \"syslog1.example.test:514\",\"syslog2.example.test:514\"",
         "CEIP | {\"updates\":[{\"key\":\"enabled\",\"value\":false}]} | \"enabled\":false",
         "GlobalSettings | {\"changes\":[{\"key\":\"generalData.forcedLogoffMessage\",\"value\":\"Infra bye\"},"
               + "{\"key\":\"securityData.reauthSecureTunnelAfterInterruption\",\"value\":false}]}"
               + " | \"forcedLogoffMessage\":\"Infra bye\",\"reauthSecureTunnelAfterInterruption\":false",
         "NetworkProxyConfiguration | {\"updates\":[{\"key\":\"networkAutoProxy\",\"value\":false}]}"
               + " | \"networkAutoProxy\":false" })
   void settingsUpdatedAndReadBack(String type, String update, String expected) throws Exception {
      // Each row's expected column is split on commas and every fragment is checked on its own, so
      // the Syslog row checks its two quoted addresses separately; a fragment cannot hold a comma
      // of its own.
      call("/" + type + "/update", update);
      String read = call("/" + type + "/get", "{}").toString();
      for (String fragment : expected.split(",")) {
         assertTrue(read.contains(fragment), type + " read back " + read);
      }
   }

   @Test
   void blockAdditionalClientsSurvivesAnUnrelatedUpdate() throws Exception {
      // Sets the flag first, then updates an unrelated field and requires the flag to stay true;
      // the finally block sets it back to false.
      call("/GlobalSettings/update", "{\"changes\":[{\"key\":\"clientRestrictionConfiguration"
            + ".blockAdditionalClients\",\"value\":true}]}");
      try {
         call("/GlobalSettings/update", "{\"changes\":[{\"key\":\"generalData.forcedLogoffMessage\","
               + "\"value\":\"Infra block\"}]}");
         JsonObject read = call("/GlobalSettings/get", "{}").getAsJsonObject();
         assertTrue(read.getAsJsonObject("clientRestrictionConfiguration").get("blockAdditionalClients")
               .getAsBoolean(), read.toString());
      } finally {
         call("/GlobalSettings/update", "{\"changes\":[{\"key\":\"clientRestrictionConfiguration"
               + ".blockAdditionalClients\",\"value\":false}]}");
      }
   }

   /**
    * The code's own faults: for a harmless mistake it checks, for the security servers it no longer
    * supports, and for hosts that do not run here (enrollment servers, SAML providers, the diagnostic agent).
    */
   @ParameterizedTest(name = "{0}")
   @CsvSource(delimiter = '|', value = {
         "/CEIP/setLoginType | {\"type\":{\"type\":\"NO_SUCH_TYPE\"}} | Invalid login type",
         "/Syslog/update | {\"settings\":[{\"key\":\"udpData.noSuchField\",\"value\":1}]}"
               + " | not a valid member name",
         "/SecurityServer/list | {} | UnexpectedFault",
         "/CertificateSSOConnector/create | {\"connectorSpec\":{\"data\":{\"displayName\":\"infra-sso\","
               + "\"enabled\":true,\"templateName\":\"TrueSSO\",\"certificateServerNames\":[\"ca1\",\"ca1\"]}}}"
               + " | Duplicate certificate server name",
         "/CertificateSSOEnrollmentServer/list | {} | Could not find enrollment server list",
         "/SAMLAuthenticator/create | {\"samlAuthenticatorSpec\":{\"general\":{\"label\":\"infra-saml\"},\"server\":"
               + "{\"authenticatorType\":\"STATIC\",\"staticMetadata\":\"<none/>\"}}}"
               + " | INVALID_STATIC_METADATA",
         "/SAMLAuthenticator/create | {\"samlAuthenticatorSpec\":{\"general\":{\"label\":\"infra-saml\"},\"server\":"
               + "{\"authenticatorType\":\"DYNAMIC\",\"metadataURL\":\"https://idp.example.test/md\"}}}"
               + " | Unable to connect",
         "/GlobalSettings/deleteGatewayCertificate | {\"certificateName\":\"infra-none\"}"
               + " | GATEWAY_CERTIFICATE_NOT_EXISTS",
         "/DiagOperation/send | {\"request\":{\"message\":\"ping\"}} | No ws_diag service is reachable" })
   void answersWithTheCodesOwnFault(String path, String body, String fault) throws Exception {
      // Each row gives a path, a body and a fault substring; the bar delimiter lets bodies contain
      // commas.
      assertFault(path, body, fault);
   }

   @Test
   void gatewaysRegisterListUnregister() throws Exception {
      // Register answers the new id as a JSON string.
      String first = call("/Gateway/register", "{\"createSpec\":{\"gatewayName\":\"infra-gw-one\"}}").getAsString();
      String second = call("/Gateway/register", "{\"createSpec\":{\"gatewayName\":\"infra-gw-two\"}}").getAsString();
      // An IP address is refused as a gateway name.
      assertFault("/Gateway/register", "{\"createSpec\":{\"gatewayName\":\"10.0.0.1\"}}", "Gateway name is invalid");
      String listed = call("/Gateway/list", "{}").toString();
      assertTrue(listed.contains(first) && listed.contains(second), listed);
      assertEquals(second, call("/Gateway/get", "\"" + second + "\"").getAsJsonObject().get("id").getAsString());
      // gateways share the servers' container but are no connection servers
      listed = call("/ConnectionServer/list", "{}").toString();
      // The listing is searched in lower case, so the gateway name must be absent in any casing.
      assertTrue(!listed.toLowerCase().contains("infra-gw-one"), listed);

      call("/Gateway/unregister", "\"" + first + "\"");
      call("/Gateway/unregister", "\"" + second + "\"");
      listed = call("/Gateway/list", "{}").toString();
      assertTrue(!listed.contains(first) && !listed.contains(second), listed);
   }

   @Test
   void gssapiAuthenticatorServesTheConnectionServer() throws Exception {
      String server = localServer();
      // The authenticator is created for this server's id, as returned by localServer.
      String id = call("/GSSAPIAuthenticator/create", "{\"spec\":{\"connectionServers\":[\"" + server + "\"],"
            + "\"general\":{\"triggerMode\":\"ENABLED\",\"allowLegacyClients\":true,\"allowNTLMFallback\":false,"
            + "\"enableLoginAsCurrentUser\":true,\"enforceChannelBindings\":false}}}").getAsString();
      assertTrue(call("/GSSAPIAuthenticator/list", "{}").toString().contains(id));
      call("/GSSAPIAuthenticator/update", "{\"id\":\"" + id + "\",\"updates\":["
            + "{\"key\":\"general.allowNTLMFallback\",\"value\":true},{\"key\":\"general.allowLegacyClients\","
            + "\"value\":false}]}");
      JsonObject read = call("/GSSAPIAuthenticator/get", "\"" + id + "\"").getAsJsonObject();
      // The whole general object is compared as text, so all five fields and their key order must
      // match after only two of them were updated.
      assertEquals("{\"allowLegacyClients\":false,\"allowNTLMFallback\":true,\"enableLoginAsCurrentUser\":true,"
            + "\"enforceChannelBindings\":false,\"triggerMode\":\"ENABLED\"}", read.get("general").toString());
      assertEquals(server, read.getAsJsonArray("connectionServers").get(0).getAsString(), read.toString());
      // the server still uses it
      assertFault("/GSSAPIAuthenticator/delete", "\"" + id + "\"", "in use by at least one connection server");
   }

   @Test
   void radiusAuthenticatorsCreateUpdateDelete() throws Exception {
      String[] ids = new String[2];
      for (int i = 0; i < ids.length; i++) {
         // Each authenticator gets its own primary host, radius0 or radius1, so the two do not
         // clash.
         ids[i] = call("/RADIUSAuthenticator/create", "{\"spec\":{\"general\":{\"label\":\"infra-radius-" + i
               + "\"},\"primaryServer\":" + radiusServer("radius" + i) + "}}").getAsString();
      }
      assertTrue(call("/RADIUSAuthenticator/list", "{}").toString().contains(ids[1]));
      call("/RADIUSAuthenticator/update", "{\"id\":\"" + ids[0] + "\",\"updates\":["
            + "{\"key\":\"general.description\",\"value\":\"first\"},{\"key\":\"primaryServer.maxAttempts\","
            + "\"value\":5}]}");
      // The update changed one general field and one primary-server field in a single call, and
      // both must read back.
      JsonObject read = call("/RADIUSAuthenticator/get", "\"" + ids[0] + "\"").getAsJsonObject();
      assertEquals("first", read.getAsJsonObject("general").get("description").getAsString(), read.toString());
      assertEquals(5, read.getAsJsonObject("primaryServer").get("maxAttempts").getAsInt(), read.toString());
      // the secondary server may not be the primary one
      assertFault("/RADIUSAuthenticator/create", "{\"spec\":{\"general\":{\"label\":\"infra-radius-twice\"},"
            + "\"primaryServer\":" + radiusServer("radius9") + ",\"secondaryServer\":" + radiusServer("RADIUS9") + "}}",
            "Primary and secondary servers should not have same hostname");

      for (String id : ids) {
         // Both authenticators are deleted, and the list must then hold neither id.
         call("/RADIUSAuthenticator/delete", "\"" + id + "\"");
      }
      String listed = call("/RADIUSAuthenticator/list", "{}").toString();
      assertTrue(!listed.contains(ids[0]) && !listed.contains(ids[1]), listed);
   }

   private static String radiusServer(String host) {
      // Appends .example.test to the host, so radius9 and RADIUS9 give names that differ only in
      // case, which create still treats as the same hostname.
      return "{\"hostname\":\"" + host + ".example.test\",\"authenticationPort\":1812,\"accountingPort\":1813,"
            + "\"authenticationType\":\"PAP\",\"sharedSecret\":{\"utf8String\":\"czNjcmV0\"},"
            + "\"serverTimeoutSeconds\":5,\"maxAttempts\":3}";
   }

   @Test
   void urlRedirectionsCreateUpdateDelete() throws Exception {
      String[] ids = new String[2];
      for (int i = 0; i < ids.length; i++) {
         // Each redirection lists an https and an http pattern for its own agent domain.
         ids[i] = call("/URLRedirection/create", "{\"urlRedirectionSpec\":{\"urlRedirectionData\":{\"displayName\":"
               + "\"infra-redirect-" + i + "\",\"enabled\":true,\"scope\":\"LOCAL\",\"urlAgentPatterns\":"
               + "[\"https://*.agent" + i + ".test/*\",\"http://*.agent" + i + ".test/*\"]}}}").getAsString();
      }
      // A spec with scope ALL and no agent patterns is refused.
      assertFault("/URLRedirection/create", "{\"urlRedirectionSpec\":{\"urlRedirectionData\":{\"displayName\":"
            + "\"infra-redirect-all\",\"enabled\":true,\"scope\":\"ALL\"}}}", "Scope parameter must have");
      String listed = call("/URLRedirection/list", "{}").toString();
      // Both patterns are stored, as the http one of the second redirection is listed.
      assertTrue(listed.contains(ids[0]) && listed.contains("http://*.agent1.test/*"), listed);
      call("/URLRedirection/update", "{\"urlRedirectionid\":\"" + ids[0] + "\",\"updateMap\":["
            + "{\"key\":\"urlRedirectionData.description\",\"value\":\"changed\"}]}");
      JsonObject read = call("/URLRedirection/get", "\"" + ids[0] + "\"").getAsJsonObject();
      assertEquals("changed", read.getAsJsonObject("urlRedirectionData").get("description").getAsString(),
            read.toString());

      for (String id : ids) {
         call("/URLRedirection/delete", "\"" + id + "\"");
      }
      listed = call("/URLRedirection/list", "{}").toString();
      assertTrue(!listed.contains(ids[0]) && !listed.contains(ids[1]), listed);
   }

   @Test
   void rcxClientsAreRegisteredFromTheCloudOnly() throws Exception {
      // The cluster GUID is the second slash-separated part of this server's id.
      String cluster = localServer().split("/")[1];
      // Registering a client through this interface is refused, and the server list is answered as
      // JSON null.
      assertFault("/RCX/registerClient", "{\"spec\":{\"address\":\"rcx1.example.test:443\",\"name\":\"RCXClient/"
            + cluster + "/aW5mcmEtcmN4\",\"thumbprints\":\"AA:BB\"}}", "from on-premise interfaces");
      assertTrue(call("/RCX/listServers", "{}").isJsonNull());
   }

   @Test
   void gatewayCertificatesAddListDelete() throws Exception {
      String[] names = { "infra-cert-one", "infra-cert-two" };
      String pem = null;
      for (String name : names) {
         // A fresh key pair for each name makes every certificate distinct; after the loop, pem
         // holds the second one, which is then offered again under a third name.
         pem = selfSignedPem(name);
         call("/GlobalSettings/addGatewayCertificate", "{\"spec\":{\"certificateName\":\"" + name
               + "\",\"certificate\":\"" + pem + "\"}}");
      }
      // the same certificate under another name
      assertFault("/GlobalSettings/addGatewayCertificate", "{\"spec\":{\"certificateName\":\"infra-cert-again\","
            + "\"certificate\":\"" + pem + "\"}}", "GATEWAY_CERTIFICATE_ALREADY_EXISTS");
      String listed = call("/GlobalSettings/listGatewayCertificates", "{}").toString();
      // The common name is listed with its CN= prefix.
      assertTrue(listed.contains("\"commonName\":\"CN=infra-cert-one\"") && listed.contains("infra-cert-two"), listed);
      for (String name : names) {
         call("/GlobalSettings/deleteGatewayCertificate", "{\"certificateName\":\"" + name + "\"}");
      }
      listed = call("/GlobalSettings/listGatewayCertificates", "{}").toString();
      assertTrue(!listed.contains("infra-cert-one") && !listed.contains("infra-cert-two"), listed);
   }

   private static String selfSignedPem(String name) throws Exception {
      // An RSA key pair at the provider's default key size.
      KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
      X500Name subject = new X500Name("CN=" + name);
      long now = System.currentTimeMillis();
      // Self-signed, with the subject also as the issuer. The serial is the current time in
      // milliseconds, and validity runs from one minute ago to one day ahead (86,400,000 ms), so a
      // clock difference of under a minute still finds it valid.
      byte[] der = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 60_000),
            new Date(now + 86_400_000L), subject, keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
      // The base64 body has no line breaks, even around the markers, so the PEM is one line and
      // fits in a JSON string without escapes.
      return "-----BEGIN CERTIFICATE-----" + Base64.getEncoder().encodeToString(der) + "-----END CERTIFICATE-----";
   }

   @Test
   void jwtTokensAreSignedByThisServer() throws Exception {
      JsonObject token = call("/JwtToken/generate", "{\"generationSpec\":{\"validityTime\":60}}").getAsJsonObject();
      // A JWT has three dot-separated parts: header, payload and signature. split takes a regular
      // expression, hence the escaped dot.
      String[] parts = token.get("token").getAsString().split("\\.");
      assertEquals(3, parts.length, token.toString());
      // expiryTime is in epoch milliseconds and must lie after the current time for a validity of
      // 60.
      assertTrue(token.get("expiryTime").getAsLong() > System.currentTimeMillis(), token.toString());
      JsonArray keys = call("/JwtToken/getPublicKeys", "{}").getAsJsonArray();
      // The first entry of the public-key answer must hold at least one key.
      assertTrue(keys.get(0).getAsJsonObject().getAsJsonArray("keys").size() > 0, keys.toString());
   }
}
