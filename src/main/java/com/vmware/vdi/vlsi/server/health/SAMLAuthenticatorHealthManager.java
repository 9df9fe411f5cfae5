/*
 * Builds SAML authenticator health results by joining authenticator records from the LDAP-backed
 * info store with connection server data from the tracker store. getConnectionPOs lists the
 * tracker objects, splits each object id into a connection server name and an authenticator id,
 * and groups the resulting data by authenticator id. The private get fills one info object and
 * attaches the list found under that object's id. The public get fetches one authenticator and
 * filters the tracker listing to it. list builds the unfiltered map once and then walks every
 * authenticator. All reads go through the DALContext taken at construction.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.SAMLAuthenticatorIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.health.SAMLAuthenticatorHealthUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAMLAuthenticatorHealthManager {

   private static final SAMLAuthenticatorHealthUtil.SAMLAuthenticatorHealthInfoUtil INFO_UTIL =
         new SAMLAuthenticatorHealthUtil.SAMLAuthenticatorHealthInfoUtil();

   private static final SAMLAuthenticatorHealthUtil.ConnectionServerConnectionDataUtil CS_DATA_UTIL =
      new SAMLAuthenticatorHealthUtil.ConnectionServerConnectionDataUtil();

   private final DALContext ctx;

   public SAMLAuthenticatorHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx.getDALContext();
   }

   /**
    * Returns authenticator id to connection server data; a null samlId keeps every tracker object.
    * Authenticators without tracker objects get no key in the map.
    */
   private Map<String, List<SAMLAuthenticatorHealth.ConnectionServerConnectionData>> getConnectionPOs(String samlId) {
      Map<String, List<SAMLAuthenticatorHealth.ConnectionServerConnectionData>> result = new HashMap<>();
      // The store is opened from the combined definition so that each listed object carries both
      // the common and the certificate attributes.
      DALObjectStore csStore = SAMLAuthenticatorHealthEntityDefinition.SAML_CS_ENTITY_DEFINITION.getObjectStore(this.ctx);

      // List connection server POs, grouped by authenticator id and optionally filtered by samlId.
      try (DALObjectStore.DALPagedResult pr = csStore.list()) {
         for (DALObjectStore.DALPartialObject po : pr) {
            // Object ids are split on "|": "cs1|abc" gives connection server "cs1" and
            // authenticator "abc". An id without "|" makes index 1 throw
            // ArrayIndexOutOfBoundsException.
            String[] splitObjectId = po.getObjectId().split("\\|");
            String cbName = splitObjectId[0];
            String curSamlId = splitObjectId[1];

            if (samlId != null && !samlId.equals(curSamlId)) {
               continue;
            }

            // A list is created the first time an authenticator id is seen, so ids from the
            // filtered-out case never appear as keys.
            List<SAMLAuthenticatorHealth.ConnectionServerConnectionData> list = result.get(curSamlId);
            if (list == null) {
               list = new ArrayList<>();
               result.put(curSamlId, list);
            }

            SAMLAuthenticatorHealth.ConnectionServerConnectionData data = new SAMLAuthenticatorHealth.ConnectionServerConnectionData();
            data.id = new ConnectionServerIdX(cbName);
            data.name = cbName;
            // The common group must be read first, because it sets thumbprintAccepted, which the
            // next check depends on.
            CS_DATA_UTIL.read(data, SAMLAuthenticatorHealthEntityDefinition.SAML_CS_COMMON_ENTITY_DEFINITION, po);
            // Certificate details are only read when the thumbprint was not accepted.
            if (!data.thumbprintAccepted) {
               CS_DATA_UTIL.read(data, SAMLAuthenticatorHealthEntityDefinition.SAML_CS_CERT_ENTITY_DEFINTION, po);
            }
            list.add(data);
         }
      }
      // The try-with-resources closes the paged result before returning, including when a read
      // throws.
      return result;
   }

   /**
    * The authenticator's object id is the key into the tracker map. If there is no entry, csData
    * is null and is passed as-is to setConnectionServerData.
    */
   private SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo get(DALObjectStore.DALPartialObject po, Map<String, List<SAMLAuthenticatorHealth.ConnectionServerConnectionData>> idToCSData) {
      String id = po.getObjectId();
      SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo info = new SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo();
      info.id = new SAMLAuthenticatorIdX(id);

      // Read info data
      INFO_UTIL.read(info, SAMLAuthenticatorHealthEntityDefinition.SAML_INFO_ENTITY_DEFINITION, po);

      // Read connection server data
      List<SAMLAuthenticatorHealth.ConnectionServerConnectionData> csData = idToCSData.get(id);
      INFO_UTIL.setConnectionServerData(info, csData);

      return info;
   }

   /**
    * The internal id serves both as the LDAP key and as the tracker filter. ObjectNotFound raised
    * anywhere in the try becomes an entity-not-found fault that carries the caller's API id.
    */
   public SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo get(SAMLAuthenticatorId id) {
      SAMLAuthenticatorIdX idX = new SAMLAuthenticatorIdX(id);
      try {
         DALObjectStore store = SAMLAuthenticatorHealthEntityDefinition.SAML_INFO_ENTITY_DEFINITION.getObjectStore(this.ctx);
         String oId = idX.getInternalId();
         DALObjectStore.DALPartialObject po = store.get(oId);
         return this.get(po, this.getConnectionPOs(oId));
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "The specified SAML authenticator does not exist.");
      }
   }

   /**
    * The tracker map is built once before the loop, so each authenticator costs a map lookup
    * rather than another tracker listing. Its keys are authenticator ids taken from the tracker
    * object ids.
    */
   public SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo[] list() {
      List<SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo> result = new ArrayList<SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo>();
      Map<String, List<SAMLAuthenticatorHealth.ConnectionServerConnectionData>> guidToCSData = this.getConnectionPOs(null);
      DALObjectStore store = SAMLAuthenticatorHealthEntityDefinition.SAML_INFO_ENTITY_DEFINITION.getObjectStore(this.ctx);
      try (DALObjectStore.DALPagedResult pr = store.list()) {
         for (DALObjectStore.DALPartialObject po : pr) {
            result.add(this.get(po, guidToCSData));
         }
      }

      // An empty info store yields an empty array, not null.
      return result.toArray(new SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo[result.size()]);
   }
}
