package org.welvavio.compatibility;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads resources from the app's assets, the Android twin of CPResourceProvider.
 */
public class AssetResourceProvider implements ResourceProvider {
	private final AssetManager assets;

	public AssetResourceProvider(AssetManager assets) {
		this.assets = assets;
	}

	@Override
	public InputStream getStream(String name) {
		// Asset paths are relative, so "/icons.json" and "icons.json" name the same asset. A
		// missing asset gives null.
		try {
			return assets.open(name.startsWith("/") ? name.substring(1) : name);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String getString(String name) {
		// Read as UTF-8; a missing asset or a read error gives null.
		byte[] bytes = getBytes(name);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public byte[] getBytes(String name) {
		InputStream is = getStream(name);
		if (is == null) return null;
		try {
			return IOUtils.toByteArray(is);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
}
