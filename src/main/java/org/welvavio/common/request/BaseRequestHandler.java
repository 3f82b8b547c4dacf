/*
 * Gives request handlers shared helpers for writing HTTP responses: status codes and error pages,
 * JSON envelopes, JSON optionally wrapped in an HTML page for a frame, images, raw bytes and CSV
 * downloads. Every body goes through writeString, which encodes to UTF-8, and then writeByteArray,
 * which sets Content-Length and writes to the output stream. Headers such as Cache-Control and
 * content type are set before that write, since they cannot change once the body is sent. The
 * body-writing helpers catch write failures and only log or print them, so callers never see an
 * exception from a lost client.
 */
package org.welvavio.common.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.IJSONSerializable;

public class BaseRequestHandler {
	
	protected Logger logger = Logger.getLogger(BaseRequestHandler.class);

	/**
	 * Sets only the status code and leaves the body empty; send404ErrorPage instead uses sendError
	 * so the container supplies its error page.
	 */
	protected void send404(HttpServletResponse response) {
		try {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			logger.debug("Unable to send SC_NOT_FOUND to client", e);
		}
	}

	protected void send404ErrorPage(HttpServletResponse response) {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			logger.debug("Unable to send SC_NOT_FOUND to client", e);
		}
	}

	protected void sendError(HttpServletResponse response, int error) {
		try {
			response.sendError(error);
		} catch (Exception e) {
			logger.debug("Unable to send error code " + error + " to client", e);
		}
	}
	
	/**
	 * Encoding to bytes first makes Content-Length count bytes, not characters: "é" is one char
	 * but two UTF-8 bytes.
	 */
	protected void writeString(HttpServletResponse response, String string) {
		try {
			writeByteArray(response, (string.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	protected void writeByteArray(HttpServletResponse response, byte[] bytes) {
		try {
			response.setHeader("Content-Length", Integer.toString(bytes.length));
			response.getOutputStream().write(bytes);
		} catch (Exception e) {
			// client disconnects are expected and not worth logging
			if(e.getClass() != null && 
					e.getClass().getName().indexOf("SocketException") == -1 && 
					e.getClass().getName().indexOf("ClientAbortException") == -1) {
				logger.debug("Unable to write byte array", e);
			}
		}
	}

	protected void sendError(HttpServletResponse response, String message) {
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
		} catch (IOException e) {
		}
	}
	
	protected void sendRedirect(HttpServletResponse response, String url) {
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
		}
	}
	
	/**
	 * Wraps the result in an envelope {"status":"ok","timestamp":<millis>,"result":...}; the
	 * status code is left as already set on the response.
	 */
	protected void respondJSON(HttpServletResponse response, IJSONObject result) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("status", "ok");
		json.put("timestamp", System.currentTimeMillis());
		json.put("result", result);
		
		response.setHeader("Cache-Control", "no-cache");
		
		writeString(response, json.toString());
	}
	
	/**
	 * Same envelope as the object overload, for an array result.
	 */
	protected void respondJSON(HttpServletResponse response, IJSONArray result) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("status", "ok");
		json.put("timestamp", System.currentTimeMillis());
		json.put("result", result);
		
		response.setHeader("Cache-Control", "no-cache"); 
		
		writeString(response, json.toString());
	}

	protected void respondJSONError(HttpServletResponse response, int code, String message) {
		// The status is set before any body is written, because once the body is committed the
		// code can no longer change; the body carries status "error", the code and the message.
		response.setStatus(code);		
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("status", "error");
		json.put("code", code);
		json.put("timestamp", System.currentTimeMillis());
		json.put("message", message);
		
		response.setHeader("Cache-Control", "no-cache");
		
		writeString(response, json.toString());				
	}
	
	protected void sendJSON(HttpServletResponse response, IJSONSerializable obj) {
		sendJSON(response, obj, false);
	}
	
	protected void sendJSONError(HttpServletResponse response, String message) {
		sendJSONError(response, message, false);
	}
	
	/**
	 * Falls back to "{}" when obj is null or its text is empty. With frame set, the JSON becomes a
	 * script argument inside an HTML page whose onload passes it to
	 * window.parent.jsonFrameCallback and then clears that callback, so the parent gets one
	 * delivery per page.
	 */
	protected void sendJSON(HttpServletResponse response, IJSONSerializable obj, boolean frame) {
		String message = null;
		if(obj != null) message = obj.toString();
		if(message == null || message.length() == 0) message = "{}";
		
		if(frame) {
			// wrap the JSON in a page that hands it to the parent window's callback
			String callback = "f12()";
			// keep embedded text from closing the script element
			message = message.replace("</", "<\\/");
			message = "<html><head></head><body onload=\"" + callback + "\"><script>" + 
						"function f12() { window.parent.jsonFrameCallback(" + message + 
						"); window.parent.jsonFrameCallback = null;}</script></body></html>";
		}
		
		// Framed output must be text/html for the browser to run the script; plain JSON goes out
		// as text/plain.
		response.setContentType((frame ? "text/html": "text/plain") + "; charset=UTF-8"); 
		response.setHeader("Cache-Control", "no-cache");
				
		writeString(response, message);
	}
	
	/**
	 * Produces {"error": message} through sendJSON, a different shape from the respondJSONError
	 * envelope, and leaves the status code untouched.
	 */
	protected void sendJSONError(HttpServletResponse response, String message, boolean frame) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("error", message);
		
		sendJSON(response, json, frame);
	}
	
	public void sendImage(HttpServletResponse response, TileImage image) {
		// Defaults max-age to 432000 seconds (five days) when running upstream and 30 seconds
		// otherwise.
		sendImage(response, image, RuntimeProperties.isUpstream() ? 432000 : 30);
	}
	
	public void sendImage(HttpServletResponse response, TileImage image, long maxAge) {
		// A null image becomes a bare 404 with no body.
		if(image == null) {
			send404(response);
			return;
		}
		response.setContentType("image/png");
		response.setHeader("Cache-Control", "max-age=" + maxAge + ", public");
		writeByteArray(response, image.write());
		// Disposal comes after write so the bytes are produced before the image's resources are
		// released.
		if(image instanceof DrawableImage) ((DrawableImage)image).dispose();
	}
	
	public void sendImage(HttpServletResponse response, DrawableImage image) {
		sendImage(response, image, RuntimeProperties.isUpstream() ? 432000 : 30);
	}
	
	public void sendImage(HttpServletResponse response, DrawableImage image, long maxAge) {
		sendImage(response, image, maxAge, "png");
	}

	public void sendImage(HttpServletResponse response, DrawableImage image, long maxAge, String format) {
		if(image == null) {
			send404(response);
			return;
		}
		// A "jpg" format is sent as image/jpeg while image.write still receives "jpg"; any other
		// name is used as is, so "png" gives image/png.
		response.setContentType("image/" + ("jpg".equals(format) ? "jpeg" : format));
		response.setHeader("Cache-Control", "max-age=" + maxAge + ", public");
		writeByteArray(response, image.write(format));
		image.dispose();
	}
	
	public void sendByteArray(HttpServletResponse response, byte[] bytes, long maxAge, String contentType) {
		if(bytes == null) {
			send404(response);
			return;
		}
		response.setContentType(contentType);
		response.setHeader("Cache-Control", "max-age=" + maxAge + ", public");
		writeByteArray(response, bytes);
	
	}

	/**
	 * Rows are joined with "\n" and cells with ",", with no trailing newline, so [["a","b"],["c"]]
	 * becomes "a,b\nc". The Content-Disposition header makes the browser save the body as a file
	 * named from the encoded filename.
	 */
	protected void sendCSV(HttpServletResponse response, List<String[]> items, String filename) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < items.size(); i++) {
			if(i > 0) sb.append("\n");
			String[] row = items.get(i);
			for(int j = 0; j < row.length; j++) {
				if(j > 0) sb.append(",");
				sb.append(row[j]);
			}
		}
		
		response.setHeader("Content-Disposition", "attachment; filename=" + RequestUtil.encodeAttachmentFilename(filename));
		writeString(response, sb.toString());	
	}
	
}
