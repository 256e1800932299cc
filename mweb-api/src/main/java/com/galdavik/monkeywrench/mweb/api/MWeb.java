package com.galdavik.monkeywrench.mweb.api;

import com.sun.enterprise.web.connector.grizzly.comet.CometContext;
import com.sun.enterprise.web.connector.grizzly.comet.CometEngine;
import com.sun.enterprise.web.connector.grizzly.comet.CometEvent;
import com.sun.enterprise.web.connector.grizzly.comet.CometHandler;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This is the entry point for client classes.  Use this class' public static methods to perform useful tasks.
 * <p>
 */
public class MWeb {

	static final Logger logger = LoggerFactory.getLogger(MWeb.class);

	static final String MWEBPREFIX = "__MWEB_";
	static final String MWEBSERVLETURI = "/MWEB/mweb";

	/**
	 * This list is static and shared, so a listener stays registered until it is removed.
	 */
	public static final List<MWEBListener> listeners = new CopyOnWriteArrayList<>();

	static final CometHandler cometListener = new CometHandler () {

			public void attach(Object arg) {}
			public void onInitialize(CometEvent event) throws IOException {}
			public void onTerminate(CometEvent event) throws IOException {}
			public void onInterrupt(CometEvent event) throws IOException {}

			public void onEvent(CometEvent event) throws IOException {
				logger.info("OnEvent>>>");
				event.getCometContext().resumeCometHandler(this);
				logger.info("OnEvent<<<");
			}
	};

	static {
		// This runs once at class load, so any static call on MWeb registers the comet context
		// first.
		CometEngine cometEngine = CometEngine.getEngine();
		CometContext context = cometEngine.register(MWeb.getCometContextPath());
		// The expiration delay is in milliseconds: 30 * 1000 gives 30 seconds.
		context.setExpirationDelay(30 * 1000);
		context.addCometHandler(cometListener);
	}

	private MWeb() {
	}

	/**
	 * @return The context path for grizzly comet
	 */
	public static String getCometContextPath() {
		// For example, this yields "/MWEB/mweb/cometcontext", the path registered in the static
		// block.
		return MWEBSERVLETURI + "/cometcontext";
	}

	public static CometContext getCometContext() {
		CometEngine cometEngine = CometEngine.getEngine();
		return cometEngine.getCometContext(MWeb.getCometContextPath());
	}


	/** A convenience method to get the ServletContext of the mweb context from
	 * another servlet context */
	public static ServletContext getMWEBServletContext(HttpSession session) {
		ServletContext context = session.getServletContext();
		// Returns null when the container finds no such context or denies cross-context access.
		return context.getContext(MWEBSERVLETURI);
	}



	/**
	 * Adds a listener to the mweb.
	 * @param l The listener to add.
	 */
	public static void addListener(MWEBListener l) {
		listeners.add(l);
	}

	/**
	 * Removes a listener to the mweb.  Listeners are compared using the equality.
	 * @param l The listener to remove
	 */
	public static void removeListener(MWEBListener l) {
		listeners.remove(l);
	}


	public static void addUserToChannel(String userName, String channelName) throws IOException {
		doNotification("addUserToChannel", "userName", userName, "channelName", channelName);
	}

	public static void removeUserFromChannel(String userName, String channelName) throws IOException {
		doNotification("removeUserFromChannel", "userName", userName, "channelName", channelName);
	}

	public static void addDataFilter(String userName, Class filterClass) throws IOException {
		// getInterfaces lists only directly declared interfaces, so a filter that inherits
		// MWEBDataFilter through a superclass or a subinterface is rejected and only logged.
		Class[] interfaces = filterClass.getInterfaces();
		for (Class inter: interfaces) {
			if (inter == MWEBDataFilter.class) {
				doNotification("addDataFilter", "userName", userName, "filterClass", filterClass.getName());
				return;
			}
		}
		logger.error("Tried to add data filter that does not implement MWEBDataFilter: " + filterClass.getName());
	}

	public static void removeDataFilter(String userName, Class filterClass) throws IOException {
		Class[] interfaces = filterClass.getInterfaces();
		for (Class inter: interfaces) {
			if (inter == MWEBDataFilter.class) {
				doNotification("removeDataFilter", "userName", userName, "filterClass", filterClass.getName());
				return;
			}
		}
		logger.error("Tried to remove data filter that does not implement MWEBDataFilter: " + filterClass.getName());
	}



	/** Messages to a user */
	public static void sendPrivatePacket(String from, String to, String data) throws IOException {
		// Properties rejects null keys and values, so a null recipient or null data throws
		// NullPointerException.
		Properties p = new Properties();
		p.put("packetType", "private");
		p.put("userName", to);
		p.put("data", data);
		transmit(from, p);
	}

	/** Messages to a channel */
	public static void sendChannelPacket(String from, String chanName, String data) throws IOException {
		Properties p = new Properties();
		p.put("packetType", "channel");
		p.put("channelName", chanName);
		p.put("data", data);
		transmit(from, p);
	}


	public static void doNotification(String notificationType, String ... properties) throws IOException {
		Properties p = new Properties();
		p.put("notificationType", notificationType);
		// Arguments must come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i+=2) {
			p.put(properties[i], properties[i+1]);
		}
		// Notifications and packets go to the same comet context with different notify types:
		// NOTIFY here and READ in transmit.
		MWeb.getCometContext().notify(p, CometEvent.NOTIFY);
	}

	private static void transmit(String from, Properties p) throws IOException {
		// "from" is set here, overwriting any "from" entry already in p.
		p.put("from", from);
		MWeb.getCometContext().notify(p, CometEvent.READ);
	}
}
