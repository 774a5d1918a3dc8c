package com.ixretra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	@Test
	public void startShowsAddAndGridWithDiscoveryOffWhenNotOnWifi() {
		ActivityController<LobbyActivity> c = Robolectric.buildActivity(LobbyActivity.class).setup();
		LobbyActivity lobby = c.get();
		TestSupport.waitFor(() -> TestSupport.viewWithText(lobby.getWindow().getDecorView(), "Add") != null);
		assertNotNull(lobby.findViewById(R.id.gridview));
		assertEquals("MFD Viewer", lobby.getSupportActionBar().getTitle());
		assertFalse(lobby._MFDListener.running.get());
		assertEquals("Not connected to wireless network", ((TextView) lobby.findViewById(R.id.lobby_message)).getText().toString());
	}
}
