/*
 * Robolectric tests of the update flow: each test starts AppActivity, calls DownLoadAPK.loadAPK,
 * and then plays the download service through the shadow DownloadManager. The id that loadAPK
 * stores in preferences ties together the queued request, the progress changes and the completion
 * broadcast. The tests check what reaches the Lua bridge stub and which activity gets started.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownLoadAPKTest {
	/**
	 * The shadow DownloadManager fetches nothing, so only the queued URI is compared against this
	 * value.
	 */
	private static final String URL = "http://localhost/x7sy.apk";
	/**
	 * This is an arbitrary id, and it is the key the bridge stub files each handed value under.
	 */
	private static final int LUA_FUNCTION = 7;
	private Activity activity;
	private DownloadManager downloads;

	@Before
	public void startGame() {
		// Calling init(null) before setup makes AppActivity.onCreate's own init(this) the last
		// call of the two.
		DownLoadAPK.init(null);
		// HANDED is static, so values from an earlier test would otherwise remain in it.
		Cocos2dxLuaJavaBridge.HANDED.clear();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@After
	public void leaveNoListeners() {
		DownLoadAPK.unregister();
	}

	private long ourId() {
		// This is the same preferences key the receiver compares against; it gives -1 if nothing
		// was stored.
		return activity.getSharedPreferences("downloadplato", Context.MODE_PRIVATE).getLong("plato", -1);
	}

	private ShadowRequest request(long id) {
		return shadowOf(shadowOf(downloads).getRequest(id));
	}

	private void tellChange() {
		// The tests, not the shadow service, announce each change on the downloads URI that
		// loadAPK's progress handling is expected to watch.
		activity.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
	}

	/**
	 * Sets the final status, broadcasts completion for the id, and then idles the main looper so
	 * the receiver runs. It returns the activity that was started, or null if none was.
	 */
	private Intent complete(long id, int status) {
		request(id).setStatus(status);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startingTheGameLetsLuaAskForAnUpdate() {
		DownLoadAPK.loadAPK(URL, LUA_FUNCTION);
		assertEquals(1, shadowOf(downloads).getRequestCount());
	}

	@Test
	public void loadAPKQueuesTheApkIntoTheDownloadFolderAndKeepsItsId() {
		DownLoadAPK.loadAPK(URL, LUA_FUNCTION);
		ShadowRequest request = request(ourId());
		assertEquals(Uri.parse(URL), request.getUri());
		assertTrue(request.getDestination().getPath().endsWith("/Download/time2plato.apk"));
		assertEquals("application/vnd.android.package-archive", request.getMimeType());
	}

	@Test
	public void eachChangeHandsLuaThePercent() {
		DownLoadAPK.loadAPK(URL, LUA_FUNCTION);
		ShadowRequest request = request(ourId());
		// 50 of 200 bytes should be handed as "25", and 200 of 200 as "100", both as strings.
		request.setTotalSize(200);
		request.setBytesSoFar(50);
		tellChange();
		request.setBytesSoFar(200);
		tellChange();
		assertEquals(Arrays.asList("25", "100"), Cocos2dxLuaJavaBridge.HANDED.get(LUA_FUNCTION));
	}

	@Test
	public void ourFinishedDownloadOpensTheInstaller() {
		DownLoadAPK.loadAPK(URL, LUA_FUNCTION);
		Intent installer = complete(ourId(), DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(downloads.getUriForDownloadedFile(ourId()), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The flags must match exactly, so any extra flag would fail this test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
	}

	@Test
	public void anotherDownloadOrAFailedOneOpensNothing() {
		DownLoadAPK.loadAPK(URL, LUA_FUNCTION);
		// This id is enqueued directly and never stored in preferences, so the receiver returns
		// before doing anything.
		long other = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other.apk")));
		assertNull(complete(other, DownloadManager.STATUS_SUCCESSFUL));
		// A failed download has no downloaded-file URI, so no installer starts.
		assertNull(complete(ourId(), DownloadManager.STATUS_FAILED));
	}
}
