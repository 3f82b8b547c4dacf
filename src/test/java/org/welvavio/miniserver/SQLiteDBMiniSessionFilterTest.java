/*
 * Checks that SQLiteDBMiniSessionFilter opens the DAO before passing the request on and closes it
 * afterwards, also when the handler throws.
 */
package org.welvavio.miniserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.junit.Test;
import org.welvavio.compatibility.SQLiteDAO;

public class SQLiteDBMiniSessionFilterTest {
	private final List<String> calls = new ArrayList<>();

	/** The DAO the filter finds through SQLiteDAO.getInstance(), recording open and close. */
	private void newRecordingDAO() {
		new SQLiteDAO(null) {
			@Override
			public void open() {
				super.open();
				calls.add("open");
			}

			@Override
			public void close() {
				super.close();
				calls.add("close");
			}
		};
	}

	@Test
	public void opensTheDAOForTheRequestAndClosesItAfter() throws Exception {
		newRecordingDAO();
		// The request and response are null because the chain only records that it ran.
		new SQLiteDBMiniSessionFilter().doFilter(null, null, (request, response) -> calls.add("request"));
		assertEquals(List.of("open", "request", "close"), calls);
	}

	@Test
	public void closesTheDAOWhenTheRequestFails() throws Exception {
		newRecordingDAO();
		try {
			new SQLiteDBMiniSessionFilter().doFilter(null, null, (request, response) -> {
				throw new ServletException("handler failed");
			});
			// fail throws AssertionError, which the ServletException catch does not intercept.
			fail("the failure must reach the caller");
		} catch (ServletException e) {
			// "request" is absent because the handler threw before anything was recorded.
			assertEquals(List.of("open", "close"), calls);
		}
	}
}
