/*
 * Rolls the health of every Active Directory domain into one counter. Each domain is classified
 * from the states its connection servers report, and the first matching rule wins: all OK, then
 * any ERROR, then any WARN, then any UNKNOWN.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.coreadmin.monitor.DomainInfo;
import com.solbevo.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.health.ADDomainHealthManager;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.Arrays;
import java.util.List;

public class ADDomainHandler implements HealthStatusComputationHandler {
    private final ViewAPIContext ctx;

    public ADDomainHandler(ViewAPIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Monitoring.HealthCounter computeHealth() {
        ADDomainHealthManager healthManager = new ADDomainHealthManager(ctx);
        ADDomainHealth.ADDomainHealthInfo[] infos = healthManager.list();
        if (infos == null || infos.length == 0) {
            // No domains means no counter at all, so callers receive null rather than an all-zero
            // entry.
            return null;
        }

        final Monitoring.HealthCounter domainCounter = HealthCounterUtil.getHealthCounterInstance();
        domainCounter.category = "AD_DOMAIN";
        // The total counts every domain, but a domain whose states match none of the four rules
        // increments no bucket, so the buckets can sum to less than the total.
        domainCounter.totalCount = infos.length;
        for (ADDomainHealth.ADDomainHealthInfo info : infos) {
            List<ADDomainHealth.ConnectionServerConnectionData> infoList = Arrays.asList(info.connectionServerState);
            // An empty connection-server array makes allMatch true, so that domain counts as
            // healthy. A domain with one OK and one ERROR server counts as an error, because ERROR
            // is checked before WARN.
            if (infoList.stream().allMatch(e -> DomainInfo.DomainState.OK.name().equals(e.status))) {
                domainCounter.healthyCount++;
            } else if (infoList.stream()
                       .anyMatch(e -> DomainInfo.DomainState.ERROR.name().equals(e.status))) {
                    domainCounter.errorCount++;
            } else if (infoList.stream()
                       .anyMatch(e -> DomainInfo.DomainState.WARN.name().equals(e.status))) {
                domainCounter.warningCount++;
            } else if (infoList.stream()
                       .anyMatch(e -> DomainInfo.DomainState.UNKNOWN.name().equals(e.status))) {
                domainCounter.unknownCount++;
            }
        }
        return domainCounter;
    }
}
