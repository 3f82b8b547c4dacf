/*
 * Exposes two geodata endpoints that forward requests to the upstream API through the injected API
 * client provider and write its JSON reply back to the servlet response. The provider comes from
 * Spring autowiring or from a ComponentMap passed to the second constructor. A failed network call
 * becomes a 503 JSON error instead of an exception.
 */
package org.welvavio.offline;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.NetworkFailureException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamGeoHandler extends BaseRequestHandler {

    @Autowired
    private IAPIClientProvider apiClientProvider;

    public DownstreamGeoHandler() {

    }

    public DownstreamGeoHandler(ComponentMap components) {
        this.apiClientProvider = (APIClientProvider) components.get(IAPIClientProvider.class);
    }

    /**
     * Sends the caller's payload as a GET to the fixed address path. A null reply and a
     * NetworkFailureException both produce a 503, but only the exception message names the
     * upstream server.
     */
    public void handleAddressRequest(HttpServletResponse response, IJSONObject payload) {
        try {
            IJSONObject json = apiClientProvider.request("GET", "/api/v1/geo/address", payload);
            if (json == null) {
                respondJSONError(response, 503, "error or unable to connect");
            } else {
                respondJSON(response, json);
            }
        } catch (NetworkFailureException e) {
            respondJSONError(response, 503, "unable to connect to " + RuntimeProperties.getUpstreamServer());
        }
    }

    /**
     * Forwards the request under its own HTTP method and URI. The optional "json" query parameter
     * is parsed into the payload; without it the payload stays null. The reply is passed straight
     * to respondJSON.
     */
    public void handleGeodataRequest(HttpServletRequest request, HttpServletResponse response, IJSONObject payload) {

        String uri = request.getRequestURI();

        IJSONObject json = null;
        if (request.getParameter("json") != null) {
            json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
        }

        try {
            respondJSON(response, apiClientProvider.request(request.getMethod(), uri, json));
        } catch (NetworkFailureException e) {
            respondJSONError(response, 503, "unable to make network request");
        }

    }

}
