package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void registersLogsInAndSyncsToTheMainScreen() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		assertEquals("Welcome: clerk", main.getSupportActionBar().getTitle().toString());
	}
}
