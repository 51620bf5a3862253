/*
 * Queries a remote event-log SOAP service for events that match an EventFilter and turns the reply
 * into Event objects. The constructor builds an XML request template once, with a WS-Security
 * username-token header only when a password is given. getEvents creates the JAX-WS Service and
 * Dispatch on its first call and reuses them after that. It then has prepareRequest copy the
 * template and insert filter conditions and paging, sends the message, and hands the response to
 * parseResponse. The instance fields hold this cached connection state across calls.
 */
package com.alvotro.skm.elog.client;

import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.elog.iface.EventTS;
import com.alvotro.skm.fw.iface.ActionDesc;
import com.alvotro.skm.fw.iface.ObjectInfo;

import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventService {
	static final Logger log = Logger.getLogger("com.alvotro.skm.elog.client");
    static final String namespace = "http://eventlogsvc.alvotro.com";
    static final String protocolNamespace = "http://eventlogsvc.alvotro.com/protocol";
    static final QName portName = new QName(namespace, "EvSvcPort");
    static final QName serviceName = new QName(namespace, "EventLogService");

    URL serverURL;
    Service service;
    /**
     * Created on the first getEvents call and reused for every later call; null until then.
     */
    Dispatch<SOAPMessage> dispatch;
    MessageFactory messageFactory;
    SOAPMessage requestTemplate;
    /**
     * Kept as text so that each request is parsed from it anew.
     */
    String requestTemplateStr;

    public EventService(URL serverURL, String password) {
    	this.serverURL = serverURL;
    	// The envelope binds q0 to the protocol namespace, which prepareRequest searches for
    	// FILTER and PAGEBREAK, and q1 to the service namespace.
    	requestTemplateStr =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
    			"xmlns:q0=\"http://eventlogsvc.alvotro.com/protocol\" xmlns:q1=\"http://eventlogsvc.alvotro.com\" "+
    			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    	// A null or empty password leaves the envelope without a Header, so no credentials are
    	// sent.
    	if (password != null && !password.isEmpty()) {
    		requestTemplateStr += " <soapenv:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "+
    				"xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" soapenv:mustUnderstand=\"1\"><wsse:UsernameToken wsu:Id=\"UsernameToken-1\">"+
    				"<wsse:Username>SESSID</wsse:Username>"+
    				"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"+
    						password+"</wsse:Password>"+
    				"</wsse:UsernameToken>" +
    				"</wsse:Security>"+
    				"</soapenv:Header>";
    	}
    	// The empty FILTER is a placeholder that is filled for each request. OUTPUTOPTIONS ask for
    	// UTC times, object info, witnesses and properties, which parseResponse reads as the
    	// UTCTIME, OBJ, WITNESSES and PROPERTIES children. PAGEBREAK asks for 100 events per page,
    	// sorted by event id in descending order.
    	requestTemplateStr += " <soapenv:Body> <q1:EVENTREQUEST>\n"+
    			"<q0:FILTER/>\n"+
    			"<q0:OUTPUTOPTIONS><q0:OPTION name=\"timeformat\" value=\"UTCTIME\"/> <q0:OPTION name=\"objinfo\" value=\"true\"/> "+
    			"<q0:OPTION name=\"witnesses\" value=\"true\"/> <q0:OPTION name=\"properties\" value=\"true\"/> </q0:OUTPUTOPTIONS>\n"+
    			"<q0:PAGEBREAK PAGESIZE=\"100\" SORT=\"eventid\" SORTASC=\"false\"/>\n"+
	      "</q1:EVENTREQUEST> </soapenv:Body></soapenv:Envelope>";
    }

    /**
     * Returns an empty array, not null, when the reply holds no EVENT elements; transport and SOAP
     * failures propagate as exceptions.
     */
    public Event[] getEvents(EventFilter ef) throws Exception {
    	if ( service == null ) {
    		service = Service.create(serviceName);
    		String url = serverURL.getProtocol()+"://"+serverURL.getHost();
    		if (serverURL.getPort() != -1) {
    			url += ":"+serverURL.getPort();
    		}
    		url += "/axis2/services/EventLogService";
    		log.info("EventLogService URL="+url);
    		// This binding id selects SOAP 1.1 over HTTP with MTOM enabled.
    		service.addPort(portName, "http://schemas.xmlsoap.org/wsdl/soap/http?mtom=true", url);
    	}

    	if(dispatch==null) {
    		dispatch=service.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);
    	}

    	// t1 to t4 time the preparation, the round trip and the parsing; they are reported only at
    	// FINE level.
    	long t1 = System.currentTimeMillis();

    	SOAPMessage request = prepareRequest(ef);
    	// At FINEST the full request and response are written to standard output, not to the
    	// logger.
    	if (log.isLoggable(Level.FINEST))  request.writeTo(System.out);

    	long t2 = System.currentTimeMillis();

    	SOAPMessage response = dispatch.invoke(request);
    	if (log.isLoggable(Level.FINEST)) response.writeTo(System.out);

    	long t3 = System.currentTimeMillis();

    	Event events[] = parseResponse(response);

    	if (log.isLoggable(Level.FINE)) {
    		long t4 = System.currentTimeMillis();
    		log.fine(String.format("Completed: %d events. Timing: prepare=%d msec, request=%d msec, parsing=%d msec", events.length, t2-t1, t3-t2, t4-t3));
    	}
    	return events;
    }

    /**
     * Parses a fresh copy of the template on every call, so conditions added to FILTER never carry
     * over from an earlier request. Each condition is a q0 child of FILTER with condition and
     * value attributes, and all added conditions are sent together.
     */
    private SOAPMessage prepareRequest(EventFilter ef) throws Exception {
    	if (messageFactory == null) messageFactory = MessageFactory.newInstance();
    	SOAPMessage message = messageFactory.createMessage(null, new StringBufferInputStream(requestTemplateStr));
    	NodeList nl = message.getSOAPBody().getElementsByTagNameNS(protocolNamespace, "FILTER");
    	if (nl == null || nl.getLength() == 0) {
    		throw new Exception("Invalid request template: FILTER element is missing");
    	}
    	SOAPElement el = (SOAPElement)nl.item(0);
    	SOAPElement el2;
    	// A tag of 0 means no tag condition; tagOnFlag chooses whether events must have the tag
    	// (EQ) or lack it (NE).
    	if (ef.tag != 0) {
    		el2 = el.addChildElement("tag", "q0");
    		el2.setAttribute("condition", ef.tagOnFlag ? "EQ" : "NE" );
    		el2.setAttribute("value", Integer.toString(ef.tag));
    	}
    	// Only event types 0 and 1 produce a condition; any other value leaves the event type
    	// unfiltered.
    	if (ef.eventType == 0 || ef.eventType == 1) {
    		el2 = el.addChildElement("eventtype", "q0");
    		el2.setAttribute("condition", "EQ" );
    		el2.setAttribute("value", Integer.toString(ef.eventType));
    	}
    	if (ef.getMessageText() != null) {
    		el2 = el.addChildElement("message", "q0");
    		el2.setAttribute("condition", "CONTAINS" );
    		el2.setAttribute("value", ef.getMessageText());
    	}
    	// One id gives EQ with that id; several ids give IN with a space-separated list. For
    	// example, ids 3 and 7 give "3 7", in set iteration order.
    	if (ef.objids != null && !ef.objids.isEmpty()) {
    		el2 = el.addChildElement("objid", "q0");
    		int size = ef.objids.size();
    		if (size == 1) {
	    		el2.setAttribute("condition", "EQ" );
	    		el2.setAttribute("value", ef.objids.iterator().next().toString());
    		}
    		else {
    			// size*4 is only an initial capacity and the builder grows as needed; the trailing
    			// space after the last id is removed below.
    			StringBuilder sb = new StringBuilder(size*4);
    			for (Integer i : ef.objids) {
    				sb.append(i.toString());
    				sb.append(' ');
    			}
    			sb.deleteCharAt(sb.length() - 1);
	    		el2.setAttribute("condition", "IN" );
	    		el2.setAttribute("value", sb.toString());
    		}
    	}
    	// Priority is a lower bound; a value of 0 or below adds no condition.
    	if (ef.priority > 0) {
    		el2 = el.addChildElement("priority", "q0");
    		el2.setAttribute("condition", "GE" );
    		el2.setAttribute("value", Integer.toString(ef.priority));
    	}
    	// The time range is sent only when both ends are non-zero; a single bound is ignored.
    	if (ef.startTs != 0 && ef.endTs != 0) {
    		el2 = el.addChildElement("started", "q0");
    		el2.setAttribute("condition", "BETWEEN" );
    		el2.setAttribute("value", getTimestampStr(ef.startTs));
    		el2.setAttribute("valueMax", getTimestampStr(ef.endTs));
    	}
    	// The template's PAGEBREAK is edited only when paging differs from the default, and PAGE
    	// is set only for page numbers above 0.
    	if (ef.pageSize != EventFilter.DEFAULT_PAGE_SIZE || ef.pageNum > 0) {
	    	nl = message.getSOAPBody().getElementsByTagNameNS(protocolNamespace, "PAGEBREAK");
	    	if (nl == null || nl.getLength() == 0) {
	    		throw new Exception("Invalid request template: PAGEBREAK element is missing");
	    	}
	    	el = (SOAPElement)nl.item(0);
	    	el.setAttribute("PAGESIZE", Integer.toString(ef.pageSize));
	    	if (ef.pageNum > 0) el.setAttribute("PAGE", Integer.toString(ef.pageNum));
    	}
    	// Called after editing the parsed message so that its content reflects the changes before
    	// it is sent.
    	message.saveChanges();
    	return message;
    }

    /**
     * Produces one Event per EVENT element, in document order. An error inside one element does
     * not abort the call: the catch block marks that event as invalid and the loop continues, so
     * the array length always equals the EVENT count.
     */
    private Event[] parseResponse(SOAPMessage message) throws Exception {
    	Element el = null;
    	String str;
    	Element el2;
    	Event ev;
    	Event[] result;
    	Node n;
    	NodeList nl = message.getSOAPBody().getElementsByTagNameNS(protocolNamespace, "EVENT");
    	int eventCount = nl == null ? 0 : nl.getLength();

    	if (eventCount == 0) {
    		result = new Event[0];
    	}
    	else {
	    	result = new Event[eventCount];
	    	for (int i=0; i<eventCount; i++) {
	    		ev = new Event();
	    		try {
		    		el = (Element)nl.item(i);
		    		// Integer attributes are parsed strictly. A missing or non-numeric attribute
		    		// throws and sends this event to the catch block, which keeps any fields set
		    		// before the failure.
		    		ev.eventtype = Integer.parseInt(el.getAttribute("EVENTTYPE"));
		    		ev.__isset.eventtype = true;
		    		ev.id = Integer.parseInt(el.getAttribute("ID"));
		    		ev.__isset.id = true;
		    		ev.lifespan = Integer.parseInt(el.getAttribute("LIFESPAN"));
		    		ev.__isset.lifespan = true;
		    		ev.msg = el.getAttribute("MESSAGE");
		    		ev.__isset.msg = ev.msg != null;
		    		ev.note = el.getAttribute("NOTE");
		    		ev.__isset.note = ev.note != null;
		    		ev.objId = Integer.parseInt(el.getAttribute("OBJID"));
		    		ev.__isset.objId = true;
		    		ev.priority = Integer.parseInt(el.getAttribute("PRIORITY"));
		    		ev.__isset.priority = true;
		    		ev.sourceId = Short.parseShort(el.getAttribute("SRC"));
		    		ev.__isset.sourceId = true;
		    		ev.state = Short.parseShort(el.getAttribute("STATE"));
		    		ev.__isset.state = true;

		    		// TAG holds whitespace-separated integers; for example, "4 9" gives tags {4,
		    		// 9}, and duplicate values collapse in the set.
		    		str = el.getAttribute("TAG");
		    		if (str != null && !str.isEmpty()) {
		    			String[] ss = str.split("\\s+");
		    			ev.tags = new HashSet<Integer>(ss.length);
		    			for (String s : ss) {
		    				ev.tags.add(new Integer(s));
		    			}
		    			ev.__isset.tags = true;
		    		}

		    		// Only element children are examined; text nodes, such as whitespace between
		    		// elements, are skipped.
		    		NodeList childNl = el.getChildNodes();
					for (int ii=0; ii<childNl.getLength(); ii++) {
						if (childNl.item(ii).getNodeType() == Node.ELEMENT_NODE) {
							el2 = (Element)childNl.item(ii);
							str = el2.getNodeName();
							if (str.equals("UTCTIME")) {
								EventTS ts = new EventTS();
								ts.from = Integer.parseInt(el2.getAttribute("FROM"));
								ts.__isset.from = true;
								ts.to = Integer.parseInt(el2.getAttribute("TO"));
								ts.__isset.to = true;
								ts.when = Integer.parseInt(el2.getAttribute("WHEN"));
								ts.__isset.when = true;
								ts.updated = Integer.parseInt(el2.getAttribute("UPDATED"));
								ts.__isset.updated = true;

								ev.utc = ts;
								ev.__isset.utc = true;
							}
							else if (str.equals("OBJ")) {
								// The event's own object takes the event's OBJID rather than an id
								// read from the OBJ element.
								ev.obj = parseObjElement(el2, ev.objId);
								ev.__isset.obj = true;
							}
							else if (str.equals("WITNESSES")) {
								NodeList subNl = el2.getChildNodes();
								int j = subNl == null ? 0 : subNl.getLength();
								if (j > 0) {
									for (int jj=0; jj<j; jj++) {
										n = subNl.item(jj);
										if (n.getNodeName().equals("OBJ")) {
											el2 = (Element)subNl.item(jj);
											int objid = Integer.parseInt(el2.getAttribute("OBJID"));
											// A witness OBJ whose id equals the event's own object
											// is skipped, so witnesses hold only other objects.
											// The list is created on the first kept witness, so it
											// stays null when none remain.
											if (objid != ev.objId) {
												ObjectInfo obj = parseObjElement(el2, objid);
												if (ev.witnesses == null) {
													ev.witnesses = new ArrayList<ObjectInfo>(j - 1);
													ev.__isset.witnesses = true;
												}
												ev.witnesses.add(obj);
											}
										}
									}
								}
							}
							else if (str.equals("PROPERTIES")) {
								NodeList subNl = el2.getChildNodes();
								int j = subNl == null ? 0 : subNl.getLength();
								if (j > 0) {
									ev.properties = new HashMap<String,String>(j - 1);
									for (int jj=0; jj<j; jj++) {
										n = subNl.item(jj);
										if (n.getNodeName().equals("PROPERTY")) {
											el2 = (Element)subNl.item(jj);
											String name = el2.getAttribute("NAME");
											// A repeated NAME keeps the last VALUE, because put
											// replaces the earlier entry.
											ev.properties.put(name, el2.getAttribute("VALUE"));
										}
									}
									ev.__isset.properties = true;
								}
							}
							else if (str.equals("ACTIONS")) {
								NodeList subNl = el2.getChildNodes();
								int j = subNl == null ? 0 : subNl.getLength();
								if (j > 0) {
									ev.actions = new ArrayList<ActionDesc>(j);
									for (int jj=0; jj<j; jj++) {
										n = subNl.item(jj);
										if (n.getNodeName().equals("ACTION")) {
											ev.actions.add(parseActionDescElement((Element)subNl.item(jj)));
										}
									}
									ev.__isset.actions = true;
								}
							}
						}
					}
	        	} catch (Throwable th) {
	        		log.log(Level.SEVERE, "Failed to parse event", th);
	        		ev.msg = "INVALID EVENT";
	        		ev.__isset.msg = true;
	        		ev.note = "INVALID EVENT: "+th.getMessage();
	        		ev.__isset.note = true;
	        	}
	    		result[i] = ev;
	    	}
    	}
    	return result;
    }

    /**
     * The caller supplies objid because it has already parsed it. NAME, OTYPE, SUBTYPE and T_DST
     * are copied as strings and marked as set.
     */
    private ObjectInfo parseObjElement(Element el, int objid) throws Exception {
        ObjectInfo obj = new ObjectInfo();
        obj.objid = objid;
        obj.__isset.objid = true;
        obj.name = el.getAttribute("NAME");
        obj.__isset.name = true;
        obj.type = el.getAttribute("OTYPE");
        obj.__isset.type = true;
        obj.subtype = el.getAttribute("SUBTYPE");
        obj.__isset.subtype = true;
        obj.TimeDST = el.getAttribute("T_DST");
        obj.__isset.TimeDST = true;

        obj.TimeZone = 0.0;
        obj.__isset.TimeZone = true;

        return obj;
    }

    private ActionDesc parseActionDescElement(Element el) throws Exception {
        throw new Exception("Action support is not implemented");
    }

    /**
     * Formats Unix seconds as a UTC timestamp; for example, 0 gives 1970-01-01T00:00:00Z and 86400
     * gives 1970-01-02T00:00:00Z.
     */
    private String getTimestampStr(int seconds) {    	// yyyy-mm-ddThh:mm:ssZ
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	// Widening to long before multiplying keeps the millisecond value from overflowing int for
    	// current timestamps.
    	cal.setTimeInMillis((long)seconds*1000);
    	return String.format("%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tSZ", cal);
    }
}
