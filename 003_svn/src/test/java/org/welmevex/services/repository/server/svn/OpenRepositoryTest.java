package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpenRepositoryTest extends RepositoryTestSupport {

	@Test
	public void opensAndAuthenticates() throws Exception {
		assertTrue(repository instanceof SVNWelmeVexRepository);
		assertTrue(repository.authenticate("Admin", "WelmeVex"));
		assertFalse(repository.authenticate("Admin", "wrong"));
		createFile("http://host/a.txt", "hello");
		assertEquals("hello", read("http://host/a.txt", "-1"));
	}
}
