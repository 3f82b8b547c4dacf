/*
 * Routes an HTTP request to a ClientRequestHandler call chosen by the third segment of its path.
 * Spring builds it through the @Autowired constructor; the other constructor takes AdminService
 * from a ComponentMap. The data and finish-activate handlers return a Pair, which is passed back.
 * Every other path returns null after the handler has written to the response itself.
 */
package org.welvavio.offline;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.request.IRequestDispatcher;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientRequestDispatcher implements IRequestDispatcher {

    private final AdminService admin;
    private final ClientRequestHandler clientHandler;

    @Autowired
    public ClientRequestDispatcher(AdminService admin, ClientRequestHandler clientHandler) {
        this.admin = admin;
        this.clientHandler = clientHandler;
    }

    public ClientRequestDispatcher(ComponentMap components, ClientRequestHandler clientHandler) {
        this.admin = components.get(AdminService.class);
        this.clientHandler = clientHandler;
    }

    @Override
    public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
        // Runs before routing, for every request including ones that match no handler.
        this.admin.initRequestProperties(request, null);

        String uri = request.getRequestURI();
        String method = request.getMethod();
        // "/offline/tiles" splits into "", "offline" and "tiles", so parts[2] is "tiles"; shorter
        // paths fall to the default and nothing is handled.
        String[] parts = uri.split("/");
        String requestType;
        // Most segments map to the same name; "apistatus", "tilequota" and "downloads-cancel" map
        // to "status", "quota" and "cancel-downloads".
        switch (parts.length > 2 ? parts[2] : "") {
            case "apistatus":
                requestType = "status";
                break;
            case "tiles":
                requestType = "tiles";
                break;
            case "data":
                requestType = "data";
                break;
            case "tilequota":
                requestType = "quota";
                break;
            case "download":
                requestType = "download";
                break;
            case "coverage":
                requestType = "coverage";
                break;
            case "downloads-cancel":
                requestType = "cancel-downloads";
                break;
            case "tile-delete":
                requestType = "tile-delete";
                break;
            case "start-activate":
                requestType = "start-activate";
                break;
            case "finish-activate":
                requestType = "finish-activate";
                break;
            case "sync":
                requestType = "sync";
                break;
            case "deactivate":
                requestType = "deactivate";
                break;
            default:
                requestType = "";
                break;
        }

        switch (requestType) {
            case "status": clientHandler.getAPIStatus(response); break;
            // The request body comes as JSON text in the "json" query parameter.
            case "tiles": clientHandler.handleTileCoverageRequest(response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")));
                break;
            case "quota": clientHandler.handleTileQuotaRequest(response); break;
            case "data": return clientHandler.handleDataRequest(RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("state")));
            case "download":
                // GET only checks downloads; any other method starts one using the "json" and "id"
                // parameters.
                if ("GET".equals(method)) clientHandler.handleCheckDownloadRequest(response);
                else clientHandler.handleStartDownloadRequest(response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")), request.getParameter("id"));
                break;
            case "coverage": clientHandler.handleCoverageRequest(response); break;
            case "cancel-downloads":
                clientHandler.handleCancelDownloads(response); break;
            case "tile-delete":
                clientHandler.handleDeleteTileRequest(response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")));
                break;
            case "start-activate":
                try {
                    // Needs a fourth numeric segment: "/x/start-activate/3" gives index 3, while a
                    // missing or non-numeric one such as "abc" gets a 404 "invalid client" and
                    // returns null.
                    if (parts.length < 4) {
                        response.sendError(404, "invalid client"); return null;
                    }
                    int idx;
                    try {
                        idx = Integer.parseInt(parts[3]);
                    } catch (NumberFormatException e) {
                        response.sendError(404, "invalid client"); return null;
                    }
                    // A session is created if the request has none; an IOException from sendError
                    // or here is rethrown as a RuntimeException.
                    clientHandler.startActivation(response, request.getSession(true), idx);
                } catch (IOException e) { throw new RuntimeException(e); }
                break;
            case "finish-activate":
                return clientHandler.activateClient(response, request.getSession(true), request.getParameter("code"), request.getParameter("name"));
            case "sync":
                clientHandler.syncClient(response); break;
            case "deactivate":
                clientHandler.deactivateClient(response, request.getParameter("id")); break;
        }
        // Reached by every path whose handler wrote the response directly, and by unmatched paths.
        return null;
    }
}
