/*
 * One servlet sits behind the dashboard and command URLs. It takes a command from the cmd
 * parameter or, under /ixl/cmd, from the path after it. Then it either forwards to the index page
 * or calls the matching IXLService method, which writes the response itself. Unknown commands get
 * a JSON error body. An exception thrown by a handler is logged and answered with status 500 and
 * the JSON error body, unless the response was already committed.
 */
package com.elnenia.flow.xlingest.web;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JsonUtils;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class WebServletService extends HttpServlet {

	static final long serialVersionUID = 1;
    /**
     * XlWebApplication reads NAME and URL_PATTERNS when it registers this servlet.
     */
    static final String NAME = "s";
    static final String[] URL_PATTERNS = { "/ixl", "/ixl/*", "/ixl/cmd/*", "/bryteflow/*",
            "/dashboard", "/configuration", "/taskStatus", "/tableStatus", "/tableSetup",
            "/dashboard/*", "/configuration/*", "/taskStatus/*", "/tableStatus/*", "/tableSetup/*" };

	/**
	 * One IXLService per servlet instance, shared by all concurrent requests.
	 */
	IXLService service = new IXLService();
	
	/**
	 * HttpServlet.service has no PATCH branch, so without this a PATCH would be answered as not
	 * implemented; GET and every other method take the standard dispatch.
	 */
	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// PATCH and POST are handled by the same dispatch as GET
		if (req.getMethod().equalsIgnoreCase("PATCH")) { 
			doGet(req, resp);
		} else if (req.getMethod().equalsIgnoreCase("POST")) { 
			doGet(req, resp);
		} else { 
			super.service(req, resp);
		}
	}
	
    /**
     * cmd defaults to "main"; under /ixl/cmd the path info overrides any cmd parameter, so
     * /ixl/cmd/kc?cmd=tl runs "kc".
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("cmd");
        if (action == null) {
            // use main if no action command is provided
            action = "main";
        }
        String servPath = req.getServletPath();
        String path = req.getPathInfo();
        if (servPath != null && servPath.equals("/ixl/cmd") && path != null) {
            // A path info of just "/" gives an empty command, which falls to the default branch as
            // unknown.
            action = path.substring(1);
        }
        try {
	        if (action !=null) {
	            switch (action) {
	            case "main":
	                // Forwards inside the container, so the browser URL stays the same while
	                // index.html is served.
	                forward(req, resp, "/index.html");
	                break;
	            case "st":
	                service.getTableStats(req, resp);
	                break;
	            case "sk":
	                service.getTaskStats(req, resp);
	                break;
	            case "tl":
	                service.getTabList(req, resp);
	                break;
	            case "td":
	                service.getTabConfig(req, resp);
	                break;
	            case "tdp":
	                service.patchTabConfig(req, resp);
	                break;
            case "rl":
	                service.getTabRuns(req, resp);
	                break;
	            case "rsl":
	                service.getTabSlices(req, resp);
	                break;
	            case "rd":
	                service.getDailySumm(req, resp);
	                break;          
                case "cf":
	                service.getConfig(req, resp);
	                break;
	            case "cfsr":
	                service.getSourceEndpoint(req, resp);
	                break;
	            case "cfp":
	                service.patchConfig(req, resp);
	                break;
	            case "cfm":
	                service.getMetaDb(req, resp);
	                break;
	            case "cfmp":
	                service.patchMetaDb(req, resp);
	                break;
	            case "htl":
	                service.getHostTabList(req, resp);
	                break;
	            case "htd":
	                service.getHostTabColList(req, resp);
	                break;
	            case "kl":
	                service.getTaskList(req, resp);
	                break;
	            case "klt":
	                service.getTableTaskList(req, resp);
	                break;          
	            case "kc":
	                service.cancelTask(req, resp);
	                break;      
	            case "tsy":
	                service.schedDataSync(req, resp);
	                break;
	            case "tqc":
	                service.schedQuickCompare(req, resp);
	                break;
	            case "tcn":
	                service.schedCount(req, resp);
	                break;
	            case "tsl":
	                service.schedSlice(req, resp);
	                break;
	            case "asl":
	                service.schedAutoSlice(req, resp);
	                break;
	            case "tgqc":
	                service.schedTaskGroupCompare(req, resp);
	                break;
	            case "tgfc":
	                service.schedTaskGroupForceCompare(req, resp);
	                break;
	            case "tgsy":
	                service.schedTaskGroupSync(req, resp);
	                break;
	            case "tgfs":
	                service.schedTaskGroupForceSync(req, resp);
	                break;
	            case "tgk":
	                service.schedTaskGroupCancel(req, resp);
	                break;
	            case "tgst":
	                service.schedTaskGroupStatus(req, resp);
	                break;
	            case "croom":
	                service.getCRoom(req, resp);
	                break;
	            default:
	                // sendError writes only a body and sets no status code.
	                sendError(req, resp, "Unknown command " + action);
	                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CSV096, "Unknown command " + action);
	                }
	        }
        } catch (Exception ex) {
        	// The error is logged, and while the response is not yet committed the client gets
        	// status 500 and the JSON error body in place of anything written so far.
        	Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CSV055, "executing " + action + " " + ex);
        	ex.printStackTrace();
        	if (!resp.isCommitted()) {
        		resp.resetBuffer();
        		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        		try {
        			sendError(req, resp, "executing " + action + " " + ex);
        		} catch (Exception sendEx) {
        			sendEx.printStackTrace();
        		}
        	}
        }
    }

    /**
     * The forward needs a response that is not yet committed, so it must run before anything is
     * written.
     */
    protected void forward(HttpServletRequest req, HttpServletResponse resp, String file) throws ServletException, IOException {

        String nextJSP = file;
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);
    }

    public void sendError(HttpServletRequest request, HttpServletResponse response, String message) throws Exception {
        PrintWriter pw = response.getWriter();
        // escape the message so it stays a valid JSON string value
        String safeMessage = message == null ? null : JsonUtils.escape(message)
                .replace("<", "\\u003c").replace(">", "\\u003e");
        pw.print("{\"success\":false,\"message\":\"" + safeMessage + "\"}");
    }
}
