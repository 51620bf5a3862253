package com.alvotro.skm.om.mbussvc;

import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.protocol.TProtocol;
import com.alvotro.ms.Messenger;
import com.alvotro.skm.security.interceptors.SecurityContextFactory;

import org.apache.log4j.Logger;

/**
 * Processes incoming thrift request 
 */
public class MBusThriftWork implements Runnable {
	private static final Logger log = Logger.getLogger(MBusThriftWork.class);

	private Messenger.Message message;
	
	public MBusThriftWork(Messenger.Message message) {
		this.message = message;
	}
	/**
	 * Perform actual thrift invocation here
	 */
	@Override
	public void run() {
		log.debug("Received message");
		
		// Place user context for the current thread
		if ( message.userID == 0 ) {
			SecurityContextFactory.setSystemSecurityContext();
		} else {
			SecurityContextFactory.set(message.userID);
		}
		
		TProcessor processor = null;
		// The reply address is read before processing. Without a ReplyTo field no output protocol
		// is built and nothing is sent back.
		String replyToIpId = getClientDeviceIPId(message);
		
		processor = new ObjectManagementServiceImpl();
		
		try {
			TProtocol iprot = new TBinaryProtocol(new MBusMessageInTransport(message));
			TProtocol oprot	= (replyToIpId == null ? null : new TBinaryProtocol(new MBusMessageOutTransport(replyToIpId, message.messageID)));
			processor.process(iprot, oprot);
		} catch (TException e) {
			// Only Thrift errors are caught here. They are logged, and no error reply is sent.
			log.error("Error processing received MBus message", e);
		} finally {
			// clear the security context
			SecurityContextFactory.reset();
		}
	}
	/**
	 * Try to extract deviceIpId from the message body
	 * If successful return this string, otherwise return null
	 * @return device ipid of client (who sent the message)
	 */
	private String getClientDeviceIPId(Messenger.Message message) {
		// Example: body "ReplyTo: dev 1\nX" gives start 9 and end 14. substring(9, 15) is "dev
		// 1\n", which becomes "dev_1".
		int fieldStart = message.body.indexOf("ReplyTo: ");
		if ( fieldStart == -1 ) return null;
		int start = fieldStart + "ReplyTo: ".length();
		int end = message.body.indexOf('\n', start);
		// With no newline, the value runs to the end of the body.
		if ( end == -1 ) end = message.body.length() - 1;
		if ( end > start ) {
			return message.body.substring(start, end+1).trim().replace(' ', '_');
		}
		return null;
	}
}
