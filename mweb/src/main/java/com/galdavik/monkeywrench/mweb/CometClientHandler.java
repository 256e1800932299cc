package com.galdavik.monkeywrench.mweb;

import com.galdavik.monkeywrench.mweb.api.MWEBDataFilter;
import com.galdavik.monkeywrench.mweb.api.MWEBListener;
import com.galdavik.monkeywrench.mweb.api.MWeb;
import com.sun.enterprise.web.connector.grizzly.comet.CometEvent;
import com.sun.enterprise.web.connector.grizzly.comet.CometHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comet handler for one user's session.
 *
 * Data delivery:
 * Incoming packets either get sent right through, or get thrown into the queue
 * until the client attaches again.
 */

class CometClientHandler implements CometHandler {
    private static final Logger logger = LoggerFactory.getLogger(CometClientHandler.class);
    private static final boolean DEBUGMODE = true;
    private HttpServletResponse httpServletResponse;
    private boolean attached = true;
    /**
     * Packets that arrive while detached wait here. They go out in arrival order, one delivered
     * packet per attach.
     */
    private ConcurrentLinkedQueue<Properties> packetQueue = new ConcurrentLinkedQueue<Properties>();
    private List<String> channelList = new ArrayList<String>();
    private List<MWEBDataFilter> filterList = new ArrayList<MWEBDataFilter>();
    private String userName;
    /**
     * The id that the comet context gave this handler, for MWEBListener calls.
     */
    long connectionId;

    /**
     * Every new handler starts out joined to the "test" channel.
     */
    public CometClientHandler(String newUserName) {
        userName = newUserName;
        channelList.add("test");
    }

    /**
     * Stores the new response and then drains the queue into it until a packet is delivered, which
     * uses the response up. A packet leaves the queue only if send throws no IOException, so a
     * failed packet stays for the next attach. Packets filtered out by send are removed as well.
     */
    public void attach(Object o) {
        httpServletResponse = (HttpServletResponse) o;
        System.out.println("Attached to Comet!");
        attached = true;
        for (Properties i : packetQueue) {
            if (!attached) {
                break;
            }
            try {
                logger.info("Sending from queue: " + i);
                send(i);
                packetQueue.remove(i);
            } catch (IOException e) {
                if(DEBUGMODE)logger.error("exception in packet delivery",e);

            }


        }
    }

    /**
     * Packets must carry packetType. A private packet needs a userName equal to this user, and a
     * channel packet needs a joined channelName. Other packets are dropped silently.
     */
    public void send(Properties packet) throws IOException {
        logger.info("Send>>> ");
        logger.info("packet=" + packet);
        if (packet.get("packetType").equals("private")) {
            //private packet check
            if (packet.get("userName").equals(userName)) {
                deliver(packet);
            }

        } else if (packet.get("packetType").equals("channel")) {
            //channel check
            if (channelList.contains(packet.get("channelName"))) {
                deliver(packet);
            }
        }
        logger.info("Send<<<");
    }

    /**
     * Writes the packet as one flat JSON object with string fields, so every key and value must be
     * a String. Field order follows the Properties iteration. For example, packetType=private,
     * userName=bob, text=hi becomes {"packetType":"private","userName":"bob","text":"hi"}. The data
     * value passes through this user's filters in the order added; the packet itself, shared by
     * every handler, stays unchanged.
     */
    private void deliver(Properties packet) throws IOException {
        logger.info("Deliver>>> ");
        PrintWriter writer = httpServletResponse.getWriter();
        JsonFactory jf = new JsonFactory();
        JsonGenerator jg = jf.createJsonGenerator(writer);
        jg.writeStartObject();
        for (Map.Entry<Object, Object> i : packet.entrySet()) {
            String value = (String) i.getValue();
            if (i.getKey().equals("data")) {
                for (MWEBDataFilter filter : filterList) {
                    value = filter.filter(value);
                }
            }
            jg.writeStringField((String) i.getKey(), value);
        }
        jg.writeEndObject();
        jg.flush();
        writer.flush();
        jg.close();
        // One delivery uses up this response. Later READ events go to the queue until the client
        // attaches again.
        attached = false;
        logger.info("Deliver<<<");
    }

    /**
     * READ events carry a data packet. NOTIFY events carry a control packet with notificationType
     * and userName, and it only affects this handler when userName matches.
     */
    public void onEvent(CometEvent event) throws IOException {
        logger.info("OnEvent>>>");

        Properties packetData = (Properties) event.attachment();

        if (event.getType() == CometEvent.READ) {
            if (attached) {
                //read event attached state
                //send if possible, or queue if it cant
                logger.info("sending to client");
                send(packetData);
            } else {
                logger.info("adding to queue");
                packetQueue.add(packetData);
            }
        } else if (event.getType() == CometEvent.NOTIFY) {
            //read notify

            //fish out content of notification
            String notificationType = packetData.getProperty("notificationType");

            if (notificationType.equals("addUserToChannel")) {
                //add user to channel
                if (packetData.getProperty("userName").equals(userName)) {
                    addChannel(packetData.getProperty("channelName"));
                }
            } else if (notificationType.equals("removeUserFromChannel")) {
                //remove user from channel
                if (packetData.getProperty("userName").equals(userName)) {
                    removeChannel(packetData.getProperty("channelName"));
                }
            } else if (notificationType.equals("addDataFilter")) {
                //add data filter
                try {
                    if (packetData.getProperty("userName").equals(userName)) {
                        // filterClass must name a class with an accessible no-arg constructor that
                        // implements MWEBDataFilter. Load failures are only logged.
                        Class filterClass = Class.forName(packetData.getProperty("filterClass"));
                        MWEBDataFilter filter = (MWEBDataFilter) filterClass.newInstance();
                        filterList.add(filter);
                    }
                } catch (ClassNotFoundException e) {
                    logger.error("Failed to load filter class",e);
                } catch (InstantiationException e) {
                    logger.error("Failed to instantiate data filter",e);
                } catch (IllegalAccessException e) {
                    logger.error("Failed to instantiate data filter",e);
                }
            } else if (notificationType.equals("removeDataFilter")) {
                //remove data filter
                String classToRemove = packetData.getProperty("filterClass");
                if (packetData.getProperty("userName").equals(userName)) {
                    // Only the first filter of the matching class is removed. Returning here
                    // bypasses the warning and the exit log below, so it resumes first.
                    for (MWEBDataFilter i : filterList) {
                        if (i.getClass().getName().equals(classToRemove)) {
                            filterList.remove(i);
                            event.getCometContext().resumeCometHandler(this);
                            return;
                        }
                    }
                }
                // Also logged when the notification is for another user.
                logger.warn("Found no data filter on user " + userName + "of class " + classToRemove);
            }
        }
        // events will never be called again for this handler, unless resumed.
        event.getCometContext().resumeCometHandler(this);
        logger.info("OnEvent<<<");


    }

    private void removeChannel(String chanName) {
        channelList.remove(chanName);
        logger.info("User " + userName + " left channel " + chanName);
    }

    /**
     * Keeps channelList free of duplicates, so the single remove in removeChannel fully leaves a
     * channel.
     */
    private void addChannel(String chanName) {
        for (String i : channelList) {
            if (i.equals(chanName)) {
                logger.warn("User " + userName + " attempted join to already joined channel " + chanName);
                return;
            }

        }
        channelList.add(chanName);
        logger.info("User " + userName + " joined channel " + chanName);
    }

    public void onInitialize(CometEvent cometEvent) throws IOException {
        System.out.println("Comet initialize");
        for (MWEBListener listener : MWeb.listeners) {
            listener.connected(connectionId, userName);
        }
    }

    /**
     * Detached state makes later READ packets queue instead of writing to a closed response.
     */
    public void onTerminate(CometEvent cometEvent) throws IOException {
        attached = false;
        for (MWEBListener listener : MWeb.listeners) {
            listener.disonnected(connectionId, false);
        }
    }

    public void onInterrupt(CometEvent cometEvent) throws IOException {
        System.out.println("Comet Interruptus ");
        attached = false;
        for (MWEBListener listener : MWeb.listeners) {
            listener.disonnected(connectionId, true);
        }
    }
}
