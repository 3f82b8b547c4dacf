/*
 * Carries the outcome of syncing one account object: the object, whether the sync succeeded, and
 * its state before the sync.
 */
package org.welvavio.common.events;

import org.welvavio.common.model.AccountObject;

public class AccountObjectSyncResult {

  public final AccountObject obj;
  public final boolean success;
  public final AccountObject.State previousState;

  public AccountObjectSyncResult(AccountObject obj, boolean success, AccountObject.State previousState) {
    this.obj = obj;
    this.success = success;
    this.previousState = previousState;
  }
}
