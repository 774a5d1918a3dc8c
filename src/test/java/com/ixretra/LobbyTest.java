/*
 * Robolectric tests for LobbyActivity: Wi-Fi state driving discovery and the lobby message, MFDs
 * appearing in and dropping from the grid, tapping and long-pressing entries, adding one by
 * address, and the relaunch flags. Each test goes through start(), which keeps the controller for
 * tearDown. Tests that need a live MFD start an MfdStandIn and keep it in standIn so tearDown
 * stops it. Background results reach the views only when TestSupport.waitFor idles the main
 * looper, so grid assertions follow a waitFor.
 */
package com.ixretra;

import static com.ixretra.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretra.MFDMulticastListener.MFDRecord;

import java.util.ArrayList;

import mfd.MfdStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	private ActivityController<LobbyActivity> controller;
	private MfdStandIn standIn;

	/**
	 * setup() takes the activity through create, start and resume; every test calls this, so
	 * tearDown always has a controller.
	 */
	private LobbyActivity start() {
		controller = Robolectric.buildActivity(LobbyActivity.class).setup();
		return controller.get();
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		if (standIn != null) {
			standIn.stop();
		}
	}

	private static String message(LobbyActivity lobby) {
		return ((TextView) lobby.findViewById(R.id.lobby_message)).getText().toString();
	}

	private static GridView grid(LobbyActivity lobby) {
		return (GridView) lobby.findViewById(R.id.gridview);
	}

	private static MFDRecord record(String name, String ip) {
		return new MFDRecord(name, "NSS-12", ip, 554, ip, 6633);
	}

	/**
	 * services goes in verbatim as the array's contents, e.g. {"Service":"rtsp","Port":554} for a
	 * video-only MFD.
	 */
	private static String announcement(String ip, String name, String services) {
		return "{\"IP\":\"" + ip + "\",\"Model\":\"HDS-7\",\"Name\":\"" + name + "\",\"Services\":[" + services + "]}";
	}

	@Test
	public void startShowsAddAndGridWithDiscoveryOffWhenNotOnWifi() {
		LobbyActivity lobby = start();
		waitFor(() -> withText(lobby.getWindow().getDecorView(), "Add") != null);
		assertNotNull(grid(lobby));
		assertEquals("MFD Viewer", lobby.getSupportActionBar().getTitle());
		assertFalse(lobby._MFDListener.running.get());
		assertEquals("Not connected to wireless network", message(lobby));
	}

	@Test
	public void connectivityMessageFollowsWifiAndTheList() throws Exception {
		wifi(true);
		LobbyActivity lobby = start();
		waitFor(() -> lobby._MFDListener.running.get());
		// TestSupport.wifi gives the SSID quoted, hence Boat in quotes.
		assertTrue(message(lobby), message(lobby).startsWith("Searching \"Boat\" for MFDs."));

		MfdStandIn.announce(announcement("127.0.0.5", "Bow", "{\"Service\":\"rtsp\",\"Port\":554},{\"Service\":\"ixretra-mfd-rp\",\"Port\":6633}"));
		// An announcement naming both the rtsp and ixretra-mfd-rp services yields one grid entry,
		// and once one is listed the message is empty.
		waitFor(() -> grid(lobby).getCount() == 1);
		assertEquals("", message(lobby));

		// losing Wi-Fi stops discovery, which drops every MFD, without holding the screen long
		long before = System.currentTimeMillis();
		lobby.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(false)));
		waitFor(() -> grid(lobby).getCount() == 0 && !lobby._MFDListener.running.get());
		assertTrue(System.currentTimeMillis() - before < 2000);
		assertEquals("Not connected to wireless network", message(lobby));
	}

	@Test
	public void discoveryListsAnnouncedMFDsAndDropsSilentOnes() throws Exception {
		wifi(true);
		standIn = new MfdStandIn("model=NSO");
		standIn.start();
		LobbyActivity lobby = start();
		waitFor(() -> grid(lobby).getCount() == 1 && grid(lobby).getChildCount() == 1);
		assertEquals("Helm MFD", ((TextView) grid(lobby).getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		ImageView image = (ImageView) grid(lobby).getChildAt(0).findViewById(R.id.imageView1);
		assertEquals(R.drawable.nso, shadowOf(image.getDrawable()).getCreatedFromResId());

		MfdStandIn.announce("[]"); // datagrams that are not announcements are skipped
		MfdStandIn.announce("{\"IP\":\"127.0.0.4\"}");
		MfdStandIn.announce(announcement("127.0.0.3", "Stern", "{\"Service\":\"rtsp\",\"Port\":554}"));
		MfdStandIn.announce(announcement("127.0.0.2", "", "{\"Service\":\"rtsp\",\"Port\":554},{\"Service\":\"ixretra-mfd-rp\",\"Port\":6633}"));
		waitFor(() -> grid(lobby).getCount() == 2);
		sleep(2500); // the stand-in announces again meanwhile
		// Idles the main looper once, so anything posted during the sleep is applied before the
		// count is checked.
		waitFor(() -> true);
		assertEquals(2, grid(lobby).getCount());
		// With an empty Name the entry is listed under its IP.
		assertEquals("127.0.0.2", lobby._thumbnailAdapter.getItem(1).name);

		standIn.stop();
		standIn = null;
		waitFor(() -> grid(lobby).getCount() == 0);
	}

	@Test
	public void tapOpensTheViewFinderWithTheRecordAndTheList() {
		LobbyActivity lobby = start();
		// The record goes straight to the discovery callback, with no network involved.
		lobby.onMFDMulticastMessageGotMFD(record("Bow", "127.0.0.5"));
		waitFor(() -> grid(lobby).getChildCount() == 1);
		grid(lobby).performItemClick(grid(lobby).getChildAt(0), 0, 0);
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		assertEquals(ViewFinderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Bow", ((MFDRecord) intent.getSerializableExtra("STREAM_RECORD")).name);
		assertEquals(1, ((ArrayList<?>) intent.getSerializableExtra("MFD_LIST")).size());
	}

	private AlertDialog longPress(LobbyActivity lobby, int position) {
		GridView grid = grid(lobby);
		// Calls the grid's listener directly instead of simulating a long press, then takes the
		// dialog that call showed.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressRemovesThatMFDOnOkOnly() {
		LobbyActivity lobby = start();
		MFDRecord a = record("A", "127.0.0.5"), b = record("B", "127.0.0.6");
		lobby.onMFDMulticastMessageGotMFD(a);
		lobby.onMFDMulticastMessageGotMFD(b);
		lobby.onMFDMulticastMessageGotMFD(record("C", "127.0.0.7"));
		waitFor(() -> grid(lobby).getChildCount() == 3);

		longPress(lobby, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertEquals(3, grid(lobby).getCount());

		AlertDialog dialog = longPress(lobby, 1);
		lobby.onMFDMulticastMessageRemovedMFD(a); // discovery drops A while the dialog is open
		waitFor(() -> grid(lobby).getCount() == 2);
		// A's removal moved B to position 0 and C to 1, yet OK still removes B, so the dialog acts
		// on the record pressed, not on whatever now sits at that position.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> grid(lobby).getCount() == 1);
		assertEquals("C", lobby._thumbnailAdapter.getItem(0).name);
	}

	private AlertDialog add(LobbyActivity lobby) {
		withText(lobby.getWindow().getDecorView(), "Add").performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText address(AlertDialog dialog) {
		return find(dialog.getWindow().getDecorView(), EditText.class, v -> true);
	}

	@Test
	public void addByAddressListsTheMFDFromItsPong() throws Exception {
		standIn = new MfdStandIn("name=Chart Table", "model=HDS-7");
		standIn.start();
		LobbyActivity lobby = start();
		waitFor(() -> withText(lobby.getWindow().getDecorView(), "Add") != null);

		AlertDialog dialog = add(lobby);
		address(dialog).setText("127.0.0.2"); // nothing listens there
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the failed connection attempt time to end before checking that nothing was listed.
		sleep(1000);
		waitFor(() -> true);
		assertEquals(0, grid(lobby).getCount());

		dialog = add(lobby);
		address(dialog).setText("127.0.0.1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> grid(lobby).getCount() == 1);
		assertEquals("Chart Table", lobby._thumbnailAdapter.getItem(0).name);
		assertEquals("HDS-7", lobby._thumbnailAdapter.getItem(0).model);

		dialog = add(lobby);
		// The next Add dialog starts with the last address entered.
		assertEquals("127.0.0.1", address(dialog).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		sleep(500);
		waitFor(() -> true);
		assertEquals(1, standIn.received.size());
	}

	@Test
	public void anOlderAddConnectionsCallbacksActOnItAlone() throws Exception {
		standIn = new MfdStandIn("name=Chart Table");
		standIn.start();
		LobbyActivity lobby = start();
		waitFor(() -> withText(lobby.getWindow().getDecorView(), "Add") != null);
		AlertDialog dialog = add(lobby);
		address(dialog).setText("127.0.0.1");
		// This instance is never run, so it has no output stream and every send on it returns
		// false.
		GoFreeRemoteProtocol older = new GoFreeRemoteProtocol(lobby, record("127.0.0.9", "127.0.0.9"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		lobby.GoFreeRemoteProtocolConnected(older); // it has no socket, so its ping fails
		// The lobby stops a connection whose ping fails by clearing its running flag.
		assertFalse(older.running);
		older.running = true;
		GoFreeRemoteProtocol.PongMessage pong = new GoFreeRemoteProtocol.PongMessage();
		pong.friendlyName = "Bow";
		pong.modelName = "HDS-7";
		lobby.GoFreeRemoteProtocolPong(older, pong);
		// A pong from the older connection also ends it.
		assertFalse(older.running);
		lobby.GoFreeRemoteProtocolDisconnected(older);
		// Two entries: the older pong's MFD first, then Chart Table from the add still in
		// progress, which the older callbacks left alone.
		waitFor(() -> grid(lobby).getCount() == 2);
		assertEquals("Chart Table", lobby._thumbnailAdapter.getItem(1).name);
	}

	@Test
	public void startActivityBringsTheLobbyBackWithClearTopAndSingleTop() {
		LobbyActivity lobby = start();
		LobbyActivity.startActivity(lobby);
		int flags = shadowOf(lobby).getNextStartedActivity().getFlags();
		// Only these two flags are masked out, so any other flags startActivity sets do not
		// matter.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}
}
