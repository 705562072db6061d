/*
 * Drives the alerts drawer end to end against the seeded account server: seed() shapes the
 * server's events before the app starts, and openAlerts() logs in, opens the drawer from the badge
 * and waits for a settled first page. openAlerts() must run first in every test because it sets
 * mActivity and mAlerts, which title(), name() and lockShown() read. Each test then taps rows,
 * buttons and dialogs the way a user does. It checks both what the list shows and what the server
 * stored, read through event(index), so the tests rely on page 1's row positions matching seeded
 * event indexes.
 */
package com.synevia.izon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.models.AlertEvent;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.modules.videoplayer.von.VideoPlayer;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import stubs.Seed;

/**
 * Jobs 20-22: the alerts drawer of the camera list against the account server's events. The seed
 * holds 120 events, newest first: 0-3 New (0 with a clip, 1 NOVIDEO, 2 LIMIT, 3 a status the app
 * has no message for, 1-3 without clips), 4 and 5 locked, 6 from an offline camera, the rest Read
 * with clips; at most 4 alerts may be locked.
 */
public class AlertsFragmentTest extends CameraListStandInTest {

	/**
	 * Even-indexed events belong to FRONT_DOOR and odd ones to GARDEN, so row 0 names Front door
	 * and row 49 names Garden.
	 */
	private static final String FRONT_DOOR = "001A2B3C4D5E";
	private static final String GARDEN = "001A2B3C4D6F";

	/**
	 * Null until openAlerts() runs.
	 */
	private CameraListViewActivity mActivity;
	private ListView mAlerts;

	/**
	 * With the 50-row pages the tests wait for, 120 events give pages of 50, 50 and 20, hence
	 * "page 1 of 3" and a last page of 20.
	 */
	@Override
	protected Seed seed() {
		Seed seed = super.seed();
		seed.maxLocks = 4;
		List<Seed.Event> events = seed.accounts.get(0).events;
		events.clear();
		for (int i = 0; i < 120; i++) {
			Seed.Event e = new Seed.Event();
			e.mac = i % 2 == 0 ? FRONT_DOOR : GARDEN;
			// Every third event from index 2 (2, 5, 8, ...) is audio; the rest are video.
			e.type = i % 3 == 2 ? "audio" : "video";
			// Only the first four are New, which is why the badge starts at "4".
			e.status = i < 4 ? "New" : "Read";
			// Two of the four allowed locks are already used, so locking one more leaves 1, a
			// fourth reaches the maximum and a fifth is refused.
			e.locked = i == 4 || i == 5;
			e.duration = 10;
			// Each clip URL carries its event index, so the play test can expect event 0's exact
			// URL.
			e.videoUrl = "http://127.0.0.1:1/clips/" + i + ".mp4";
			events.add(e);
		}
		// These run after the loop because the loop gives every event a URL; noClip then removes
		// it for events 1 to 3.
		noClip(events.get(1), "NOVIDEO");
		noClip(events.get(2), "LIMIT");
		noClip(events.get(3), "UPLOADING");
		// Event 6 keeps its clip; only its type changes.
		events.get(6).type = "inactive";
		return seed;
	}

	private static void noClip(Seed.Event event, String eventStatus) {
		event.eventStatus = eventStatus;
		event.videoUrl = null;
	}

	/**
	 * Logs in and opens the alerts drawer with the badge; waits for the first page and its
	 * thumbnails (each one that arrives redraws the page as it was read).
	 */
	private void openAlerts() {
		mActivity = logIn();
		// the badge shows the server's New count before the alerts drawer was ever opened
		waitFor(10, () -> "4".equals(badge(mActivity).getText().toString()));
		badge(mActivity).performClick();
		waitForDrawer(mActivity, Gravity.END);
		mAlerts = (ListView) mActivity.findViewById(R.id.alerts);
		// 50 rows only; the other 70 events are on pages 2 and 3.
		waitFor(10, () -> mAlerts.getCount() == 50 && title().equals("Alerts (page 1 of 3)"));
		// getCount() is the current page's row count, so only the 50 shown alerts must have their
		// thumbnails before any test taps or drags.
		waitFor(20, () -> {
			for (int i = 0; i < mAlerts.getCount(); i++) {
				if (((AlertEvent) mAlerts.getItemAtPosition(i)).getThumbnail() == null) {
					return false;
				}
			}
			return true;
		});
	}

	private String title() {
		// String.valueOf turns a null title into "null" instead of throwing.
		return String.valueOf(mActivity.getActionBar().getTitle());
	}

	private String name(int position) {
		// row() scrolls the position into view first. New alerts carry a " - New" suffix, as the
		// tests expect.
		return ((TextView) row(mAlerts, position).findViewById(R.id.alert_camera_name)).getText().toString();
	}

	private Map<String, String> event(int index) {
		// Reads the server's copy by seed index, not the app's list.
		return accountServer.events(EMAIL).get(index);
	}

	@Test
	public void listsPagesOf50WithThumbnailsTitleAndBadge() {
		openAlerts();
		assertEquals("Front door - New", name(0));
		assertEquals("Garden", name(49));
		assertEquals("4", badge(mActivity).getText().toString());
		// The clip's row shows the server's thumbnail under a play icon.
		assertEquals(160, thumbnail(row(mAlerts, 0)).getIntrinsicWidth());

		// Pulling up at the bottom of a page reads the next one; down at the top the previous.
		View last = row(mAlerts, 49);
		// Starting 10 px above the last row's bottom and moving up 190 px is a pull-up at the
		// page's end.
		drag(mAlerts, last.getBottom() - 10, last.getBottom() - 200);
		waitFor(10, () -> title().equals("Alerts (page 2 of 3)"));
		assertEquals("Front door", name(0));
		last = row(mAlerts, 49);
		drag(mAlerts, last.getBottom() - 10, last.getBottom() - 200);
		// 120 - 2 * 50 = 20 rows on the last page.
		waitFor(10, () -> title().equals("Alerts (page 3 of 3)") && mAlerts.getCount() == 20);
		// Scrolls to the first row so the downward drag starts at the top of the page.
		row(mAlerts, 0);
		drag(mAlerts, 10, 200);
		waitFor(10, () -> title().equals("Alerts (page 2 of 3)") && mAlerts.getCount() == 50);
	}

	@Test
	public void openingANewAlertMarksItReadAndPlaysItsClip() {
		openAlerts();
		// Row 0 is a New alert with a clip.
		row(mAlerts, 0).findViewById(R.id.alert_thumbnail).performClick();
		waitFor(10, () -> "Read".equals(event(0).get("status")));
		// The player is started for a result, so it shows up in the for-result queue.
		Intent play = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayer.class.getName(),
				mActivity.getPackageManager().resolveActivity(play, 0).activityInfo.name);
		assertEquals("http://127.0.0.1:1/clips/0.mp4", play.getStringExtra(Constants.EXTRA_STREAMING_URL));
		// One fewer New alert: 4 becomes 3.
		waitFor(10, () -> "3".equals(badge(mActivity).getText().toString()));
		// Once read, the " - New" suffix is gone.
		assertEquals("Front door", name(0));
	}

	@Test
	public void alertsWithoutClipTellWhyAndLaterTapsStillWork() {
		openAlerts();
		// No message for this status: nothing shows, and the next taps are not blocked.
		row(mAlerts, 3).findViewById(R.id.alert_thumbnail).performClick();
		waitFor(10, () -> "Read".equals(event(3).get("status")));
		assertTrue(noDialogShown());
		row(mAlerts, 1).findViewById(R.id.alert_thumbnail).performClick();
		tapOk(mActivity.getString(R.string.noVideoNoVideo));
		// NOVIDEO and LIMIT each show their own message.
		row(mAlerts, 2).findViewById(R.id.alert_thumbnail).performClick();
		tapOk(mActivity.getString(R.string.noVideoLimit));
		// An offline camera's alert says so even though it has a clip.
		row(mAlerts, 6).findViewById(R.id.alert_thumbnail).performClick();
		tapOk(mActivity.getString(R.string.noVideoOffline));
		// None of the four taps started an activity.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		waitFor(10, () -> "Read".equals(event(1).get("status")) && "Read".equals(event(2).get("status")));
	}

	@Test
	public void lockingTellsTheLocksLeftAndUnlockingAsksFirst() {
		openAlerts();
		// Row 7 is Read and unlocked; events 4 and 5 already hold locks, so this third lock leaves
		// 1.
		row(mAlerts, 7).findViewById(R.id.alert_lock).performClick();
		tapOk(String.format(mActivity.getString(R.string.storedAlertWithRemaining), 1));
		// The server stores the lock as the string "1" or "0".
		assertEquals("1", event(7).get("locked"));
		assertTrue(lockShown(7, R.drawable.ic_alert_lock_on));

		// A second tap on the now-locked alert asks before unlocking.
		row(mAlerts, 7).findViewById(R.id.alert_lock).performClick();
		answerYes(mActivity.getString(R.string.unlockingMessage));
		waitFor(10, () -> "0".equals(event(7).get("locked")));
		waitFor(10, () -> lockShown(7, R.drawable.ic_alert_lock_off));
	}

	@Test
	public void lockingPastTheMaximumFailsAndKeepsTheAlertUnlocked() {
		openAlerts();
		// Third lock: 1 left.
		row(mAlerts, 7).findViewById(R.id.alert_lock).performClick();
		tapOk(String.format(mActivity.getString(R.string.storedAlertWithRemaining), 1));
		// Fourth lock: the maximum of 4 is reached.
		row(mAlerts, 8).findViewById(R.id.alert_lock).performClick();
		tapOk(String.format(mActivity.getString(R.string.storedAlertButReachedMaximum), 4));
		// A fifth lock is refused, and the server keeps the alert unlocked.
		row(mAlerts, 9).findViewById(R.id.alert_lock).performClick();
		tapOk(mActivity.getString(R.string.lockStatusErrorMessage));
		assertEquals("0", event(9).get("locked"));
		assertTrue(lockShown(9, R.drawable.ic_alert_lock_off));
	}

	private boolean lockShown(int position, int drawable) {
		ImageView lock = (ImageView) row(mAlerts, position).findViewById(R.id.alert_lock);
		// Bitmap.sameAs compares size, config and pixels, so the shown icon matches even when it
		// is a different drawable object.
		return ((BitmapDrawable) lock.getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) mActivity.getDrawable(drawable)).getBitmap());
	}

	@Test
	public void longPressOffersDeleteOnUnlockedAlertsOnly() {
		openAlerts();
		// Row 4 is locked, so a long press must not reveal delete.
		longPress(mAlerts, row(mAlerts, 4));
		assertEquals(View.INVISIBLE, row(mAlerts, 4).findViewById(R.id.alert_delete).getVisibility());

		// Confirms that row 7 is event 7 before deleting it.
		assertEquals("Garden", name(7));
		longPress(mAlerts, row(mAlerts, 7));
		View delete = row(mAlerts, 7).findViewById(R.id.alert_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		answerYes(mActivity.getString(R.string.deleteAlertMessage));
		// The server marks the event Deleted rather than removing it, so event indexes stay fixed.
		waitFor(10, () -> "Deleted".equals(event(7).get("status")));
		// Row 7 now shows event 8, an even index and so Front door.
		waitFor(10, () -> mAlerts.getCount() == 49);
		assertEquals("Front door", name(7));

		// another phone of the account deleted this one first: the server refuses, and nothing blocks the app
		longPress(mAlerts, row(mAlerts, 7));
		// This is event 8, deleted on the server directly before the app tries.
		AlertEvent deletedElsewhere = (AlertEvent) mAlerts.getItemAtPosition(7);
		StemServerCommands.getInstance().updateAlertInAccount(deletedElsewhere.getEventId(), "Deleted", false, null);
		waitFor(10, () -> "Deleted".equals(event(8).get("status")));
		row(mAlerts, 7).findViewById(R.id.alert_delete).performClick();
		answerYes(mActivity.getString(R.string.deleteAlertMessage));
		// Passes only once the refusal leaves no dialog showing.
		waitFor(10, () -> noDialogShown());
	}

	@Test
	public void readAllMarksEveryAlertRead() {
		openAlerts();
		mActivity.findViewById(R.id.alerts_read_all).performClick();
		answerYes(mActivity.getString(R.string.readAllMessage));
		waitFor(10, () -> accountServer.events(EMAIL).stream().allMatch(e -> "Read".equals(e.get("status"))));
		// Every alert is Read, so the badge reaches 0 and row 0 loses its " - New" suffix.
		waitFor(10, () -> "0".equals(badge(mActivity).getText().toString()));
		assertEquals("Front door", name(0));
	}

	@Test
	public void deleteAllEmptiesTheList() {
		openAlerts();
		mActivity.findViewById(R.id.alerts_delete_all).performClick();
		answerYes(mActivity.getString(R.string.deleteAllMessage));
		waitFor(10, () -> accountServer.events(EMAIL).stream().allMatch(e -> "Deleted".equals(e.get("status"))));
		// An empty list's title has no page count.
		waitFor(10, () -> mAlerts.getCount() == 0 && title().equals("Alerts"));
		assertEquals("0", badge(mActivity).getText().toString());
	}

	private static BitmapDrawable thumbnail(View row) {
		Drawable shown = ((ImageView) row.findViewById(R.id.alert_thumbnail)).getDrawable();
		// The row's image is a layered drawable whose first layer is the thumbnail; any other
		// drawable gives null.
		return shown instanceof LayerDrawable ? (BitmapDrawable) ((LayerDrawable) shown).getDrawable(0) : null;
	}
}
