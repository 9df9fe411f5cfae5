/*
 * Builds the helpdesk view of the client device behind a desktop session. get sends a client-info
 * helpdesk operation and maps the returned client_info map onto a ViewClientInfo. For a session
 * hosted locally that uses the BLAST protocol, it then sends a telemetry operation and parses that
 * response's current_topology entry as JSON into per-display geometry. Other sessions get the
 * client info only. The only state is the API context given at construction, which every helpdesk
 * call uses, and nothing is cached between calls.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.ViewClient;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.users.session.SessionManager;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewClientManager {

    private static final Logger log = Logger.getLogger(ViewClientManager.class);

    /**
     * Keys read from helpdesk responses: client_info and current_topology are top-level response
     * keys, and the rest are keys inside the client_info map.
     */
    private static final String TAG_NAME_CLIENT_INFO = "client_info";
    private static final String TAG_NAME_DISPLAY_TOPOLOGY_INFO = "current_topology";
    private static final String TAG_NAME_MACHINE_DOMAIN = "machine_domain";
    private static final String TAG_NAME_IP_ADDR = "ipaddr";
    private static final String TAG_NAME_LOGGED_ON_DOMAIN_NAME = "logged_on_domain_name";
    private static final String TAG_NAME_LOGGED_ON_USERNAME = "logged_on_username";
    private static final String TAG_NAME_MAC_ADDR = "mac_addr";
    private static final String TAG_NAME_MACHINE_NAME = "machine_name";
    private static final String TAG_NAME_CLIENT_TYPE = "type";
    private static final String TAG_NAME_REMOTE_IP_ADDR = "broker_remote_ipaddr";
    private static final String TAG_NAME_BROKER_DNS_NAME = "broker_dns_name";
    private static final String TAG_NAME_CLIENT_VERSION = "client_version";

    private ViewAPIContext ctx;

    /**
     * Constructor for ViewClientManager, initializes the ViewAPIContext.
     * 
     * @param context
     *        - The ViewAPIContext containing the context of the session.
     */
    public ViewClientManager(ViewAPIContext context) {
        ctx = context;
    }

    /**
     * Transform Map<String, ?> into ViewClient.ViewClientInfo.
     * 
     * @param jmsResponse
     *        - The JMS response map containing the relevant information.
     * @return - The ViewClientInfo object containing parsed information.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ViewClient.ViewClientInfo transformToViewClientInfo(Map<String, ?> jmsResponse) {
        // Returns null rather than throwing when the response is null, lacks client_info, or holds
        // something other than a map under it; callers treat null as no client information.
        if (jmsResponse != null &&
                jmsResponse.containsKey(TAG_NAME_CLIENT_INFO)) {
            // client_info
            Object metricsObj = jmsResponse.get(TAG_NAME_CLIENT_INFO);
            if (metricsObj != null) {
                if (metricsObj instanceof Map) {
                    try {
                        // The raw cast is unchecked, so a non-String value in the map fails only
                        // when it is passed to a String setter, which happens inside the try and
                        // is rethrown as an unexpected fault.
                        Map<String, String> map = (Map) metricsObj;

                        ViewClient.ViewClientInfo info = new ViewClient.ViewClientInfo();

                        info.setDomainName(map.get(TAG_NAME_MACHINE_DOMAIN));
                        info.setIpAddress(map.get(TAG_NAME_IP_ADDR));
                        info.setLoggedOnDomainName(map.get(TAG_NAME_LOGGED_ON_DOMAIN_NAME));
                        info.setLoggedOnUserName(map.get(TAG_NAME_LOGGED_ON_USERNAME));
                        info.setMacAddress(map.get(TAG_NAME_MAC_ADDR));
                        info.setMachineName(map.get(TAG_NAME_MACHINE_NAME));
                        info.setType(map.get(TAG_NAME_CLIENT_TYPE));
                        info.setRemoteIpAddress(map.get(TAG_NAME_REMOTE_IP_ADDR));
                        info.setBrokerDnsName(map.get(TAG_NAME_BROKER_DNS_NAME));
                        info.setVersion(map.get(TAG_NAME_CLIENT_VERSION));

                        return info;

                    } catch (Exception e) {
                        // Any failure while copying fields becomes an unexpected fault that
                        // carries the original exception, so the caller never receives a partly
                        // filled object.
                        throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when parsing View client information");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get the View client information for the specified session.
     * 
     * @param id
     *        - The session ID to get the client information for.
     * @return - The ViewClientInfo object containing the client information, or null if an error occurs.
     */
    public ViewClient.ViewClientInfo get(SessionId id) {
        // The wrapper exposes the internal id, the hosting cluster and whether the session is
        // local, which decides the path taken below.
        SessionIdX idX = new SessionIdX(id);
        if (log.isDebugEnabled())
            log.debug("Getting View client information for session with id {} in cluster: {}",
                    idX.getInternalId(), idX.getHostingClusterId());

        Map<String, Object> paramMap = new HashMap<String, Object>();
        Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx, idX,
                HelpdeskOperationCode.VIEW_CLIENT_INFO, paramMap);

        // A null result is only logged here and flows on; for a local BLAST session,
        // updateDisplayTopologyInfo then returns it unchanged as null.
        ViewClient.ViewClientInfo viewClientInfo = transformToViewClientInfo(result);
        if (viewClientInfo == null)
            log.debug("Could not get client information for session with id {}", id);

        // Display topology is collected only for sessions local to this server; any other session
        // returns the client info as it is.
        if (!idX.isLocalSession())
            return viewClientInfo;

        SessionManager session = new SessionManager(ctx);
        String protocol = session.getLocalSummaryView(id, false).getSessionData().getSessionProtocol();

        // The comparison ignores case, so blast or Blast also take the telemetry path.
        if (!"BLAST".equalsIgnoreCase(protocol)) {
            log.debug("session is not using BLAST protocol");
            return viewClientInfo;
        }

        Map<String, Object> displayMap = new HashMap<String, Object>();
        // This second helpdesk round trip is sent only for local BLAST sessions and fetches
        // telemetry carrying the current display topology.
        Map<String, Object> topologyInfo = HelpDeskOperationUtil.callOperation(ctx, idX,
                HelpdeskOperationCode.BLAST_TELEMETRY, displayMap);

        ViewClient.ViewClientInfo clientInfo = updateDisplayTopologyInfo(topologyInfo, viewClientInfo);
        return clientInfo;
    }

    /**
     * Update the display topology information in the given ViewClientInfo object.
     * 
     * @param jmsResponse
     *        - The JMS response containing display topology information.
     * @param viewClientInfo
     *        - The ViewClientInfo object to be updated with the display topology information.
     * @return - The updated ViewClientInfo object with the display topology information.
     */
    @SuppressWarnings("unchecked")
    private ViewClient.ViewClientInfo updateDisplayTopologyInfo(Map<String, Object> jmsResponse, ViewClient.ViewClientInfo viewClientInfo) {
        // The info is returned unchanged when it is null, when the telemetry response is null, or
        // when current_topology is absent, so a missing topology never discards client info
        // already gathered.
        if (viewClientInfo != null && jmsResponse != null && jmsResponse.containsKey(TAG_NAME_DISPLAY_TOPOLOGY_INFO)) {

            Object metricsObj = jmsResponse.get(TAG_NAME_DISPLAY_TOPOLOGY_INFO);
            log.debug(metricsObj);
            // current_topology is cast to a map without a check, and its topology entry is passed
            // on as an Object to be parsed from its string form.
            Map<String, String> map = (Map<String, String>) metricsObj;
            viewClientInfo.setDisplayTopologies(getClientDisplayTopologyData(map.get("topology")));

            log.debug(map);
        }
        return viewClientInfo;
    }

    /**
     * Get the client display topology data in the form of an array of DisplayTopology objects.
     * 
     * @param metricObj
     *        - The metric object containing the display topology data.
     * @return - An array of DisplayTopology objects representing the client display topology data.
     */
    private ViewClient.DisplayTopology[] getClientDisplayTopologyData(Object metricObj) {

        // The topology is read as a JSON tree rather than bound to a class, so each field's type
        // can be checked before it is used.
        ObjectMapper objectMapper = new ObjectMapper();
        List<ViewClient.DisplayTopology> displays = new ArrayList<>();
        try {
            String jsonData = metricObj.toString();
            JsonNode rootNode = objectMapper.readTree(jsonData);

            // NumDisplays must be present and an integer for any display to be read, but its value
            // is not used: the length of Displays decides the count, so NumDisplays 2 with a
            // three-element Displays array yields three objects.
            JsonNode numDisplaysNode = rootNode.get("NumDisplays");
            if (numDisplaysNode != null && numDisplaysNode.isInt()) {

                JsonNode displaysNode = rootNode.get("Displays");
                if (displaysNode != null && displaysNode.isArray()) {
                    for (JsonNode displayNode : displaysNode) {
                        ViewClient.DisplayTopology display = new ViewClient.DisplayTopology();

                        // Each numeric field is set only when present and an integer; a missing,
                        // string or fractional value leaves the setter uncalled and the field at
                        // its default.
                        JsonNode xNode = displayNode.get("x");
                        if (xNode != null && xNode.isInt()) {
                            display.setXCoordinate(xNode.asInt());
                        }

                        JsonNode yNode = displayNode.get("y");
                        if (yNode != null && yNode.isInt()) {
                            display.setYCoordinate(yNode.asInt());
                        }

                        JsonNode widthNode = displayNode.get("width");
                        if (widthNode != null && widthNode.isInt()) {
                            display.setWidth(widthNode.asInt());
                        }

                        JsonNode heightNode = displayNode.get("height");
                        if (heightNode != null && heightNode.isInt()) {
                            display.setHeight(heightNode.asInt());
                        }

                        JsonNode hdrNode = displayNode.get("HDR");

                        if (hdrNode != null) {
                            // HDR accepts any JSON type and has every double quote stripped from
                            // its JSON text, so a text node "on" becomes on and the number 1
                            // becomes 1.
                            display.setHdrValue(hdrNode.toString().replaceAll("\"", ""));
                        }

                        JsonNode dpiNode = displayNode.get("DPI");
                        if (dpiNode != null && dpiNode.isInt()) {
                            display.setDpiValue(dpiNode.asInt());
                        }

                        JsonNode refreshNode = displayNode.get("refreshrate");
                        if (refreshNode != null && refreshNode.isInt()) {
                            display.setRefreshRate(refreshNode.asInt());
                        }
                        displays.add(display);
                    }
                }
            }

        } catch (JsonProcessingException e) {
            // Text that is not valid JSON is rethrown unchecked, with the parse exception as its
            // cause.
            throw new RuntimeException(e);
        }

        // The result is an empty array when NumDisplays or Displays is missing or has the wrong
        // type.
        return displays.toArray(new ViewClient.DisplayTopology[displays.size()]);
    }
}
