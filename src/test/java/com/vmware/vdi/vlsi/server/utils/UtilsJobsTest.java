package com.vmware.vdi.vlsi.server.utils;

import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.call;
import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.rest.VlsiSession;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The jobs of the utils managed objects through the started server. */
class UtilsJobsTest {

   @Test
   void advancedSettingsSetGetAndRefuseTheReadOnlyGuid() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      call(s, 200, "/AdvancedSettings/set", "{\"entityId\":null,\"values\":[{\"key\":\"clusterName\",\"value\":\"h8-pod\"},"
            + "{\"key\":\"hydraBaseUrl\",\"value\":\"https://hydra.h8.test\"}]}");
      JsonElement got = call(s, 200, "/AdvancedSettings/get", "{\"entityId\":null,\"names\":[\"clusterName\",\"hydraBaseUrl\"]}");
      assertEquals(List.of("clusterName=h8-pod", "hydraBaseUrl=https://hydra.h8.test"), values(got, "key").stream()
            .map(k -> k + "=" + values(got, "value").get(values(got, "key").indexOf(k))).sorted().toList());
      call(s, 400, "/AdvancedSettings/set", "{\"entityId\":null,\"values\":[{\"key\":\"clusterGUID\",\"value\":\"x\"}]}");
      call(s, 400, "/AdvancedSettings/perform", "{\"entityId\":null,\"operationName\":\"h8\",\"parameters\":[]}");
   }

   @Test
   void categoryFoldersOfApplicationsAndDesktops() throws Exception {
      DALContext dal = new DALContext(null);
      DALObjectStore apps = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(dal);
      for (String folder : new String[] { "h8-office", "h8-tools", "h8-office" }) {
         DALObjectStore.DALPartialObject po = apps.createPartialObject("h8-app-" + UUID.randomUUID());
         po.set(DesktopEntityDefinition.CATEGORY_FOLDER, folder);
         po.create();
      }
      List<String> folders = List.of(call(VlsiSession.administrator(), 200, "/CategoryFolder/list", "{}").toString()
            .replaceAll("[\\[\\]\"]", "").split(","));
      assertEquals(List.of("h8-office", "h8-tools"), folders.stream().filter(f -> f.startsWith("h8-")).toList());
   }

   @Test
   void clusterKeyResourceSettingsAndNameValidation() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      assertTrue(call(s, 200, "/Cluster/getPublicKey", "{}").getAsJsonObject().get("key").getAsString()
            .startsWith("-----BEGIN PUBLIC KEY-----"));
      assertEquals(5, call(s, 200, "/ResourceSettings/get", "{}").getAsJsonObject().getAsJsonObject("logoffSettings")
            .get("forcedLogoffTimeoutMinutes").getAsInt());
      for (String type : new String[] { "DESKTOP", "FARM", "MACHINE" }) {
         assertTrue(call(s, 200, "/Validator/validateName", "{\"spec\":{\"name\":\"h8-free\",\"type\":\"" + type
               + "\"}}").getAsJsonObject().get("isUnique").getAsBoolean(), type);
      }
   }

   @Test
   void messageClientsRefuseWhatTheCodeChecks() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      call(s, 400, "/MessageClient/create", "{\"clientUuid\":\"h8\",\"clientType\":\"AGENT\",\"pemCertificates\":[]}");
      call(s, 400, "/MessageClient/create", "{\"clientUuid\":\"" + UUID.randomUUID()
            + "\",\"clientType\":\"h8\",\"pemCertificates\":[\"x\"]}");
   }

   /**
    * The stand-in domain directory knows no domain this server can bind or administer (see the README), so these
    * jobs answer the code's own faults for a domain it does not know.
    */
   @Test
   void domainsContainersAndInstantCloneDomainAdministrators() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      String domain = "\"" + new ADDomainIdX("S-1-5-21-8").getId() + "\"";
      String[][] calls = { { "200", "/ADDomain/list", "{}" }, { "200", "/InstantCloneEngineDomainAdministrator/list", "{}" },
            { "400", "/InstantCloneEngineDomainAdministrator/create", "{\"domainAdministratorSpec\":{\"base\":{"
                  + "\"domain\":" + domain + ",\"userName\":\"h8-admin\",\"password\":{\"utf8String\":\"UHctMQ==\"}}}}" },
            { "404", "/InstantCloneEngineDomainAdministrator/get", "{\"domainAdministratorId\":\""
                  + new InstantCloneEngineDomainAdministratorIdX().getId() + "\"}" },
            { "400", "/ADDomain/bind", "{\"adDomainSpec\":{\"dnsName\":\"h8.test\",\"netBiosName\":\"H8\"}}" },
            { "404", "/ADDomain/unbind", "{\"adDomainId\":" + domain + "}" },
            { "404", "/ADContainer/listByDomain", "{\"domain\":" + domain + "}" },
            { "404", "/ADContainer/getDefaultADContainer", "{\"domain\":" + domain + "}" },
            { "404", "/ADContainer/findContainersByDomain", "{\"domain\":" + domain + ",\"containerName\":\"h8\"}" } };
      for (String[] c : calls) {
         call(s, Integer.parseInt(c[0]), c[1], c[2]);
      }
   }

   @Test
   void logCollectorTasksAndComponentsAndRetiredViewComposer() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      call(s, 200, "/LogCollector/getTaskInfo", "{}");
      call(s, 500, "/LogCollector/getLogLevels", "{\"comp\":{\"logCollectorComponentType\":\"h8\"}}");
      call(s, 500, "/ViewComposerDomainAdministrator/list", "{\"virtualCenterId\":null}");
   }
}
