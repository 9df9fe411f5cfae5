/*
 * Builds SAML authenticator health records by joining LDAP authenticator objects with tracker rows
 * for each connection server. Tracker object ids have the form "connectionServer|samlId".
 * getConnectionPOs splits each id and groups the rows by SAML id, and the private get attaches the
 * matching list to each authenticator. The public get reads one authenticator and only its rows.
 * list scans the tracker once and reuses the resulting map for every authenticator.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.solbevo.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth.ConnectionServerConnectionData;
import com.solbevo.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.solbevo.vdi.vlsi.server.entity.SAMLAuthenticatorIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.vdi.health.SAMLAuthenticatorHealthUtil.ConnectionServerConnectionDataUtil;
import com.solbevo.vdi.vlsi.server.vdi.health.SAMLAuthenticatorHealthUtil.SAMLAuthenticatorHealthInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAMLAuthenticatorHealthManager {

  private static final SAMLAuthenticatorHealthInfoUtil INFO_UTIL;
  static {
    INFO_UTIL = new SAMLAuthenticatorHealthInfoUtil();
  }

  private static final ConnectionServerConnectionDataUtil CS_DATA_UTIL;
  static {
    CS_DATA_UTIL = new ConnectionServerConnectionDataUtil();
  }

  private final DALContext ctx;

  /**
   * Keeps only the DAL context; every store lookup below resolves through it.
   */
  public SAMLAuthenticatorHealthManager(ViewAPIContext ctx) {
    this.ctx = ctx.getDALContext();
  }

  /**
   * A null samlId keeps every row; a non-null one keeps only rows whose second id segment equals
   * it.
   */
  private Map<String, List<ConnectionServerConnectionData>>
      getConnectionPOs(String samlId) {

    Map<String, List<ConnectionServerConnectionData>> result =
        new HashMap<String, List<ConnectionServerConnectionData>>();

    DALObjectStore csStore =
        SAMLAuthenticatorHealthEntityDefinition.SAML_CS_ENTITY_DEFINITION
            .getObjectStore(ctx);
    try (DALPagedResult pr = csStore.list()) {
      for (DALPartialObject po : pr) {
        // The pipe is escaped because split takes a regex. For example, "cs1|abc" gives cbName
        // "cs1" and curSamlId "abc".
        String[] splitObjectId = po.getObjectId().split("\\|");
        String cbName = splitObjectId[0];
        String curSamlId = splitObjectId[1];
        if (samlId != null && !samlId.equals(curSamlId)) {
          continue;
        }
        // Lists are created lazily, so only SAML ids that have at least one row get a map entry.
        List<ConnectionServerConnectionData> list = result.get(curSamlId);
        if (list == null) {
          list = new ArrayList<ConnectionServerConnectionData>();
          result.put(curSamlId, list);
        }

        ConnectionServerConnectionData data = new ConnectionServerConnectionData();
        // The connection server's id and display name both come from the first segment of the
        // tracker id.
        data.id = new ConnectionServerIdX(cbName);
        data.name = cbName;
        CS_DATA_UTIL.read(
            data,
            SAMLAuthenticatorHealthEntityDefinition.
            SAML_CS_COMMON_ENTITY_DEFINITION,
            po);

        // Certificate fields are read only when the thumbprint was not accepted; otherwise they
        // keep whatever values the new object started with.
        if (!data.thumbprintAccepted) {
          CS_DATA_UTIL.read(
              data,
              SAMLAuthenticatorHealthEntityDefinition.
              SAML_CS_CERT_ENTITY_DEFINTION,
              po);
        }

        list.add(data);
      }
    }

    return result;
  }

  /**
   * Keys the map by the authenticator's object id. When no tracker rows exist, csData is null and
   * is passed on as is.
   */
  private SAMLAuthenticatorHealthInfo get(
                                          DALPartialObject po,
                                          Map<String, List<ConnectionServerConnectionData>> idToCSData) {
    String id = po.getObjectId();

    SAMLAuthenticatorHealthInfo info = new SAMLAuthenticatorHealthInfo();
    info.id = new SAMLAuthenticatorIdX(id);

    INFO_UTIL.read(
        info,
        SAMLAuthenticatorHealthEntityDefinition.SAML_INFO_ENTITY_DEFINITION,
        po);

    List<ConnectionServerConnectionData> csData = idToCSData.get(id);
    INFO_UTIL.setConnectionServerData(info, csData);

    return info;
  }

  /**
   * Turns the id into its internal form and uses it both as the LDAP key and as the tracker
   * filter. An ObjectNotFound from the store becomes an entity-not-found fault that carries the
   * caller's id.
   */
  public SAMLAuthenticatorHealthInfo get(SAMLAuthenticatorId id) {

    SAMLAuthenticatorIdX idX = new SAMLAuthenticatorIdX(id);

    try {
      DALObjectStore store =
          SAMLAuthenticatorHealthEntityDefinition.SAML_INFO_ENTITY_DEFINITION
              .getObjectStore(ctx);
      String oId = idX.getInternalId();
      DALPartialObject po = store.get(oId);

      return get(po, getConnectionPOs(oId));
    } catch (ObjectNotFound e) {
      throw FaultUtil.createEntityNotFound(
          id, "The specified SAML authenticator does not exist.");
    }
  }

  public SAMLAuthenticatorHealthInfo[] list() {

    List<SAMLAuthenticatorHealthInfo> result =
        new ArrayList<SAMLAuthenticatorHealthInfo>();

    // Reads the tracker once before the loop, so n authenticators cost one tracker scan rather
    // than n.
    Map<String, List<ConnectionServerConnectionData>> guidToCSData =
        getConnectionPOs(null);

    DALObjectStore store =
        SAMLAuthenticatorHealthEntityDefinition.SAML_INFO_ENTITY_DEFINITION
            .getObjectStore(ctx);

    // Try-with-resources closes the paged result even if building a record throws.
    try (DALPagedResult pr = store.list()) {
      for (DALPartialObject po : pr) {
        result.add(get(po, guidToCSData));
      }
    }

    return result.toArray(new SAMLAuthenticatorHealthInfo[result.size()]);
  }

}
