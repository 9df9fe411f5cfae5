// Stand-in for the pod's message broker cluster (no registry serves it): messaging is a host; written from its callers.
package net.propero.modules.jms;

import javax.jms.JMSException;

/**
 * The pod's message broker cluster. No broker runs beside this stand-in, so no topic can be
 * reached.
 */
public class JMSCluster {
   private static final JMSCluster INSTANCE = new JMSCluster();

   public static JMSCluster getInstance() {
      return INSTANCE;
   }

   public TopicConfig getTopicConfig(String topicName) throws JMSException {
      throw new JMSException("No message broker is reachable for topic " + topicName);
   }

   public void invalTopicConfig(TopicConfig config) {
   }
}
