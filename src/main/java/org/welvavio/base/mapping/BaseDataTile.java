package org.welvavio.base.mapping;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one render per tile key at a time: the first thread to ask renders, and the others wait
 * until it clears the key, then look in the cache again.
 */
public abstract class BaseDataTile {

	/** How long a thread waits for another's render before rendering the tile itself. */
	private static final long WAIT_SECONDS = 60;

	private static final ConcurrentHashMap<String, Render> renders = new ConcurrentHashMap<String, Render>();

	private static final class Render extends CountDownLatch {
		final Thread owner = Thread.currentThread();

		Render() {
			super(1);
		}
	}

	/**
	 * Claims the key for the calling thread. Returns false when no other thread was rendering it,
	 * true after waiting for another thread to finish (or giving up on it), so the caller checks
	 * the cache again.
	 */
	protected static boolean waitForTileRender(String key) {
		Render mine = new Render();
		boolean waited = false;
		while (true) {
			Render other = renders.putIfAbsent(key, mine);
			if (other == null || other.owner == mine.owner) return waited;
			waited = true;
			try {
				if (!other.await(WAIT_SECONDS, TimeUnit.SECONDS)) return true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return true;
			}
		}
	}

	/** Releases the key if the calling thread holds it, waking the threads waiting on it. */
	protected static void clearTileRender(String key) {
		Render render = renders.get(key);
		if (render != null && render.owner == Thread.currentThread() && renders.remove(key, render)) {
			render.countDown();
		}
	}
}
