/*
 * Drives the update flow once and prints each step instead of asserting. It prints the queued
 * request, the values Lua was handed, and what a completion broadcast started, first for a foreign
 * download and then for the game's own. Passing -Durl=... replaces the default address.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

/**
 * The start: Android (Robolectric) launches the game, its Lua asks for an update, and this example plays
 * the download service: it moves the download along, tells of each change and sends the completion broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void run() {
		String url = System.getProperty("url", "http://localhost/x7sy.apk");
		int luaFunctionId = 1;
		Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		DownLoadAPK.loadAPK(url, luaFunctionId);

		DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
		// Only loadAPK has queued anything at this point, so the first row of the query is the
		// game's download.
		Cursor queued = downloads.query(new DownloadManager.Query());
		queued.moveToFirst();
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		queued.close();
		ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
		System.out.println("Queued download " + id + ": " + request.getUri() + " -> " + request.getDestination());
		Uri changes = Uri.parse("content://downloads/my_downloads");
		// With a 4194304-byte total, the two steps below are 1048576 bytes, which should be 25
		// percent, and then 4194304 bytes, which should be 100.
		request.setTotalSize(4194304);
		for (long bytes : new long[] {1048576, 4194304}) {
			request.setBytesSoFar(bytes);
			game.getContentResolver().notifyChange(changes, null);
		}
		// One more change is announced after success, so the print shows whatever the observer
		// hands Lua at that point.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		game.getContentResolver().notifyChange(changes, null);
		System.out.println("Lua function " + luaFunctionId + " was handed " + Cocos2dxLuaJavaBridge.HANDED.get(luaFunctionId));

		long other = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other.apk")));
		shadowOf(shadowOf(downloads).getRequest(other)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The foreign download completes first, and it should print a null start. The game's id
		// already has a successful status from earlier, so it should start the installer.
		complete(game, other);
		complete(game, id);
	}

	/**
	 * Unlike the test helper, this leaves the download status as it is and prints the result
	 * instead of returning it.
	 */
	private static void complete(Activity game, long id) {
		game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling the looper delivers the broadcast to the receiver before the next started
		// activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent installer = shadowOf(game).getNextStartedActivity();
		System.out.println("Download " + id + " complete, started: " + installer
				+ (installer == null ? "" : " on " + installer.getData()));
	}
}
