/*
 * Each test reaches VideoPlayer either by tapping a camera row's play icon or through an alert's
 * clip, then passes the started intent to openPlayer, which resolves it as the system would,
 * builds the activity and fires its surface callbacks by hand. Playback time is driven by
 * advancing the main looper's clock, so the time label follows the seconds advanced. What the
 * player sent to a camera is checked by reading the camera server's state, such as recording. The
 * controller of the last player opened is kept in mPlayer and torn down after every test.
 */
package com.synevia.izon.modules.videoplayer.von;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.controllers.CameraController.ConnectionType;
import com.synevia.izon.ui.CameraListStandInTest;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.ui.LoginActivity;
import com.synevia.izon.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.CameraStandIn;

/**
 * Jobs 17-19: live view from a camera row's play icon, manual recording during it, and an alert's
 * clip from the alerts drawer, through VideoPlayer and the player stand-in against the camera
 * stand-in and the clips the account-server stand-in serves.
 */
public class VideoPlayerTest extends CameraListStandInTest {

	/**
	 * The seeded camera named Front door, which is also the camera of the seed's only alert event.
	 */
	private static final String FRONT_DOOR_MAC = "001A2B3C4D5E";

	/**
	 * Only the latest openPlayer call is kept here, and closePlayer pauses, stops and destroys
	 * that one.
	 */
	private ActivityController<VideoPlayer> mPlayer;

	@Before
	public void startOnHomeNetwork() {
		// Every test starts on the cameras' Wi-Fi, so live view takes the local route, as the
		// first test's connection-type check confirms.
		joinHomeNetwork();
	}

	@After
	public void closePlayer() {
		if (mPlayer != null) {
			mPlayer.pause().stop().destroy();
		}
	}

	@Test
	public void playIconOpensLiveViewOfTheCamera() {
		CameraStandIn camera = accountServer.camera(FRONT_DOOR_MAC);
		VideoPlayer player = playFrontDoor();

		Intent intent = player.getIntent();
		// The intent carries the camera's local HTTP address, while the player holds an RTSP URL
		// on port 554 built from that same address.
		assertEquals("http://" + camera.address(), intent.getStringExtra(Constants.EXTRA_STREAMING_URL));
		assertEquals(ConnectionType.CONNECTION_TYPE_LOCAL.toString(), intent.getStringExtra(Constants.EXTRA_CONNECTION_TYPE));
		assertEquals(FRONT_DOOR_MAC, intent.getStringExtra(Constants.EXTRA_CAMERA_MAC_ADDR));
		// the camera's RTSP stream at its local address
		assertEquals("rtsp://" + camera.address() + ":554/test_VGA", streamUrl(player));

		// Playback counts as started once both the loading spinner and the preview image are gone.
		waitFor(10, () -> view(player, R.id.videoLoading).getVisibility() == View.GONE
				&& view(player, R.id.videoPreview).getVisibility() == View.GONE);
		// a live stream: no total time and no seek bar; a camera stream can be recorded
		assertEquals(View.INVISIBLE, view(player, R.id.videoSeekBar).getVisibility());
		assertEquals(View.VISIBLE, view(player, R.id.videoRecord).getVisibility());
		assertEquals(android.R.drawable.ic_media_pause, icon(player));

		// Three seconds plus the 200 ms margin read as 0:03; a live stream shows no total.
		advance(3);
		assertEquals("0:03", time(player));

		view(player, R.id.videoPlayPause).performClick();
		assertEquals(android.R.drawable.ic_media_play, icon(player));
		// The time is captured one second after pausing, and must still read the same five seconds
		// later; after the player resumes, two seconds must change it.
		advance(1);
		String paused = time(player);
		advance(5);
		assertEquals(paused, time(player));

		view(player, R.id.videoPlayPause).performClick();
		assertEquals(android.R.drawable.ic_media_pause, icon(player));
		advance(2);
		assertNotEquals(paused, time(player));

		// the volume bar sets the music stream's volume; Done closes the player
		SeekBar volume = (SeekBar) view(player, R.id.videoVolume);
		// Calls the listener directly with fromUser true, as a drag would; progress 0 must leave
		// the music stream at volume 0.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 0, true);
		assertEquals(0, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		view(player, R.id.videoDone).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void recordDuringLiveViewStartsAndStopsTheCamerasRecording() {
		CameraStandIn camera = accountServer.camera(FRONT_DOOR_MAC);
		VideoPlayer player = playFrontDoor();
		waitFor(10, () -> view(player, R.id.videoLoading).getVisibility() == View.GONE);
		TextView record = (TextView) view(player, R.id.videoRecord);

		// The first click must set the camera's recording state to 1, show the indicator and
		// switch the label to stop; the second click must reverse all three.
		record.performClick();
		waitFor(10, () -> "1".equals(camera.state("recording")));
		assertEquals(View.VISIBLE, view(player, R.id.videoRecIndicator).getVisibility());
		assertEquals(player.getString(R.string.str_video_stop_record), record.getText().toString());

		record.performClick();
		waitFor(10, () -> "0".equals(camera.state("recording")));
		assertEquals(View.INVISIBLE, view(player, R.id.videoRecIndicator).getVisibility());
		assertEquals(player.getString(R.string.str_video_record), record.getText().toString());
	}

	@Test
	public void recordFailureShowsToastAndRevertsTheButton() {
		CameraStandIn camera = accountServer.camera(FRONT_DOOR_MAC);
		VideoPlayer player = playFrontDoor();
		waitFor(10, () -> view(player, R.id.videoLoading).getVisibility() == View.GONE);
		TextView record = (TextView) view(player, R.id.videoRecord);

		// the camera drops off the network after the stream opened
		camera.stop();
		// On failure the label and indicator must be as they were before the click, and the
		// camera's recording state must stay 0.
		record.performClick();
		waitFor(20, () -> player.getString(R.string.str_manual_record_failed).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(5, () -> player.getString(R.string.str_video_record).equals(record.getText().toString()));
		assertEquals(View.INVISIBLE, view(player, R.id.videoRecIndicator).getVisibility());
		assertEquals("0", camera.state("recording"));
	}

	@Test
	public void alertClipPlaysSeeksAndRewindsAtItsEnd() {
		// the seeded alert's row in the alerts drawer, opened with the badge; its clip is the account server's
		CameraListViewActivity list = logIn();
		badge(list).performClick();
		waitForDrawer(list, Gravity.END);
		ListView alerts = (ListView) list.findViewById(R.id.alerts);
		waitFor(10, () -> alerts.getCount() == 1);
		// The thumbnail starts the player for a result, so getNextStartedActivityForResult is
		// read, and its URL must be a clip path on the account server.
		row(alerts, 0).findViewById(R.id.alert_thumbnail).performClick();
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		assertTrue(started.getStringExtra(Constants.EXTRA_STREAMING_URL).startsWith(accountServer.baseUrl() + "clips/"));
		VideoPlayer player = openPlayer(started);

		waitFor(10, () -> view(player, R.id.videoLoading).getVisibility() == View.GONE);
		// The seeded event's duration of 12 s shows as the total, so a clip shows elapsed and
		// total time together with a seek bar.
		assertEquals("0:00 / 0:12", time(player));
		assertEquals(View.VISIBLE, view(player, R.id.videoSeekBar).getVisibility());
		// an alert's clip is not a camera stream: nothing to record
		assertEquals(View.GONE, view(player, R.id.videoRecord).getVisibility());

		advance(2);
		assertEquals("0:02 / 0:12", time(player));
		// Seeking to 9000 ms reads 0:09; three more seconds then reach the 12 s end.
		seek(player, 9000);
		assertEquals("0:09 / 0:12", time(player));

		advance(3);
		// the end: rewound to the start and paused
		assertEquals("0:00 / 0:12", time(player));
		assertEquals(android.R.drawable.ic_media_play, icon(player));
		// Two more seconds must not move the time, which shows the player stays paused after
		// rewinding.
		advance(2);
		assertEquals("0:00 / 0:12", time(player));
	}

	@Test
	public void unreachableStreamShowsTheFailureDialog() {
		// the camera is gone by the time its play icon is tapped
		VideoPlayer live = playFrontDoor(() -> accountServer.camera(FRONT_DOOR_MAC).stop());
		// The message depends on the route: a camera reached locally gets the local text, and an
		// alert clip gets the alert text.
		AlertDialog dialog = failureDialog(live);
		assertEquals(live.getString(R.string.str_video_failure_dialog_local_text), message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so any work the button's handler posted runs before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(live.isFinishing());

		// an alert clip whose server does not answer
		VideoPlayer clip = openPlayer(alertIntent("http://127.0.0.1:1/events/2.mp4"));
		assertEquals(clip.getString(R.string.str_video_failure_dialog_alert_text), message(failureDialog(clip)));
	}

	/********************************************************************************
	 * Steps
	 *******************************************************************************/

	private VideoPlayer playFrontDoor() {
		// Nothing runs between the icon showing and the tap.
		return playFrontDoor(() -> { });
	}

	// logs in with the saved account, taps the Front door row's play icon once it shows (after
	// `beforeTap`) and opens the player the tap started
	private VideoPlayer playFrontDoor(Runnable beforeTap) {
		// Saving both email and password makes MainActivity go on to LoginActivity by itself,
		// which then opens the camera list.
		context.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(Constants.MY_PREFERENCES_EMAIL, EMAIL)
				.putString(Constants.MY_PREFERENCES_PASSWORD, PASSWORD)
				.commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = next(main, LoginActivity.class, 10);
		CameraListViewActivity list = next(login, CameraListViewActivity.class, 20);

		View[] playIcon = new View[1];
		// The rows fill in as the account's cameras load, so the icon is polled for up to 30 s;
		// the array hands the found view out of the lambda.
		waitFor(30, () -> (playIcon[0] = playIcon(list, "Front door")) != null);
		// Runs after the icon shows and before the tap, so a test can change a camera between the
		// list loading and the play request.
		beforeTap.run();
		playIcon[0].performClick();

		// The intent is read without waiting, so the tap must start the activity on the main
		// thread; the player is named by the action, not by a component.
		Intent started = shadowOf(list).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Constants.INTENT_LAUNCH_VIDEOPLAYER, started.getAction());
		return openPlayer(started);
	}

	// the play icon of the row whose title starts with the name, when it shows
	private static View playIcon(Activity list, String name) {
		// Returns null while the list is not inflated. Only rows currently laid out as children
		// are searched.
		ListView cameras = (ListView) list.findViewById(R.id.cameras);
		if (cameras == null) {
			return null;
		}
		for (int i = 0; i < cameras.getChildCount(); i++) {
			View row = cameras.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.camera_name);
			View icon = row.findViewById(R.id.playIconView);
			// startsWith allows text after the camera's name in the title. A row whose icon is not
			// visible is passed over, so the caller keeps waiting.
			if (title != null && title.getText().toString().startsWith(name) && icon.getVisibility() == View.VISIBLE) {
				return icon;
			}
		}
		return null;
	}

	// the intent AlertsFragment.playbackVideoClip starts
	private static Intent alertIntent(String videoUrl) {
		// An action-only intent with the uninitialised connection type and no camera MAC, unlike
		// the intent from live view.
		Intent intent = new Intent(Constants.INTENT_LAUNCH_VIDEOPLAYER);
		intent.putExtra(Constants.EXTRA_STREAMING_URL, videoUrl);
		intent.putExtra(Constants.EXTRA_CONNECTION_TYPE, ConnectionType.CONNECTION_TYPE_UNINIT.toString());
		return intent;
	}

	// resolves the action as the system does, opens that activity and creates its video surface
	private VideoPlayer openPlayer(Intent intent) {
		// Resolving through the package manager checks that the manifest maps the action to
		// VideoPlayer before the activity is built directly.
		ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent.getAction(), resolved);
		assertEquals(VideoPlayer.class.getName(), resolved.activityInfo.name);
		mPlayer = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		VideoPlayer player = mPlayer.get();
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.svMain);
		// The fake surface holder never calls back by itself, so each registered callback gets
		// surfaceCreated here.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return player;
	}

	private static AlertDialog failureDialog(Activity player) {
		// Waits until the newest dialog is a showing AlertDialog, then checks the title every
		// failure dialog shares.
		waitFor(10, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(player.getString(R.string.str_video_failure_dialog_title),
				shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	// drags the seek bar to the position (ms) and lets go
	private static void seek(Activity player, int position) {
		// Calls the listener in a drag's order: start tracking, progress change with fromUser
		// true, stop tracking. The main looper is then idled so work posted on release runs.
		// Positions are in milliseconds: 9000 reads 0:09.
		SeekBar bar = (SeekBar) view(player, R.id.videoSeekBar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(position);
		listener.onProgressChanged(bar, position, true);
		listener.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// lets the main looper's clock run on by the seconds, and a little more for the frames that
	// delay posted tasks
	private static void advance(int seconds) {
		// idleFor moves the looper's clock and runs every task due by then; three seconds become
		// 3200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 200));
	}

	private static String streamUrl(VideoPlayer player) {
		try {
			// The stream URL exists only in this private field, read by reflection; if the field
			// is renamed, the helper throws an AssertionError.
			Field path = VideoPlayer.class.getDeclaredField("m_strVideoPath");
			path.setAccessible(true);
			return (String) path.get(player);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static View view(Activity player, int id) {
		// Searches within the player's root view, so ids are resolved inside the player's own
		// layout.
		return ((ViewGroup) player.findViewById(R.id.root)).findViewById(id);
	}

	private static String time(Activity player) {
		return ((TextView) view(player, R.id.videoTime)).getText().toString();
	}

	private static int icon(Activity player) {
		// Returns the resource id the play/pause drawable was created from, so it can be compared
		// with the platform's play and pause icons.
		return shadowOf(((ImageButton) view(player, R.id.videoPlayPause)).getDrawable()).getCreatedFromResId();
	}
}
