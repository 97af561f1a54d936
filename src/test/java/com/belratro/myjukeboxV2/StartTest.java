package com.belratro.myjukeboxV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

/**
 * Job 1: the launcher screen. Also the README's start command: it prints the screen NSM_home
 * reaches on the backend replacement.
 */
public class StartTest extends AppTestBase {

	@Test
	public void startShowsVersionAndOpensLogin() {
		NSM_home home = start(NSM_home.class);
		assertEquals("VERSION: 1.0", ((TextView) home.findViewById(R.id.txtVersion)).getText().toString());
		Intent next = waitForNextActivity(home);
		System.out.println("NSM_home reached: " + next.getComponent().getShortClassName());
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
