// Stand-in for the EventLog server: keeps the events created through its eLog Thrift service over MBus
// (skm.eventlog, ELog.submitAction "create"), publishes each new one as ELogNotification.eventNotification on
// skm.eventlog.notifications, and answers the EVENTREQUEST of its SOAP EventLogService
// (<codebase>/axis2/services/EventLogService) with the events that fit the FILTER, one PAGEBREAK page, newest first.
package com.alvotro.standins;

import com.facebook.thrift.TException;
import com.alvotro.skm.elog.iface.ELog;
import com.alvotro.skm.elog.iface.ELogNotification;
import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.elog.iface.EventTS;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.ActionResponse;
import com.alvotro.skm.fw.iface.FwException;
import com.alvotro.skm.fw.iface.ObjectInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class EventLogServer implements ELog.Iface, HttpHandler {
	static final String NS = "http://eventlogsvc.alvotro.com", PROTOCOL_NS = NS + "/protocol";

	private final List<Event> events = new ArrayList<Event>();
	private final ELogNotification.Client notifier;
	private final MessageFactory soap = MessageFactory.newInstance();

	EventLogServer(int port) throws Exception {
		notifier = new ELogNotification.Client(StandIns.client().getProtocol("skm.eventlog.notifications"));
		new MBusServer("skm.eventlog", new ELog.Processor(this));
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/axis2/services/EventLogService", this);
		http.start();
	}

	@Override
	public ActionResponse submitAction(Action action) throws FwException {
		if (!"create".equals(action.name))
			throw new FwException("Unknown action " + action.name, "1");
		Map<String, String> p = action.parameters == null ? Collections.<String, String>emptyMap() : action.parameters;
		Event e = new Event();
		e.obj = new ObjectInfo();
		e.witnesses = new ArrayList<ObjectInfo>();
		e.tags = new HashSet<Integer>();
		try {
			e.objId = e.obj.objid = Integer.parseInt(p.get("objid"));
			e.eventtype = Integer.parseInt(p.getOrDefault("eventtype", "0"));
			e.sourceId = Short.parseShort(p.getOrDefault("source", "0"));
			e.priority = Integer.parseInt(p.getOrDefault("priority", "0"));
			e.lifespan = Integer.parseInt(p.getOrDefault("lifespan", "0"));
			for (int t : StandIns.ids(p.getOrDefault("tags", "")))
				e.tags.add(t);
			for (int w : StandIns.ids(p.getOrDefault("witnesses", ""))) {
				ObjectInfo o = new ObjectInfo();
				o.objid = w;
				e.witnesses.add(o);
			}
		} catch (NumberFormatException x) {
			throw new FwException("Missing or invalid parameter: " + x.getMessage(), "2");
		}
		e.msg = p.get("msg");
		e.note = p.get("note");
		e.utc = new EventTS();
		e.utc.from = e.utc.to = e.utc.when = e.utc.updated = (int) (System.currentTimeMillis() / 1000);
		e.properties = new HashMap<String, String>();
		for (Map.Entry<String, String> en : p.entrySet())
			if (en.getKey().startsWith("property."))
				e.properties.put(en.getKey().substring(9), en.getValue());
		synchronized (events) {
			e.id = events.size() + 1;
			events.add(e);
		}
		StandIns.log.info("EventLog: event " + e.id + " created on object " + e.objId + ": " + e.msg);
		try {
			notifier.eventNotification(e);
		} catch (TException x) {
			StandIns.log.warning("EventLog: notification of event " + e.id + " failed: " + x);
		}
		ActionResponse response = new ActionResponse();
		response.parameters = new HashMap<String, String>();
		response.parameters.put("id", Integer.toString(e.id));
		return response;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			SOAPMessage response = soap.createMessage();
			try {
				MimeHeaders headers = new MimeHeaders();
				exchange.getRequestHeaders().forEach((k, v) -> v.forEach(x -> headers.addHeader(k, x)));
				SOAPBody request = soap.createMessage(headers, exchange.getRequestBody()).getSOAPBody();
				SOAPElement list = response.getSOAPBody().addChildElement("EVENTRESPONSE", "q1", NS);
				for (Event e : select(request))
					write(list.addChildElement("EVENT", "", PROTOCOL_NS), e);
			} catch (Exception x) {
				status = 500;
				response = soap.createMessage();
				response.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server"), String.valueOf(x));
			}
			response.writeTo(out);
		} catch (SOAPException x) {
			throw new IOException(x);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	private List<Event> select(SOAPBody request) {
		Element filter = (Element) request.getElementsByTagNameNS(PROTOCOL_NS, "FILTER").item(0);
		Element page = (Element) request.getElementsByTagNameNS(PROTOCOL_NS, "PAGEBREAK").item(0);
		List<Event> fit = new ArrayList<Event>();
		synchronized (events) {
			for (Event e : events)
				if (fits(e, filter))
					fit.add(e);
		}
		if (!"true".equals(page.getAttribute("SORTASC")))
			Collections.reverse(fit);
		int size = Integer.parseInt(page.getAttribute("PAGESIZE"));
		int from = page.hasAttribute("PAGE") ? Integer.parseInt(page.getAttribute("PAGE")) * size : 0;
		return fit.subList(Math.min(from, fit.size()), Math.min(from + size, fit.size()));
	}

	private static boolean fits(Event e, Element filter) {
		for (Node n = filter.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			String value = c.getAttribute("value");
			boolean ok = false;
			switch (c.getLocalName()) {
			case "tag":
				ok = e.tags.contains(Integer.valueOf(value)) == "EQ".equals(c.getAttribute("condition"));
				break;
			case "eventtype":
				ok = e.eventtype == Integer.parseInt(value);
				break;
			case "priority":
				ok = e.priority >= Integer.parseInt(value);
				break;
			case "message":
				ok = Objects.toString(e.msg, "").toUpperCase().contains(value.toUpperCase())
						|| Objects.toString(e.note, "").toUpperCase().contains(value.toUpperCase());
				break;
			case "objid":
				for (String s : value.split("\\s+"))
					for (ObjectInfo o : objects(e))
						ok |= o.objid == Integer.parseInt(s);
				break;
			case "started":
				ok = e.utc.from >= Instant.parse(value).getEpochSecond()
						&& e.utc.from <= Instant.parse(c.getAttribute("valueMax")).getEpochSecond();
				break;
			default:
				throw new IllegalArgumentException("Unsupported filter " + c.getLocalName());
			}
			if (!ok)
				return false;
		}
		return true;
	}

	private static Collection<ObjectInfo> objects(Event e) {
		List<ObjectInfo> all = new ArrayList<ObjectInfo>(e.witnesses);
		all.add(e.obj);
		return all;
	}

	/** an EVENT as EventService.parseResponse reads it: child element names without prefix */
	private static void write(SOAPElement x, Event e) throws SOAPException {
		StringBuilder tags = new StringBuilder();
		for (Integer t : e.tags)
			tags.append(tags.length() == 0 ? "" : " ").append(t);
		attributes(x, "ID", e.id, "OBJID", e.objId, "SRC", e.sourceId, "EVENTTYPE", e.eventtype, "PRIORITY", e.priority,
				"LIFESPAN", e.lifespan, "STATE", e.state, "MESSAGE", e.msg, "NOTE", e.note, "TAG", tags);
		attributes(x.addChildElement("UTCTIME"), "FROM", e.utc.from, "TO", e.utc.to, "WHEN", e.utc.when, "UPDATED", e.utc.updated);
		object(x.addChildElement("OBJ"), e.obj);
		SOAPElement witnesses = x.addChildElement("WITNESSES");
		for (ObjectInfo o : e.witnesses)
			object(witnesses.addChildElement("OBJ"), o);
		SOAPElement properties = x.addChildElement("PROPERTIES");
		for (Map.Entry<String, String> p : e.properties.entrySet())
			attributes(properties.addChildElement("PROPERTY"), "NAME", p.getKey(), "VALUE", p.getValue());
	}

	private static void object(SOAPElement x, ObjectInfo o) {
		attributes(x, "OBJID", o.objid, "NAME", o.name, "OTYPE", o.type, "SUBTYPE", o.subtype, "T_DST", o.TimeDST);
	}

	private static void attributes(SOAPElement x, Object... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2)
			x.setAttribute((String) namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1].toString());
	}
}
