/*
 * Translates between Active Directory domain ids and domain DNS names for a stored attribute whose
 * stored value is the DNS name. get maps a DNS name to an id and update maps an id to a DNS name,
 * using two static maps that all instances share. On a miss, either direction calls refreshMaps,
 * which reloads the full domain list from AD into both maps, and then retries once.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.solbevo.vdi.vlsi.server.entity.ADDomainIdX;
import com.solbevo.vdi.vlsi.server.users.ADUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ADDomainIdToDomainDNSNameTransform extends AbstractSingleAttrTransform<ADDomainId, String> {

    /**
     * Keyed by ADDomainIdX so that update, which wraps the incoming id in that type, finds entries
     * by that type's equality.
     */
    private static Map<ADDomainIdX, String> id2DnsMap = new ConcurrentHashMap<ADDomainIdX, String>();
    /**
     * Case-insensitive ordering lets DNS names that differ only in letter case resolve to the same
     * id.
     */
    private static Map<String, ADDomainIdX> dns2IdMap = new ConcurrentSkipListMap<String, ADDomainIdX>(String.CASE_INSENSITIVE_ORDER);

    public ADDomainIdToDomainDNSNameTransform(final AttrDefn<String> storedAttr) {
        super(storedAttr);
    }
    
    /**
     * Adds or overwrites one entry per listed domain in both maps; entries for domains that are no
     * longer listed are not removed.
     */
    private void refreshMaps() {
        final List<ADDomain.ADDomainInfo> domains = ADUtil.listDomainsFromAD();
        for (final ADDomain.ADDomainInfo domain : domains) {
            final ADDomainIdX domainIdX = new ADDomainIdX(domain.id);
            id2DnsMap.put(domainIdX, domain.dnsName);
            dns2IdMap.put(domain.dnsName, domainIdX);
        }
    }
    
    @Override
    protected ADDomainId get(final String dnsName) {
        if (dnsName == null) {
            return null;
        }

        ADDomainId retVal = dns2IdMap.get(dnsName);
        if (retVal == null) {
            refreshMaps();
            retVal = dns2IdMap.get(dnsName);
            // If the name is still unknown after the refresh, returns an id built from the fixed
            // string "dummy" instead of null.
            if (retVal == null) {
                return new ADDomainIdX("dummy");
            }
        }

        return retVal;
    }

    @Override
    protected String update(final ADDomainId id, final String storedValue) {
        if (id == null) {
            return null;
        }

        final ADDomainIdX idx = new ADDomainIdX(id);

        String retVal = id2DnsMap.get(idx);
        if (retVal == null) {
            refreshMaps();
            retVal = id2DnsMap.get(idx);
            // Unlike get, an id that is still unknown after the refresh raises an unexpected
            // fault.
            if (retVal == null) {
                throw FaultUtil.createUnexpectedFault("Cannot find domain %s", idx.getId());
            }
        }

        return retVal;
    }

}
