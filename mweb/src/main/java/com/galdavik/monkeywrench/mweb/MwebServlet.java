package com.galdavik.monkeywrench.mweb;

import com.galdavik.monkeywrench.mweb.api.MWeb;
import com.galdavik.userinfo.MWUserInfo;
import com.sun.enterprise.web.connector.grizzly.comet.CometContext;
import com.sun.enterprise.web.connector.grizzly.comet.CometEngine;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MwebServlet extends HttpServlet {
    private static final Logger logger= LoggerFactory.getLogger(MwebServlet.class);
    static final boolean DEBUGMODE=true;
    /**
     * Prefix for this servlet's session attribute names.
     */
    static final String SERVLETPREFIX="__MWEB_";
    private String contextPath;


    /**
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        contextPath = MWeb.getCometContextPath();
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Math.random()*10000 is a double in [0, 10000), so names look like "Guest4821.337…".
        // Uniqueness is not checked.
        if(MWUserInfo.getUserName(request.getSession())==null)MWUserInfo.setUserName(request.getSession(),"Guest"+(Math.random()*10000));

        // One handler per session, so the queue, channels and filters persist across polling
        // requests.
        CometClientHandler cometClientHandler = (CometClientHandler)request.getSession().getAttribute(SERVLETPREFIX + "clientHandler");
        if(cometClientHandler==null){
            //if none attached to this user currently create one
            cometClientHandler=new CometClientHandler(MWUserInfo.getUserName(request.getSession()));
            request.getSession().setAttribute(SERVLETPREFIX + "clientHandler",cometClientHandler);
        }
        // Attaching first flushes queued packets into this response before the handler is
        // registered for new events.
        cometClientHandler.attach(response);
        CometEngine cometEngine =
            CometEngine.getEngine();

        CometContext cometContext = cometEngine.getCometContext(contextPath);
        cometClientHandler.connectionId = cometContext.addCometHandler(cometClientHandler);

    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
