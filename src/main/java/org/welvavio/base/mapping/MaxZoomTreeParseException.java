/*
 * Checked, message-only exception declared by the MaxZoomTreeProvider tree methods.
 */
package org.welvavio.base.mapping;

public class MaxZoomTreeParseException extends Exception {

  public MaxZoomTreeParseException(String message) {
    super(message);
  }
}
