/*
 * Launches the app through the package manager's launch intent, prints the resulting window's view
 * tree, and checks that the launcher opens MainActivity with the recipe keyword option selected
 * and that all five cache directories of the application exist after start-up.
 */
package com.zalbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;

/**
 * The start: the launcher activity of the manifest, with RLApplication. Run alone, it prints the
 * screen (README).
 */
public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsTheSearchScreen() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = launch(launch);
		System.out.println(screen(main.getWindow().getDecorView()));

		assertEquals(MainActivity.class, main.getClass());
		assertTrue(((RadioButton) main.findViewById(R.id.radioRecipes)).isChecked());
		assertTrue(app.cacheDir.isDirectory() && app.cachePhotoDir.isDirectory() && app.cacheUserPhotoDir.isDirectory()
				&& app.cachePhotoHiResDir.isDirectory() && app.cacheTmp.isDirectory());
	}
}
