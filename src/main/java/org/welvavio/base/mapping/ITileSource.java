/*
 * Source of tile images addressed by cfg, alias, hidpi, z/x/y and o, with an option to bypass the
 * cache.
 */
package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.common.imaging.TileImage;

public interface ITileSource {
	public TileImage getTile(String cfg, String alias, boolean hidpi, int z, int x, int y, float o, boolean ignoreCache) throws IOException;
}
