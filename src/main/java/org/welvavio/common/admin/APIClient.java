/*
 * Sends signed requests to the upstream server and returns a pair of status code and result JSON.
 * generateSignedAPIURL builds the target URL and a signed parameter string. request sends those
 * parameters in the query string for GET and DELETE, or as a form body for POST. Each response
 * that carries a timestamp updates clockDifference, which shifts later expiry times onto the
 * server's clock.
 */
package org.welvavio.common.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.offline.NetworkInformation;

public class APIClient {

    public final static int STATUS_NORMAL = 0;
    public final static int STATUS_NETWORK = 1; // cannot reach upstream server
    public final static int STATUS_ERROR = 2; // upstream server responded with an HTTP error status

    /**
     * This is local time minus server time in milliseconds, and it starts at 0. For example, local
     * 1,000,500 against server 1,000,000 gives 500, so later expiries are computed 500 ms earlier.
     */
    private long clockDifference = 0;
    private final NetworkInformation networkInfo;

    public APIClient(NetworkInformation networkInfo) {
        this.networkInfo = networkInfo;
    }

    /**
     * A network failure never throws here. When offline, it returns STATUS_NETWORK with a null
     * body without opening a connection.
     */
    public Pair<Integer, IJSONObject> requestNoThrow(UserAccount account, String method, String uri, IJSONObject payload) {
        if(!networkInfo.isOnline()) return new Pair<Integer, IJSONObject>(STATUS_NETWORK, null);
        try {
            return request(account, method, uri, payload);
        } catch (NetworkFailureException e) {
            return new Pair<Integer, IJSONObject>(STATUS_NETWORK, null);
        }
    }

    public Pair<Integer, IJSONObject> request(UserAccount account, String method, String uri, IJSONObject payload) throws NetworkFailureException {
    	String upstreamHost = RuntimeProperties.getUpstreamServer();
        Pair<String, String> pair = generateSignedAPIURL(account, method, upstreamHost, uri, payload);
        String url = pair.getFirst();
        if ("GET".equals(method) || "DELETE".equals(method)) {
            url = url + "?" + pair.getSecond();
        }
        
        HttpURLConnection connection = null;
        try {
            connection = RequestUtil.open(url);
            // The connection gets 4 s to connect and 10 s to read; a timeout surfaces as an
            // IOException in the catch below.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
        
            if ("POST".equals(method)) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                connection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                try {
                    wr.write(pair.getSecond());
                    wr.flush();
                } finally {
                    wr.close();
                }
            }
            
            InputStream is = connection.getInputStream();
            String inputBody;
            try {
                inputBody = IOUtils.toString(is);
            } finally {
                is.close();
            }
            
            // An unparseable body still counts as STATUS_NORMAL, with a null result.
            IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(inputBody);
            if(json == null) {
                return new Pair<Integer, IJSONObject>(STATUS_NORMAL, null);
            }
            Long timestamp = json.getLong("timestamp");
            // Without a timestamp, the whole JSON is returned as the result instead of its
            // "result" field, and the clock offset is not updated.
            if(timestamp == null) return new Pair<Integer, IJSONObject>(STATUS_NORMAL, json);

            clockDifference = System.currentTimeMillis() - json.getLong("timestamp");
            
            // A reply whose status is not "ok" also reports STATUS_NORMAL. Callers can only tell
            // it apart by the null result.
            if(!json.getString("status").equals("ok")) {
                return new Pair<Integer, IJSONObject>(STATUS_NORMAL, null);
            }
            
            return new Pair<Integer, IJSONObject>(STATUS_NORMAL, json.getJSONObject("result"));
	    } catch (IOException e) {
	        try {
	            // A response code of 400 or higher means the server answered, so the result is
	            // STATUS_ERROR. If even the code cannot be read, no response arrived and this
	            // becomes a NetworkFailureException.
	            if (connection != null && connection.getResponseCode() >= 400) {
	                return new Pair<Integer, IJSONObject>(STATUS_ERROR, null);
	            }
	        } catch (IOException ie) {
	            throw new NetworkFailureException("Error getting error code for url: " + url, ie);
	        }
	        throw new NetworkFailureException("IOException making API request to " + uri, e);
	    }
    }

    private Pair<String, String> generateSignedAPIURL(UserAccount account, String method, String server, String url, IJSONObject payload) {
        String strPayload = payload == null ? "" : payload.toString();

        // The expiry is server time plus five minutes (300,000 ms). For example, local 10,000,000
        // with a difference of 500 gives 9,999,500 + 300,000 = 10,299,500.
        Long expires = System.currentTimeMillis() - clockDifference + 1000l * 60 * 5;
        // The signature covers the method, the path (not the host), the expiry and the payload
        // text. It is keyed by the account's auth key, matching the recomputation in
        // AdminService.getUserCredentialFromSignedRequest.
        String signature = Hash.apiSign(account.getAuthKey(), method, url, expires, strPayload);

        String s = url;
        // This avoids a double slash: "host/" with "/maps" becomes "host/maps".
        if(url.startsWith("/") && server.endsWith("/")) {
            s = url.substring(1);
        }
        // A null payload is sent as an empty json value. Every value is URI-encoded, so the & and
        // = separators stay unambiguous.
        String parameters="json=" + RequestUtil.encodeURIComponent(strPayload) + "&id=" + RequestUtil.encodeURIComponent(account.getAuthId()) +
                "&expires=" + RequestUtil.encodeURIComponent(Long.toString(expires)) + "&signature="
                + RequestUtil.encodeURIComponent(signature);
        return new Pair<String, String>(server + s, parameters);
    }
}
