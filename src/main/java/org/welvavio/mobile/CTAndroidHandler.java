/*
 * Single-method contract for deferred work that callers start through exec.
 */
package org.welvavio.mobile;

public interface CTAndroidHandler {

    void exec();

}
