/*
 * Contract for keeping max zoom trees keyed by layer alias and config, answering max zoom and
 * neighbour queries, and writing trees out; parse failures surface as MaxZoomTreeParseException.
 */
package org.welvavio.base.mapping;

import java.io.OutputStream;

public interface MaxZoomTreeProvider {

  public void maybeUpdateZoomTrees();
  public boolean allNeighborsPresent(int x, int y, int z, boolean hidpi, String alias, String cfg) throws MaxZoomTreeParseException;
  public int getMaxZoom(String alias, String cfg, int x, int y, int z) throws MaxZoomTreeParseException;

  // Returns the path for the provided configuration
  public String getZoomTreePath(String alias, String cfg, boolean hidpi);
  public void saveZoomTreeToStream(String alias, String cfg, OutputStream os) throws MaxZoomTreeParseException;
}
