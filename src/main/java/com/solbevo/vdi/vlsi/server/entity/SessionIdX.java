/*
 * Builds and parses session ids whose one-element type hierarchy names the hosting pod. The
 * constructor writes that element, parseEntityTypeHierarchy reads it back into hostingClusterIdX,
 * and isLocalSession compares it with the local pod guid.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;

import java.util.Collections;
import java.util.List;

/**
 * Session id whose type hierarchy holds the id of the pod hosting the session.
 *
 * If no pod is known for a session, the session is owned by the local pod.
 */
public class SessionIdX extends LocalEntityIdX implements SessionId {
    private static final long serialVersionUID = 1L;

    private PodIdX hostingClusterIdX;

    @Override
    protected String getEntityType() {
        return "Session";
    }

    public SessionIdX(PodIdX hostingPodId, String localSessionId) {
        // A null hosting pod is written as the local pod guid, so the hierarchy always has exactly
        // the one element the parser requires.
        super(Collections.singletonList(hostingPodId != null ? hostingPodId.getInternalId() : lmvLocalPodGuid), localSessionId);
    }

    public SessionIdX(SessionId id) {
        super(id);
    }

    public PodIdX getHostingClusterId() {
        return hostingClusterIdX;
    }

    public boolean isLocalSession() {
        if (hostingClusterIdX != null) {
            return lmvLocalPodGuid.equals(hostingClusterIdX.getInternalId());
        } else {
            return true;
        }
    }

    static private final String lmvLocalPodGuid = FederationUtil.getLMVLocalPodGuid();

    @Override
    protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
        if (typeHierarchy.size() != 1) {
            throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
        }

        // Before pod federation is initialized the pod element is not kept, which leaves
        // hostingClusterIdX null so isLocalSession reports true.
        if (FederationUtil.isPodFederationInitialized()) {
            hostingClusterIdX = new PodIdX(typeHierarchy.get(0));
        }
    }
}
