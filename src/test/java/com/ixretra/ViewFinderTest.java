package com.ixretra;

import static com.ixretra.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretra.MFDMulticastListener.MFDRecord;
import com.teknique.kvideo.StreamView;
import com.teknique.kvideo.TouchMarkView;

import java.util.ArrayList;
import java.util.Arrays;

import mfd.MfdStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewFinderTest {
	private ActivityController<ViewFinderActivity> controller;
	private MfdStandIn standIn;

	private ViewFinderActivity open(String... settings) throws Exception {
		standIn = new MfdStandIn(settings);
		standIn.start();
		MFDRecord helm = new MFDRecord("Helm MFD", "NSS-12", "127.0.0.1", 554, "127.0.0.1", 6633);
		MFDRecord other = new MFDRecord("Bow", "HDS-7", "127.0.0.5", 554, "127.0.0.5", 6633);
		Intent intent = new Intent().putExtra("STREAM_RECORD", helm)
				.putExtra("MFD_LIST", new ArrayList<MFDRecord>(Arrays.asList(helm, other)));
		controller = Robolectric.buildActivity(ViewFinderActivity.class, intent).setup();
		return controller.get();
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		standIn.stop();
		sleep(600); // the protocol thread sees its flag cleared
	}

	private static StreamView video(ViewFinderActivity vf) {
		return find(vf.findViewById(R.id.relativeLayout1), StreamView.class, v -> true);
	}

	private static String text(ViewFinderActivity vf) {
		return ((TextView) vf.findViewById(R.id.textView1)).getText().toString();
	}

	private static View decor(ViewFinderActivity vf) {
		return vf.getWindow().getDecorView();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void normalDisplayOpensTheVideo() throws Exception {
		ViewFinderActivity vf = open();
		waitFor(() -> video(vf) != null);
		// The address is the record's video address and port 554 with the path /screenmirror.
		assertEquals("rtsp://127.0.0.1:554/screenmirror", video(vf).getUrl());
		// On a normal-size screen the activity sends a ping and no authenticate.
		assertEquals(Arrays.asList("ping"), standIn.received);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void acceptedTouchMFDGetsKeysTouchAndLock() throws Exception {
		ViewFinderActivity vf = open();
		waitFor(() -> standIn.received.contains("authenticate"));
		// The prompt names the MFD while authentication is pending.
		assertEquals("Waiting for Helm MFD to accept", text(vf));
		waitFor(() -> video(vf) != null && withText(decor(vf), "Pages") != null);
		assertEquals("rtsp://127.0.0.1:554/screenmirror", video(vf).getUrl());

		// keys: press and release send the key's translation
		View pages = withText(decor(vf), "Pages");
		touch(pages, MotionEvent.ACTION_DOWN, 1, 1);
		touch(pages, MotionEvent.ACTION_UP, 1, 1);
		waitFor(() -> standIn.received.contains("key 101 0"));
		// Pages goes out as 101 with state 1 on press, then 0 on release.
		assertEquals(Arrays.asList("ping", "authenticate", "key 101 1", "key 101 0"), standIn.received);

		// touch: the point is scaled from the view to the MFD's 800 x 480 pixels
		StreamView sv = video(vf);
		touch(sv, MotionEvent.ACTION_DOWN, sv.getWidth() / 2f, sv.getHeight() / 4f);
		touch(sv, MotionEvent.ACTION_MOVE, sv.getWidth() / 4f, sv.getHeight() / 2f);
		// The touch mark exists after down and move, before release.
		assertNotNull(find(sv, TouchMarkView.class, v -> true));
		touch(sv, MotionEvent.ACTION_UP, sv.getWidth() / 4f, sv.getHeight() / 2f);
		waitFor(() -> standIn.received.size() == 7);
		// Traced: DOWN at half the width and a quarter of the height gives 800/2 = 400 and 480/4 =
		// 120; MOVE and UP at a quarter width and half height give 200 and 240. Types 0, 1 and 2
		// are the protocol's down, move and release, and the four earlier messages put these at
		// indexes 4 to 6.
		assertEquals(Arrays.asList("touch 400 120 type 0 taps 1", "touch 200 240 type 1 taps 1", "touch 200 240 type 2 taps 1"),
				standIn.received.subList(4, 7));

		// lock: the overlay shows and only the allowed key stays enabled
		standIn.lock();
		waitFor(() -> vf.findViewById(R.id.lockLayout).getVisibility() == View.VISIBLE);
		waitFor(() -> !withText(decor(vf), "Menu").isEnabled());
		assertTrue(withText(decor(vf), "Pages").isEnabled());
		touch(sv, MotionEvent.ACTION_DOWN, 10, 10);
		standIn.unlock();
		waitFor(() -> vf.findViewById(R.id.lockLayout).getVisibility() != View.VISIBLE);
		// The touch made while locked was not sent, so the count is still 7.
		assertEquals(7, standIn.received.size());

		// the MFD closing the connection returns to the lobby
		standIn.hangUp();
		waitFor(vf::isFinishing);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void refusedOffersRetryAndViewOnly() throws Exception {
		ViewFinderActivity vf = open("accept=false");
		waitFor(() -> "Connection not accepted".equals(text(vf)));
		assertEquals(View.VISIBLE, vf.findViewById(R.id.button1).getVisibility());
		// A refusal shows both the retry (button1) and view-only (button2) buttons.
		assertEquals(View.VISIBLE, vf.findViewById(R.id.button2).getVisibility());

		vf.findViewById(R.id.button1).performClick();
		assertEquals("Waiting for Helm MFD to accept", text(vf));
		waitFor(() -> "Connection not accepted".equals(text(vf)));
		// Retry sends another authenticate and is refused again.
		assertEquals(Arrays.asList("ping", "authenticate", "authenticate"), standIn.received);

		vf.findViewById(R.id.button2).performClick();
		waitFor(() -> video(vf) != null);
		// View-only opens the video with no key buttons.
		assertNull(withText(decor(vf), "Pages"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void viewOnlyBeforeAnyPongOpensTheVideo() throws Exception {
		ViewFinderActivity vf = open("port=6634"); // nothing answers on the record's port
		// Calls the session callback directly, with no remote and a refusal, to reach the refused
		// state without any pong having arrived.
		vf.GoFreeRemoteProtocolSession(null, false);
		waitFor(() -> vf.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
		vf.findViewById(R.id.button2).performClick();
		waitFor(() -> video(vf) != null);
		// with no pong the touches are not sent, and must not throw
		touch(video(vf), MotionEvent.ACTION_DOWN, 10, 10);
		touch(video(vf), MotionEvent.ACTION_UP, 10, 10);
	}

	@Test
	public void optionsSwitchesToAnotherMFD() throws Exception {
		ViewFinderActivity vf = open();
		waitFor(() -> withText(decor(vf), "Options") != null);
		withText(decor(vf), "Options").performClick();
		// The dialog is shown under the tag dialog.
		waitFor(() -> vf.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		OptionsDialogFragment dialog = (OptionsDialogFragment) vf.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = find(dialog.getView(), ListView.class, v -> true);
		waitFor(() -> list.getChildCount() == 2);
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox1)).isChecked());
		// Only the row for the current MFD, Helm, is ticked.
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox1)).isChecked());

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent next = shadowOf(vf).getNextStartedActivity();
		assertEquals(ViewFinderActivity.class.getName(), next.getComponent().getClassName());
		// Choosing Bow starts a new ViewFinderActivity with Bow as its STREAM_RECORD.
		assertEquals("Bow", ((MFDRecord) next.getSerializableExtra("STREAM_RECORD")).name);
	}
}
