// Stand-in for the pod's message broker cluster (no registry serves it): messaging is a host; written from its callers.
package net.propero.modules.jms;

import javax.jms.Topic;
import javax.jms.TopicConnection;

/** A topic of the cluster and the connection it is reached through. */
public class TopicConfig {
   public final TopicConnection connection;
   public final Topic topic;

   public TopicConfig(TopicConnection connection, Topic topic) {
      this.connection = connection;
      this.topic = topic;
   }
}
