package com.vellano.example;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test opens the example game, and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	ActivityController<ExampleActivity> game;
	ExampleActivity activity;

	@Before
	public void openGame() throws Exception {
		game = ExampleGame.open();
		activity = game.get();
	}

	@After
	public void closeGame() {
		game.pause().stop().destroy();
	}

	/** Whether the game opened no further screen. */
	boolean noScreen() {
		return shadowOf(activity).getNextStartedActivityForResult() == null;
	}
}
