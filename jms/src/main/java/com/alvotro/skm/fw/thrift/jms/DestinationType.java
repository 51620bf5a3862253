/*
 * Selects whether transports send to a JMS queue or a topic.
 */
package com.alvotro.skm.fw.thrift.jms;

public enum DestinationType {
	QUEUE, TOPIC
}
