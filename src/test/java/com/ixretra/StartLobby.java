package com.ixretra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, where Robolectric is its host: marks Wi-Fi connected,
 * launches the manifest's launcher activity, runs it for -Dstart.seconds (10 by default), then
 * prints what the lobby shows and saves a picture of it to target/lobby.png. The plain test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLobby {
	@Test
	public void start() throws Exception {
		// Wi-Fi is marked connected before the activity starts, so discovery starts with it.
		TestSupport.wifi(true);
		ActivityController<LobbyActivity> controller = Robolectric.buildActivity(LobbyActivity.class).setup();
		LobbyActivity lobby = controller.get();
		// The property is in seconds, e.g. -Dstart.seconds=30 runs for 30 000 ms.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 10);
		while (System.currentTimeMillis() < end) {
			// Idling the main looper lets work posted from the discovery threads reach the lobby.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("Lobby message: " + ((TextView) lobby.findViewById(R.id.lobby_message)).getText());
		for (int i = 0; i < lobby._thumbnailAdapter.getCount(); i++) {
			System.out.println("MFD listed: " + lobby._thumbnailAdapter.getItem(i).name);
		}
		View decor = lobby.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must have been laid out
		// by now.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/lobby.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/lobby.png");
		controller.pause().stop().destroy();
	}
}
