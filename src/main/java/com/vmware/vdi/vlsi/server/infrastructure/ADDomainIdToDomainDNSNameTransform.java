/*
 * Converts between an Active Directory domain id and its DNS name for a stored attribute, using
 * two static maps shared by every instance. On a miss in either direction, the code reloads the
 * domain list from AD and tries once more. Entries are only added or replaced, never removed, so a
 * domain that AD stops listing keeps its entries for the life of the process.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Transformer that translates AD Domain ID to Domain DNS name
 */
public class ADDomainIdToDomainDNSNameTransform extends AbstractSingleAttrTransform<ADDomainId, String> {
    /**
     * The DNS-to-id map ignores case, so "A.B" and "a.b" find the same entry.
     */
    private static Map<ADDomainIdX, String> id2DnsMap = new ConcurrentHashMap<ADDomainIdX, String>();
    private static Map<String, ADDomainIdX> dns2IdMap = new ConcurrentSkipListMap<String, ADDomainIdX>(
                                                                            String.CASE_INSENSITIVE_ORDER);
    
    public ADDomainIdToDomainDNSNameTransform(AttrDefn<String> storedAttr) {
        super(storedAttr);
    }

    /**
     * Puts each listed domain into both maps, replacing older values for the same key and leaving
     * all other entries in place.
     */
    private void refreshMaps() {
        List<ADDomain.ADDomainInfo> domains = ADUtil.listDomainsFromAD();
        for(ADDomain.ADDomainInfo domain : domains) {
            ADDomainIdX domainIdX = new ADDomainIdX(domain.id);
            id2DnsMap.put(domainIdX, domain.dnsName);
            dns2IdMap.put(domain.dnsName, domainIdX);
        }
    }
    
    @Override
    protected ADDomainId get(String dnsName) {
        if (dnsName == null) return null;
        
        ADDomainId retVal = dns2IdMap.get(dnsName);
        if (retVal == null) {
            refreshMaps();
            retVal = dns2IdMap.get(dnsName);
            // A DNS name that is still unknown after the reload yields an id built from a fixed
            // string, not null and not a fault.
            if (retVal == null) {
            	// unknown DNS name: hand back a placeholder id
            	return new ADDomainIdX("dummy");
            }
        }
        return retVal;
    }

    @Override
    protected String update(ADDomainId id, String storedValue) {
        if (id == null) return null;
        
        ADDomainIdX idx = new ADDomainIdX(id);
        String retVal = id2DnsMap.get(idx);
        if (retVal == null) {
            refreshMaps();
            retVal = id2DnsMap.get(idx);
            // The id-to-name direction is stricter: an id that is still unknown after the reload
            // raises an unexpected fault naming that id.
            if (retVal == null) {
                throw FaultUtil.createUnexpectedFault("Cannot find domain %s", idx.getId());
            }
        }
        return retVal;
    }

}
