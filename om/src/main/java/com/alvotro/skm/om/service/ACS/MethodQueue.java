/*
 * Sends a UI method call to an ACS gateway over Thrift on a given topic, tagged with a fresh
 * invocation id from a static counter. It also logs the completion report that later comes back
 * with that id. Instances have no fields of their own, so all of them share one id sequence.
 */
package com.alvotro.skm.om.service.ACS;

import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.iface.ACSGService;
import com.alvotro.skm.om.service.ResourceManager;

import org.apache.log4j.Logger;

public class MethodQueue {

	private static final Logger logger = Logger.getLogger(MethodQueue.class);
	protected static int acsInvocationSeq = 0;

	
	public void invokeMethod(int objid, Method method, int invocationId, String topic)
			throws ServiceException {

		ThriftConnector connector = null;
		// The id is drawn before connecting, so it is used up, and named in the exception, even
		// when the send fails.
		int acsInvocationId = getACSInvocationSeq();
		
		try {
			connector = ResourceManager.getInstance()
										.getThriftConnectorFactory()
										.getConnector();
			ACSGService.Iface acsgService = new ACSGService.Client(connector.getOutProtocol(topic));
			com.alvotro.skm.om.iface.Method acsgMethod = new com.alvotro.skm.om.iface.Method(
					method.getName(), method.getParameters());
			acsgService.invokeMethod(objid, acsgMethod, acsInvocationId);
		}
		catch (Exception e) {
			// Any failure, including an unset connector factory, is rethrown as ServiceException
			// carrying the invocation id.
			throw new ServiceException("Method invocation failed: acsInvocationId=" + acsInvocationId, e);
		} 
		finally {
			if( connector != null )
				connector.close();
		}	
	}

	public void methodCompleted(int acsInvocationId, boolean issuccessful,
			String errorCode, String message) {
		
		// Success and failure are both logged at info level; nothing else is done with the report.
		if( issuccessful ) {
			logger.info("Method completed successfully: acsInvocationId=" + acsInvocationId
					+ " error=" + errorCode + "/" + message);
			
		}
		else {
			logger.info("Method invocation failed: acsInvocationId=" + acsInvocationId
					+ " error=" + errorCode + "/" + message);
		}

	}

	protected synchronized static int getACSInvocationSeq() {
		// Synchronized on the class so concurrent callers get distinct ids; starting from 0 the
		// first id is 1, and after Integer.MAX_VALUE it wraps to 1 instead of overflowing to a
		// negative value.
		acsInvocationSeq = ( acsInvocationSeq == Integer.MAX_VALUE ? 1 : acsInvocationSeq + 1);
		return acsInvocationSeq;
	}

}
