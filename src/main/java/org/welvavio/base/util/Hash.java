/*
 * Hashing, signing and encoding helpers. Digest-based methods return null, or the input itself,
 * when an algorithm is unavailable. RSA and HMAC signing catch every exception, print it and
 * return an empty string or false. generateSignedAPIURL uses apiSign with the acting account's key
 * to produce a signed URL and query string.
 */
package org.welvavio.base.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.IJSONObject;

public class Hash {

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Converts the string with the platform default charset.
	 */
	private static byte[] sha1(String str) {
		return digest(str.getBytes(), "SHA-1");
	}
	
	/**
	 * Returns null when the algorithm is unknown, and callers check for that.
	 */
	private static byte[] digest(byte[] bytes, String algorithm) {
		try {
			MessageDigest d = MessageDigest.getInstance(algorithm);
			d.reset();
			d.update(bytes);
			return d.digest();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	public static byte[] HmacSHA256(String data, byte[] key) throws Exception {
	    String algorithm = "HmacSHA256";
	    Mac mac = Mac.getInstance(algorithm);
	    mac.init(new SecretKeySpec(key, algorithm));
	    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Each SHA-1 byte becomes two base-32 digits, zero-padded below 32, so 20 bytes give 40
	 * uppercase characters; 255 becomes "7V". Returns the input unchanged if SHA-1 is unavailable.
	 */
	public static String hash32(String str) {
		if (str == null) return null;
		byte[] bytes = sha1(str);  
		if (bytes == null) return str;

		StringBuffer sb = new StringBuffer();
		for (int idx = 0; idx < bytes.length; idx++) {
			int i = bytes[idx] & 0xff;
			if (i < 32) sb.append("0");
			sb.append(Integer.toString(i, 32));
		}
		return sb.toString().toUpperCase();
	}
	
	public static String shortcode(String seed, int length) {
		if (seed == null) return null;
		byte[] bytes = sha1(seed);
		if (bytes == null) return seed;

		StringBuffer sb = new StringBuffer();
		for (int idx = 0, min = Math.min(length, bytes.length); idx < min;  idx++)
			sb.append(Integer.toString((bytes[idx] & 0xff) % 32, 32));
		return sb.toString().toUpperCase().replaceAll("I", "1").replaceAll("O", "0");
	}
	
	/**
	 * Pads values below 16 so every byte yields exactly two digits. Locale.ROOT keeps the case
	 * mapping independent of the default locale.
	 */
	public static String hexEncode(byte[] bytes, boolean useUpperCase) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			int i = b & 0xff;
			if (i < 0x10) sb.append('0');
			sb.append(Integer.toHexString(i));
		}
		String asString = sb.toString();
		Locale locale = Locale.ROOT;
		return useUpperCase ? asString.toUpperCase(locale) : asString.toLowerCase(locale);
	}

	/**
	 * Defaults to SHA-1 and returns the digest hex-encoded in uppercase.
	 */
	public static String hash(String password) {
		if (password == null) return null;
		return hash(password, "SHA-1");
	}

	public static String hash(String password, String algorithm) {
		if (password == null) return null;
		return hash(password.getBytes(), algorithm);
	}

	public static String hash(byte[] bytes, String algorithm) {
		byte[] digested = digest(bytes, algorithm);
		return digested == null ? null : hexEncode(digested, true);
	}
	
	/**
	 * Expects a Base64 PKCS#8 RSA private key and returns a Base64 SHA1withRSA signature, or "" on
	 * any failure.
	 */
	public static String sign(String privateKey, String payload) {
		try {
	        KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey privatekey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
	        Signature sign = Signature.getInstance("SHA1withRSA");
	        sign.initSign(privatekey);
	        sign.update(payload.getBytes());
	        return Base64.encode(sign.sign());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Expects a Base64 X.509 public key; any failure, including malformed input, yields false.
	 */
	public static boolean verify(String publicKey, String payload, String signature) {
		try {		
	        KeyFactory kf = KeyFactory.getInstance("RSA");
	        PublicKey publickey = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey)));
	        Signature sign = Signature.getInstance("SHA1withRSA");
	        sign.initVerify(publickey);
	        sign.update(payload.getBytes());
	        return sign.verify(Base64.decode(signature));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static String crossCheckSign(String payload) {
		return sign(RuntimeProperties.getProperty("welvavio.api.privatekey"), payload);
	}
	
	public static boolean crossCheckVerify(String payload, String signature) {
		return verify(RuntimeProperties.getProperty("welvavio.api.publickey"), payload, signature);
	}
	
	/**
	 * Signs "METHOD uri\nexpires\npayload" with HMAC-SHA256 under the Base64-decoded key. A null
	 * payload is signed as empty, so GET /a expiring at 1000 signs "GET /a\n1000\n".
	 */
	public static String apiSign(String key, String method, String uri, long expires, String payload) {
		try {
			byte[] bytes = HmacSHA256(method + " " + uri + "\n" + expires + "\n" + (payload == null ? "" : payload), Base64.decode(key));
			return Base64.encode(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Requires an acting account in RequestProperties: its auth key signs the request and its auth
	 * id is sent as the id parameter.
	 */
	public static Pair<String, String> generateSignedAPIURL(String method, String server, String url, IJSONObject payload) {
		String strPayload = payload == null ? "" : payload.toString();
		// The signature expires five minutes (300000 ms) from now.
		Long expires = System.currentTimeMillis() + 1000L * 60 * 5;
		String signature = Hash.apiSign(RequestProperties.getActingAccount().getAuthKey(), method, url, expires, strPayload);
		// Drops the url's leading slash when the server already ends with one, so "h/" plus "/x"
		// becomes "h/x". The signature still covers the untrimmed url.
		String s = url.startsWith("/") && server.endsWith("/") ? url.substring(1) : url;
		String parameters = "json=" + RequestUtil.encodeURIComponent(strPayload)
		+ "&id=" + RequestUtil.encodeURIComponent(RequestProperties.getActingAccount().getAuthId())
		+ "&expires=" + RequestUtil.encodeURIComponent(Long.toString(expires))
		+ "&signature=" + RequestUtil.encodeURIComponent(signature);
		return new Pair<String, String>(server + s, parameters);
	}
}
