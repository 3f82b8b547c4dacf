/*
 * Groups per-object sync results into one event, appended in call order to a mutable list.
 */
package org.welvavio.common.events;

import java.util.ArrayList;
import java.util.List;

public class AccountObjectsSyncEvent {

  public final List<AccountObjectSyncResult> items = new ArrayList<AccountObjectSyncResult>();

  public void addItem(AccountObjectSyncResult item) {
    items.add(item);
  }
}
