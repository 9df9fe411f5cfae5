/*
 * Builds the AD domain health list from the tracker-backed DAL store. Each stored record is one
 * connection server's view of one domain. Records are grouped by NetBIOS domain name, ignoring
 * case, and each group becomes one ADDomainHealthInfo with one connection-data entry per record.
 * Domain-level fields come from the group's first record. Service accounts are looked up by the
 * domain's DNS name in the LDAP domain config. Results come out in case-insensitive order of
 * domain name.
 */
package com.vmware.vdi.vlsi.server.health;

import com.desktone.directory.model.AdDomain;
import com.desktone.directory.model.AdDomainAccount;
import com.vmware.vdi.adamwrapper.ad.LdapAdDomainConfig;
import com.vmware.vdi.coreadmin.monitor.DomainInfo;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.vdi.health.ADDomainHealthUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ADDomainHealthManager {
   private static final Logger LOGGER = Logger.getLogger(ADDomainHealthManager.class);
   private static final ADDomainHealthUtil.ConnectionServerConnectionDataUtil CS_DATA_UTIL = new ADDomainHealthUtil.ConnectionServerConnectionDataUtil();
   private static final ADDomainHealthUtil.ADDomainHealthInfoUtil INFO_UTIL = new ADDomainHealthUtil.ADDomainHealthInfoUtil();
   private final ViewAPIContext ctx;

   public ADDomainHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   public ADDomainHealth.ADDomainHealthInfo[] list() {
      DALObjectStore store = ADDomainHealthEntityDefinition.ADH_ENTITY_DEFINITION.getObjectStore(this.ctx.getDALContext());
      // The case-insensitive comparator merges names such as "CORP" and "corp" into one group and
      // sorts the output by name.
      Map<String, List<DALObjectStore.DALPartialObject>> domainToPOs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

      // Try-with-resources closes the paged result once every record has been grouped, before any
      // result is built.
      try (DALObjectStore.DALPagedResult pr = store.list()) {
         for (DALObjectStore.DALPartialObject po : pr) {
            String domain = (String)po.get(ADDomainHealthEntityDefinition.ADH_NET_BIOS_NAME);
            List<DALObjectStore.DALPartialObject> domainPOs = domainToPOs.get(domain);
            if (domainPOs == null) {
               domainPOs = new ArrayList<>();
               domainToPOs.put(domain, domainPOs);
            }

            domainPOs.add(po);
         }
      }

      // The array is sized to the number of distinct domain names, so each group fills exactly one
      // slot.
      ADDomainHealth.ADDomainHealthInfo[] result = new ADDomainHealth.ADDomainHealthInfo[domainToPOs.size()];
      int i = 0;

      for (List<DALObjectStore.DALPartialObject> pos : domainToPOs.values()) {
         ADDomainHealth.ADDomainHealthInfo info = new ADDomainHealth.ADDomainHealthInfo();
         // Domain-level fields are read only from the group's first record; the other records are
         // not consulted for them.
         INFO_UTIL.read(info, ADDomainHealthEntityDefinition.ADH_ENTITY_DEFINITION, pos.get(0));
         info.connectionServerState = new ADDomainHealth.ConnectionServerConnectionData[pos.size()];
         int j = 0;

         for (DALObjectStore.DALPartialObject po : pos) {
            ADDomainHealth.ConnectionServerConnectionData csData = new ADDomainHealth.ConnectionServerConnectionData();
            CS_DATA_UTIL.read(csData, ADDomainHealthEntityDefinition.ADH_ENTITY_DEFINITION, po);
            String objectId = po.getObjectId();
            // The connection server name is the part of the object id before '|'.
            String csName = objectId.substring(0, objectId.indexOf('|'));
            csData.id = new ConnectionServerIdX(csName);
            csData.connectionServerName = csName;
            // The stored trust value is compared with the enum's name. Only TWOWAYFOREST is
            // replaced by its getTrustType value; other values are kept as stored.
            if (DomainInfo.DomainTrust.TWOWAYFOREST.toString().equals(csData.getTrustRelationship())) {
               csData.setTrustRelationship(DomainInfo.DomainTrust.TWOWAYFOREST.getTrustType());
            }

            // The domain type is overwritten for every record, so the group's last record decides
            // it. For example, if the first server reports NOTRUST and the second does not, the
            // result is CONNECTION_SERVER_DOMAIN.
            if (DomainInfo.DomainTrust.NOTRUST.toString().equals(csData.getTrustRelationship())) {
               info.setDomainType("NO_TRUST_DOMAIN");
            } else {
               info.setDomainType("CONNECTION_SERVER_DOMAIN");
            }

            this.populateServiceAccounts(info);
            info.connectionServerState[j++] = csData;
         }

         result[i++] = info;
      }

      return result;
   }

   /**
    * Looks up the AdDomain by the info's DNS name. If the lookup throws, the error is logged, and
    * if the domain is absent, nothing is found. In both cases the info gets an empty service
    * account array rather than failing list().
    */
   private void populateServiceAccounts(ADDomainHealth.ADDomainHealthInfo info) {
      List<AdDomainAccount> accounts = Collections.emptyList();

      try {
         AdDomain adDomain = (AdDomain)LdapAdDomainConfig.getInstance().getDomainsByDnsName().get(info.getDnsName());
         if (adDomain != null) {
            accounts = adDomain.getServiceAccounts();
         }
      } catch (Exception e) {
         String msg = String.format("Failed to load service accounts. Error : %s", e.getMessage());
         LOGGER.error(msg);
      }

      int i = 0;
      ADDomainHealth.ServiceAccount[] serviceAccounts = new ADDomainHealth.ServiceAccount[accounts.size()];

      for (AdDomainAccount account : accounts) {
         ADDomainHealth.ServiceAccount serviceAccount = new ADDomainHealth.ServiceAccount(null, account.getLoginName(), this.getServiceAccountStatus(account.getStatus()));
         // Only secondary-credential accounts get an owner id, taken from their owner SID. Other
         // accounts keep the null owner passed to the constructor.
         if ((Object) account instanceof LdapAdDomainConfig.SecondaryCredentialsAdDomainAccount) {
            serviceAccount.setOwnerId(new UserOrGroupIdX(((LdapAdDomainConfig.SecondaryCredentialsAdDomainAccount)(Object) account).getOwnerSid()));
         }

         serviceAccounts[i++] = serviceAccount;
      }

      info.setServiceAccounts(serviceAccounts);
   }

   /**
    * Maps "active" to ACTIVE and "error" to ERROR. Any other value, including a change of case
    * such as "Active", maps to UNKNOWN.
    */
   private String getServiceAccountStatus(String status) {
      switch(status) {
      case "active":
         return "ACTIVE";
      case "error":
         return "ERROR";
      default:
         return "UNKNOWN";
      }
   }
}
