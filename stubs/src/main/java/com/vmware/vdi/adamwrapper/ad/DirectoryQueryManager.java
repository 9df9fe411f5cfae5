// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

import com.vmware.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;
import com.vmware.vdi.common.winauth.DomainUsers;
import com.vmware.vdi.common.winauth.WinAuthUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks up users, groups, group membership and containers in the domains. No domain controller is
 * reachable here: the known domains are those of the stand-in domain's users and groups (DomainUsers;
 * the administrators' domain is this server's own, the others are trusted) and the untrusted ones
 * configured on this server, the principals and memberships are the users and groups of DomainUsers,
 * and each of its domains holds the two containers a new domain has, CN=Computers and CN=Users.
 */
public class DirectoryQueryManager {
   public static class Factory {
      private static final DirectoryQueryManager INSTANCE = new DirectoryQueryManager();

      public static DirectoryQueryManager getInstance() {
         return INSTANCE;
      }
   }

   /** The container new computer accounts go to. */
   private static final String COMPUTERS = "CN=Computers";

   private final Map<String, SecurityPrincipal> principals = new LinkedHashMap<String, SecurityPrincipal>();
   private final Map<String, Set<String>> groupMembers = new LinkedHashMap<String, Set<String>>();
   private final Map<String, ADContainer> containers = new LinkedHashMap<String, ADContainer>();

   {
      for (String domain : DomainUsers.getDomains()) {
         ADContainer root = new ADContainer("");
         root.addChild(new ADContainer(COMPUTERS));
         root.addChild(new ADContainer("CN=Users"));
         containers.put(domain.toLowerCase(), root);
      }
      for (String sid : DomainUsers.getSids()) {
         String[] name = DomainUsers.getName(sid);
         SecurityPrincipal p = new SecurityPrincipal(sid, "CN=" + name[1] + ",CN=Users,DC=" + name[0],
               DomainUsers.isGroup(sid), name[1], name[1], name[0], name[0]);
         p.setObjectGuid(DomainInfo.getUUIDFromSID(sid));
         p.setUserPrincipalName(p.isGroup() ? null : name[1] + "@" + name[0]);
         principals.put(sid, p);
         if (p.isGroup()) {
            groupMembers.put(sid, new LinkedHashSet<String>(DomainUsers.getMemberSids(sid)));
         }
      }
   }

   synchronized List<SecurityPrincipal> principals() {
      return new ArrayList<SecurityPrincipal>(principals.values());
   }

   /** The groups a principal is a direct member of. */
   public synchronized List<SecurityPrincipal> groupsOf(String sid) {
      List<SecurityPrincipal> groups = new ArrayList<SecurityPrincipal>();
      for (Map.Entry<String, Set<String>> e : groupMembers.entrySet()) {
         if (e.getValue().contains(sid) && principals.containsKey(e.getKey())) {
            groups.add(principals.get(e.getKey()));
         }
      }
      return groups;
   }

   public synchronized List<DomainInfo> getKnownDomains() {
      List<DomainInfo> domains = new ArrayList<DomainInfo>();
      List<String> administrators = DomainUsers.getAdministratorSids();
      String primary = administrators.isEmpty() ? null : DomainUsers.getName(administrators.get(0))[0];
      for (String d : DomainUsers.getDomains()) {
         domains.add(new DomainInfo(d, d, WinAuthUtils.domainSidOf(d),
               d.equalsIgnoreCase(primary) ? DomainInfo.DomainType.Primary : DomainInfo.DomainType.Trusted));
      }
      for (LdapAdDomainConfig.NoTrustDomainData d : LdapAdDomainConfig.getInstance().getTemporaryDomains()) {
         domains.add(new DomainInfo(d.getDnsName(), d.getNetBiosName(), null, DomainInfo.DomainType.NoTrust));
      }
      return domains;
   }

   public DomainInfo getDomainInfoByNetbiosOrDnsName(String name) {
      for (DomainInfo d : getKnownDomains()) {
         if (name != null && (name.equalsIgnoreCase(d.getNetBiosName()) || name.equalsIgnoreCase(d.getDnsName()))) {
            return d;
         }
      }
      return null;
   }

   /** NetBIOS name to DNS name of the trusted domains. */
   public Map<String, String> getTrustedNetBIOSDomainDnsMap() {
      Map<String, String> map = new LinkedHashMap<String, String>();
      for (DomainInfo d : getKnownDomains()) {
         if (d.getDomainType() != DomainInfo.DomainType.NoTrust) {
            map.put(d.getNetBiosName(), d.getDnsName());
         }
      }
      return map;
   }

   /** Adds the principals that match to the list, at most params' maximum (0: no limit). */
   public synchronized void QueryDirectory(DirectoryQueryParams params, List<SecurityPrincipal> result, VDIContext ctx)
         throws DirectoryQueryException {
      for (SecurityPrincipal p : principals.values()) {
         if (params.getMaxPrincipalsToReturn() > 0 && result.size() >= params.getMaxPrincipalsToReturn()) {
            break;
         }
         if (params.matches(p)) {
            result.add(p);
         }
      }
   }

   public synchronized SecurityPrincipal getPrincipalById(String sid, VDIContext ctx) throws DirectoryQueryException {
      return principals.get(sid);
   }

   /** The members of a group (and, when recursive, of the groups in it). */
   public synchronized List<SecurityPrincipal> getMemberList(String groupSid, boolean recursive, VDIContext ctx)
         throws DirectoryQueryException {
      Set<String> seen = new LinkedHashSet<String>();
      collectMembers(groupSid, recursive, seen);
      List<SecurityPrincipal> result = new ArrayList<SecurityPrincipal>();
      for (String sid : seen) {
         if (principals.containsKey(sid)) {
            result.add(principals.get(sid));
         }
      }
      return result;
   }

   private void collectMembers(String groupSid, boolean recursive, Set<String> seen) {
      Set<String> members = groupMembers.get(groupSid);
      if (members != null) {
         for (String m : members) {
            if (seen.add(m) && recursive) {
               collectMembers(m, true, seen);
            }
         }
      }
   }

   /** The SIDs of the groups a principal belongs to (and, when recursive, their groups). */
   public synchronized List<String> getBelongsToList(String sid, boolean recursive, VDIContext ctx)
         throws DirectoryQueryException {
      Set<String> result = new LinkedHashSet<String>();
      List<String> todo = new ArrayList<String>();
      todo.add(sid);
      while (!todo.isEmpty()) {
         String current = todo.remove(0);
         for (SecurityPrincipal g : groupsOf(current)) {
            if (result.add(g.getId()) && recursive) {
               todo.add(g.getId());
            }
         }
      }
      return new ArrayList<String>(result);
   }

   public synchronized String[] getGuidsOfBelongsToList(String sid, VDIContext ctx) throws DirectoryQueryException {
      List<String> guids = new ArrayList<String>();
      for (String g : getBelongsToList(sid, true, ctx)) {
         guids.add(principals.get(g).getObjectGuid());
      }
      return guids.toArray(new String[0]);
   }

   private ADContainer root(String domain) throws DirectoryQueryException {
      ADContainer root = domain == null ? null : containers.get(domain.toLowerCase());
      if (root == null) {
         throw new DirectoryQueryException("Unknown domain: " + domain);
      }
      return root;
   }

   private static ADContainer find(ADContainer node, String rdn) {
      if (node.getRelativeDistinguishedName().equalsIgnoreCase(rdn)) {
         return node;
      }
      for (ADContainer c : node.getChildren()) {
         ADContainer found = find(c, rdn);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   public synchronized boolean validateContainer(VDIContext ctx, String domain, String containerRdn)
         throws DirectoryQueryException {
      return find(root(domain), containerRdn) != null;
   }

   public synchronized ADContainer getContainerTree(VDIContext ctx, String domain) throws DirectoryQueryException {
      return root(domain);
   }

   public synchronized ADContainer getContainerTree(VDIContext ctx, String domain, String container)
         throws DirectoryQueryException {
      ADContainer found = find(root(domain), container);
      if (found == null) {
         throw new DirectoryQueryException("Unknown container: " + container);
      }
      return found;
   }

   public synchronized ADContainer getContainerTreeForRDN(VDIContext ctx, String domain, String containerRdn,
                                                          boolean listChildContainers) throws DirectoryQueryException {
      ADContainer found = getContainerTree(ctx, domain, containerRdn);
      if (listChildContainers) {
         return found;
      }
      return new ADContainer(found.getRelativeDistinguishedName());
   }

   public ADContainer getContainerInfo(VDIContext ctx, String domain, String containerRdn)
         throws DirectoryQueryException {
      return getContainerTreeForRDN(ctx, domain, containerRdn, false);
   }

   /** The domain's container for new computer accounts. */
   public ADContainer getDefaultADContainerInfo(VDIContext ctx, String domain) throws DirectoryQueryException {
      return getContainerTreeForRDN(ctx, domain, COMPUTERS, false);
   }
}
