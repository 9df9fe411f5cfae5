/*
 * Reads or changes log levels on a connection server. When the target is the local server, the
 * request goes through the ws_dct framework queue and the reply property bag is parsed directly.
 * For any other server, a MapMessage with COMPONENT, TYPE and a JSON BODY is published on the dct
 * JMS topic, and a validated reply is awaited on a temporary topic. The JMS cluster, topic config,
 * session and publisher live in instance fields: setupJMS fills them, and teardownJMS in
 * sendMessage's finally releases them. A failed setup, a timeout or a rejected reply ends in a
 * no-response fault.
 */
package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.vmware.vdi.logcollector.constants.LogLevelUtils;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.mfwj.FrameworkQueueRef;
import com.vmware.vdi.mfwj.PropertyBag;
import com.vmware.vdi.vlsi.binding.vdi.fault.LogCollectorFault;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.propero.modules.jms.JMSCluster;
import net.propero.modules.jms.TopicConfig;

public class CSLogLevelHandler extends LogLevelHandler {
    private static final Logger log = Logger.getLogger(CSLogLevelHandler.class);

    /**
     * Null until setupJMS runs; they are shared across calls on the same instance.
     */
    private JMSCluster jms = null;
    private TopicConfig topicCfg = null;
    private TopicSession topicSession = null;
    private TopicPublisher publisher = null;

    /**
     * Static, so every handler sends through the same queue reference.
     */
    private static FrameworkQueueRef wsDctQueue = new FrameworkQueueRef("ws_dct", 2000L);

    public CSLogLevelHandler(EntityIdX entityId) {
        this.entityId = entityId;
        isAgent = false;
    }

    @Override
    public String getComponent() {
        // Connection servers are addressed by the raw internal id, unlike agents.
        return entityId.getInternalId();
    }

    /**
     * Returns true once a session and publisher exist; on any failure it releases whatever was
     * acquired and returns false instead of throwing.
     */
    private boolean setupJMS() {
        boolean isInitialized = true;
        try {
            jms = JMSCluster.getInstance();
            topicCfg = jms.getTopicConfig("dct");
            try {
                // A cached topic config can hold a dead connection, so creating the session or
                // starting the connection is tried once with it.
                topicSession = topicCfg.connection.createTopicSession(false,
                        Session.AUTO_ACKNOWLEDGE);
                topicCfg.connection.start();
            } catch (Exception e) {
                log.debug("Cached jms connection invalid");
                // retry
                jms.invalTopicConfig(topicCfg);
                topicCfg = jms.getTopicConfig("dct");
                log.debug("Created new cached jms connection");
                topicSession = topicCfg.connection.createTopicSession(false,
                        Session.AUTO_ACKNOWLEDGE);
                topicCfg.connection.start();
            }
            publisher = topicSession.createPublisher(topicCfg.topic);
        } catch (Exception e) {
            isInitialized = false;
            log.error("Failed to setup JMS for log level operations: {}", e.toString());
            log.debug("Failed to setup JMS for log level operations.", e);
        }
        // in case of a failure release acquired resources.
        if (!isInitialized) {
            teardownJMS();
        }
        return isInitialized;
    }

    /**
     * Each release has its own try so one failing close does not skip the others; it also
     * invalidates the topic config each time.
     */
    private void teardownJMS() {
        try {
            if (jms != null && topicCfg != null) {
                jms.invalTopicConfig(topicCfg);
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            if (publisher != null) {
                publisher.close();
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            if (topicSession != null) {
                topicSession.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sends the request over the framework queue and always returns a map, using ErrorCode and
     * Error entries to carry failures.
     */
    private Map<String, Object> sendMFWMessage(LogLevelUtils.LogLevelOp op, LogCollector.LogLevelSpec spec)
            throws LogCollectorFault {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();

        Map<String, Object> messageParams = null;
        String queueHint = null;
        switch (op) {
        case GET:
            // GET uses the GetLevels hint, while SET and RESET both use SetLevels with op-specific
            // parameters.
            queueHint = LogLevelUtils.LogLevelMessageType.GetLevels.toString();
            messageParams = getMessageParams(LogLevelUtils.LogLevelOp.GET, spec);
            break;
        case SET:
            queueHint = LogLevelUtils.LogLevelMessageType.SetLevels.toString();
            messageParams = getMessageParams(LogLevelUtils.LogLevelOp.SET, spec);
            break;
        case RESET:
            queueHint = LogLevelUtils.LogLevelMessageType.SetLevels.toString();
            messageParams = getMessageParams(LogLevelUtils.LogLevelOp.RESET, spec);
            break;
        default:
            break;
        }

        bag.loadMap(messageParams);
        Map<String, Object> responseMap = new HashMap<String, Object>();
        int res = wsDctQueue.SendMsg(queueHint, bag, resp);
        // Success needs both a zero send result and no error recorded in the response bag.
        if (res == 0 && resp.getError() == 0) {
            responseMap = resp.toMap();
            // A successful send with an empty reply is still turned into a NO_RESPONSE error, so
            // parseResponse never sees an empty map.
            if (responseMap.isEmpty()) {
                log.error("No response received for {} message (property not set)", queueHint);
                responseMap.put("ErrorCode", LogLevelUtils.LogLevelError.NO_RESPONSE.getErrorCode());
                responseMap.put("Error", "NoResponse");
            }
        } else {
            String error = resp.formatError(res);
            log.error("Received error for {} message, error: {}", queueHint, error);
            // The error code comes from the bag's error, while the text comes from formatting the
            // send result.
            responseMap.put("ErrorCode", LogLevelUtils.LogLevelError.fromErrorCode(resp.getError()).getErrorCode());
            responseMap.put("Error", error);
        }
        return responseMap;
    }

    @Override
    public LogCollector.LogLevelInfo sendMessage(LogLevelUtils.LogLevelOp op, LogCollector.LogLevelSpec spec) throws LogCollectorFault {
        try {
            // Compared without case; the local server is reached through the queue, and the
            // finally block still runs teardownJMS.
            if (getComponent().equalsIgnoreCase(ConnectionServerIdX.getLocalInternalId())) {
                log.trace("LogLevel settings for local CS, proceeding without topic dct");
                return parseResponse(op, sendMFWMessage(op, spec));
            }
            if (setupJMS()) {
                String component = getComponent();
                try {
                    MapMessage msg = topicSession.createMapMessage();
                    // The temporary topic is set as JMSReplyTo, so the remote server answers there
                    // and only this subscriber receives it.
                    TemporaryTopic replyTopic = topicSession.createTemporaryTopic();
                    TopicSubscriber subscriber = topicSession.createSubscriber(replyTopic);
                    msg.setJMSReplyTo(replyTopic);
                    msg.setStringProperty("COMPONENT", component);

                    Map<String, Object> messageParams = null;
                    switch (op) {
                    case GET:
                        msg.setStringProperty("TYPE", LogLevelUtils.LogLevelMessageType.GetLevels.toString());
                        messageParams = getMessageParams(LogLevelUtils.LogLevelOp.GET, spec);
                        break;
                    case SET:
                        msg.setStringProperty("TYPE", LogLevelUtils.LogLevelMessageType.SetLevels.toString());
                        messageParams = getMessageParams(LogLevelUtils.LogLevelOp.SET, spec);
                        break;
                    case RESET:
                        msg.setStringProperty("TYPE", LogLevelUtils.LogLevelMessageType.SetLevels.toString());
                        messageParams = getMessageParams(LogLevelUtils.LogLevelOp.RESET, spec);
                        break;
                    default:
                        break;
                    }
                    String jsonBody =  LogLevelUtils.mapToJsonString(messageParams);
                    // A body that cannot be turned into JSON is reported as an internal server
                    // error before anything is published.
                    if (null == jsonBody) {
                        log.debug("Failed to create message body for {} operation", op);
                        throw LogCollectorFaultUtil.createInternalServerError(entityId);
                    }
                    msg.setStringProperty("BODY", jsonBody);
                    log.trace("Sending {} log level message: {}", op, msg);
                    publisher.publish(msg);

                    // Each receive can block for the whole timeout, and the deadline is rechecked
                    // only between receives, so the total wait can exceed one timeout.
                    long jmsTimeout = LogLevelUtils.MESSAGE_TIMEOUT_MS.intValue();
                    long endTime = System.currentTimeMillis() + jmsTimeout;
                    while (System.currentTimeMillis() < endTime) {
                        Message reply = subscriber.receive(jmsTimeout);
                        // A null (timed-out receive) or non-MapMessage reply is skipped, and
                        // waiting continues until the deadline.
                        if ((reply == null) || !(reply instanceof MapMessage)) {
                            continue;
                        }
                        // The first validated reply is parsed and returned; a reply that fails
                        // validation stops the wait entirely, leading to the no-response fault.
                        if (JMSMessageSecurity.validateAndAccept(reply)) {
                            MapMessage mm = (MapMessage) reply;
                            String messageBody = mm.getStringProperty("BODY");
                            Map<String, Object> responseMap = LogLevelUtils.jsonStringtoMap(messageBody);
                            return parseResponse(op, responseMap);
                        } else {
                            log.error("Log level message validation failed, ignoring.");
                            break;
                        }
                    }
                    // Reached when the deadline passes without a usable reply or after a rejected
                    // reply; control then falls through to the no-response fault.
                    log.debug("Timed out waiting for {} log level response for component {}, waited {} ms", op, component, jmsTimeout);
                } catch (JMSException jmsEx) {
                    log.debug("Failed to send JMS message to {} for {} operation", component, op);
                    // Any JMS failure while building, sending or receiving becomes an internal
                    // server error for this entity.
                    throw LogCollectorFaultUtil.createInternalServerError(entityId);
                }
            }
        } finally {
            // Runs on every path, including the local-queue return and thrown faults, so JMS
            // resources never outlive a call.
            teardownJMS();
        }
        // if we reach here OR if JMS initialization failed (i.e, if setupJMS returned false/exception) then there
        // was no reply/acknowledgement received.
        throw LogCollectorFaultUtil.createLogLevelNoResponseFault(entityId, null);
    }
}
