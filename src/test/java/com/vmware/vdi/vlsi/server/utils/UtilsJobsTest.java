/*
 * Drives the utility jobs of the started server over HTTP as an administrator and checks their
 * status codes and answers: advanced settings, category folders, cluster key and resource
 * settings, name validation, message clients, domains with their containers and instant-clone
 * domain administrators, certificate validation and log collector calls. Every request goes
 * through the shared call helper, which asserts the status and parses the body. Some tests first
 * write objects straight into the data layer through DALContext stores and then read them back
 * through the endpoints. Test data carries an "h8-" or "h10" prefix so the assertions can filter
 * out what other tests leave behind.
 */
package com.vmware.vdi.vlsi.server.utils;

import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.call;
import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.id;
import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.rest.VlsiSession;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The jobs of the utils managed objects through the started server. */
class UtilsJobsTest {

   @Test
   void advancedSettingsSetGetAndRefuseTheReadOnlyGuid() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      // A null entityId addresses the global settings; both keys must be accepted before the get
      // below can read them back.
      call(s, 200, "/AdvancedSettings/set", "{\"entityId\":null,\"values\":[{\"key\":\"clusterName\",\"value\":\"h8-pod\"},"
            + "{\"key\":\"hydraBaseUrl\",\"value\":\"https://hydra.h8.test\"}]}");
      JsonElement got = call(s, 200, "/AdvancedSettings/get", "{\"entityId\":null,\"names\":[\"clusterName\",\"hydraBaseUrl\"]}");
      // Each key is paired with the value at the same index of the answer and the pairs are
      // sorted, so the answer may list the settings in any order; a repeated key would always pair
      // with its first value through indexOf.
      assertEquals(List.of("clusterName=h8-pod", "hydraBaseUrl=https://hydra.h8.test"), values(got, "key").stream()
            .map(k -> k + "=" + values(got, "value").get(values(got, "key").indexOf(k))).sorted().toList());
      // The set is refused with 400 because clusterGUID is one of the settings the code will not
      // write.
      call(s, 400, "/AdvancedSettings/set", "{\"entityId\":null,\"values\":[{\"key\":\"clusterGUID\",\"value\":\"x\"}]}");
      // An operation name the code does not know is refused with 400 rather than ignored.
      call(s, 400, "/AdvancedSettings/perform", "{\"entityId\":null,\"operationName\":\"h8\",\"parameters\":[]}");
   }

   @Test
   void categoryFoldersOfApplicationsAndDesktops() throws Exception {
      // Writes go straight to the application store, bypassing the endpoints, so the list below
      // must find folders it was never told about through the API.
      DALContext dal = new DALContext(null);
      DALObjectStore apps = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(dal);
      // "h8-office" is given twice so the list must collapse duplicates; each application gets a
      // random UUID name, so the three creates never clash with each other or with earlier runs.
      for (String folder : new String[] { "h8-office", "h8-tools", "h8-office" }) {
         DALObjectStore.DALPartialObject po = apps.createPartialObject("h8-app-" + UUID.randomUUID());
         po.set(DesktopEntityDefinition.CATEGORY_FOLDER, folder);
         po.create();
      }
      // The JSON array of names is flattened by stripping brackets and quotes and splitting on
      // commas; a folder name containing a comma would split into two entries.
      List<String> folders = List.of(call(VlsiSession.administrator(), 200, "/CategoryFolder/list", "{}").toString()
            .replaceAll("[\\[\\]\"]", "").split(","));
      // Only the "h8-" folders are compared, so folders made by other tests do not matter; the
      // duplicate must appear once.
      assertEquals(List.of("h8-office", "h8-tools"), folders.stream().filter(f -> f.startsWith("h8-")).toList());
   }

   @Test
   void clusterKeyResourceSettingsAndNameValidation() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      assertTrue(call(s, 200, "/Cluster/getPublicKey", "{}").getAsJsonObject().get("key").getAsString()
            .startsWith("-----BEGIN PUBLIC KEY-----"));
      // The resource settings come back with a forced logoff timeout of 5 minutes when nothing has
      // changed them.
      assertEquals(5, call(s, 200, "/ResourceSettings/get", "{}").getAsJsonObject().getAsJsonObject("logoffSettings")
            .get("forcedLogoffTimeoutMinutes").getAsInt());
      // An application name entry "h8-taken" is placed in the directory so the validator has one
      // name already in use.
      DALObjectStore.DALPartialObject app = ApplicationEntityDefinition.APPLICATION_NAME_ENTITY.getObjectStore(
            new DALContext(null)).createPartialObject("h8-taken-" + UUID.randomUUID());
      app.set(ApplicationEntityDefinition.CN_NAME, "h8-taken");
      app.create();
      // name, type, unique
      String[][] names = { { "h8-free", "DESKTOP", "true" }, { "h8-free", "FARM", "true" },
            { "h8-free", "MACHINE", "true" }, { "H8-TAKEN", "APPLICATION", "false" }, { "h8-taken", "FARM", "true" } };
      // Rows: a free name is unique for every type; "H8-TAKEN" as APPLICATION is not, so the check
      // ignores case; "h8-taken" as FARM is unique, so the check is made per type.
      for (String[] name : names) {
         // isUnique is compared as JSON text ("true" or "false"), and the joined row becomes the
         // failure message.
         assertEquals(name[2], call(s, 200, "/Validator/validateName", "{\"spec\":{\"name\":\"" + name[0]
               + "\",\"type\":\"" + name[1] + "\"}}").getAsJsonObject().get("isUnique").toString(), String.join(" ", name));
      }
   }

   @Test
   void messageClientsRefuseWhatTheCodeChecks() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      // Refused because the client UUID is not a UUID and the certificate list is empty.
      call(s, 400, "/MessageClient/create", "{\"clientUuid\":\"h8\",\"clientType\":\"AGENT\",\"pemCertificates\":[]}");
      // A well-formed UUID with a certificate is still refused, this time for the unknown client
      // type.
      call(s, 400, "/MessageClient/create", "{\"clientUuid\":\"" + UUID.randomUUID()
            + "\",\"clientType\":\"h8\",\"pemCertificates\":[\"x\"]}");
   }

   /** The domain of the users of domain-users.properties: its containers and instant-clone domain administrators. */
   @Test
   void domainsContainersAndInstantCloneDomainAdministrators() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      JsonElement domains = call(s, 200, "/ADDomain/list", "{}");
      // The first domain listed must be the connection server's own domain; the whole list is the
      // failure message.
      assertEquals("VDI/CONNECTION_SERVER_DOMAIN", values(domains, "netBiosName").get(0) + "/"
            + values(domains, "domainType").get(0), domains.toString());
      // id returns the id as JSON text with its quotes, so this fragment can be spliced directly
      // into the request bodies below.
      String domain = "\"domain\":" + id(domains, 0);
      assertEquals(List.of("CN=Computers", "CN=Users"), values(call(s, 200, "/ADContainer/listByDomain", "{" + domain
            + "}"), "rdn"));
      assertEquals("CN=Computers", call(s, 200, "/ADContainer/getDefaultADContainer", "{" + domain + "}")
            .getAsJsonObject().get("rdn").getAsString());
      // A container name that is not in the domain answers 404.
      call(s, 404, "/ADContainer/findContainersByDomain", "{" + domain + ",\"containerName\":\"CN=h10\"}");
      // the untrusted-domain feature of the absent domain service is off
      call(s, 400, "/ADDomain/bind", "{\"adDomainSpec\":{\"dnsName\":\"h10.test\",\"netBiosName\":\"H10\"}}");
      // user, password, status: two administrators, a wrong password, a user already there
      String[][] admins = { { "alice", "Alice-Pass1", "200" }, { "helpdesk", "Helpdesk-Pass1", "200" },
            { "bob", "Alice-Pass1", "400" }, { "alice", "Alice-Pass1", "400" } };
      // The JSON text of every answer is kept, even the two 400 error bodies, so ids.get(1) is the
      // id of "helpdesk".
      List<String> ids = new ArrayList<>();
      for (String[] a : admins) {
         // The password travels as the Base64 of its bytes in utf8String, and each row gives the
         // status to expect: "bob" fails on the wrong password and the second "alice" fails
         // because she already exists.
         ids.add(call(s, Integer.parseInt(a[2]), "/InstantCloneEngineDomainAdministrator/create",
               "{\"domainAdministratorSpec\":{\"base\":{" + domain + ",\"userName\":\"" + a[0] + "\",\"password\":{"
               + "\"utf8String\":\"" + Base64.getEncoder().encodeToString(a[1].getBytes()) + "\"}}}}").toString());
      }
      // Only the two successful creations are listed; sorting removes any dependence on the order
      // of the answer.
      assertEquals(List.of("alice", "helpdesk"), values(call(s, 200, "/InstantCloneEngineDomainAdministrator/list", "{}"),
            "base.userName").stream().sorted().toList());
      // a new password, sent as a secure string
      call(s, 200, "/InstantCloneEngineDomainAdministrator/update", "{\"domainAdministratorId\":" + ids.get(1)
            + ",\"domainAdministratorInfoMap\":[{\"key\":\"base.password\",\"value\":{\"utf8String\":\""
            + Base64.getEncoder().encodeToString("Helpdesk-Pass1".getBytes()) + "\"}}]}");
      // a user name another administrator of the domain holds
      call(s, 400, "/InstantCloneEngineDomainAdministrator/update", "{\"domainAdministratorId\":" + ids.get(1)
            + ",\"domainAdministratorInfoMap\":[{\"key\":\"base.userName\",\"value\":\"ALICE\"}]}");
      // The get after the delete must answer 404, which shows the administrator is really gone and
      // not just hidden.
      call(s, 200, "/InstantCloneEngineDomainAdministrator/delete", "{\"domainAdministratorId\":" + ids.get(1) + "}");
      call(s, 404, "/InstantCloneEngineDomainAdministrator/get", "{\"domainAdministratorId\":" + ids.get(1) + "}");
   }

   /** validate finds the spec's type from its members and answers through that type's handler. */
   @Test
   void certificateValidateBySpecType() throws Exception {
      // Which handler answers depends only on the members of the spec, so each row sends a
      // different set of members.
      VlsiSession s = VlsiSession.administrator();
      // spec, status: a VC server the VC stand-in accepts, an unknown server type, a SAML server not reachable, no type
      String[][] specs = { { "\"serverName\":\"vc-h10.test\",\"port\":443,\"serverType\":\"VIRTUAL_CENTER\",\"useSSL\":true,"
            + "\"userName\":\"h10\",\"password\":{\"utf8String\":\"UHctMQ==\"}", "200" },
            { "\"serverName\":\"vc-h10.test\",\"serverType\":\"h10\"", "400" },
            { "\"metadataURL\":\"https://127.0.0.1:1/h10\",\"administratorURL\":\"https://127.0.0.1:1/h10\"", "500" },
            { "\"h10\":1", "400" } };
      // The 500 row points at port 1 on the loopback address, where no connection can be made; the
      // last row has no member from which a type can be found.
      for (String[] spec : specs) {
         call(s, Integer.parseInt(spec[1]), "/Certificate/validate", "{\"spec\":{" + spec[0] + "}}");
      }
   }

   @Test
   void logCollectorTasksAndComponentsAndRetiredViewComposer() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      // Task info needs no parameters and answers 200 even when no collection is running.
      call(s, 200, "/LogCollector/getTaskInfo", "{}");
      // An unknown component type ends in a 500 fault, not a 400.
      call(s, 500, "/LogCollector/getLogLevels", "{\"comp\":{\"logCollectorComponentType\":\"h8\"}}");
      // Both View Composer calls answer 500 whatever their input, even null.
      call(s, 500, "/ViewComposerDomainAdministrator/list", "{\"virtualCenterId\":null}");
      call(s, 500, "/Certificate/validateViewComposerLocalToVC", "{\"viewComposerWithVCSpec\":null}");
   }
}
