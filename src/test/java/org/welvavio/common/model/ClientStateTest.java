/*
 * Checks ClientState's per-type lists: get returns a live, non-null list even for an unseen type,
 * remove matches objects by identity and leaves other types alone, and addAll merges another
 * state's lists type by type.
 */
package org.welvavio.common.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ClientStateTest {

	@Test
	public void getNeverReturnsNullAndKeepsWhatIsAddedToIt() {
		ClientState state = new ClientState();
		assertNotNull(state.get("Marker"));
		assertTrue(state.get("Marker").isEmpty());
		Marker marker = new Marker();
		state.get("Marker").add(marker);
		assertEquals(1, state.get("Marker").size());
	}

	@Test
	public void removeGoesByIdentitySoObjectsWithoutIdsStayApart() {
		ClientState state = new ClientState();
		Marker first = new Marker();
		Marker second = new Marker();
		state.add("Marker", first);
		state.add("Marker", second);
		// Neither marker has an id, so only identity tells them apart; removing first must leave
		// second.
		state.remove("Marker", Collections.<MapObject>singletonList(first));
		assertArrayEquals(new Object[] {second}, state.get("Marker").toArray());
		// Removing the object under a type that does not hold it changes nothing.
		state.remove("Shape", Arrays.<MapObject>asList(second));
		assertEquals(1, state.get("Marker").size());
	}

	@Test
	public void addAllMergesByType() {
		ClientState state = new ClientState();
		state.add("Marker", new Marker());
		ClientState other = new ClientState();
		other.add("Marker", new Marker());
		other.add("Shape", new Shape());
		state.addAll(other);
		assertEquals(2, state.get("Marker").size());
		assertEquals(1, state.get("Shape").size());
	}

}
