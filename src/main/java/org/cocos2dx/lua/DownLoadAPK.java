/*
 * Downloads an APK through the system DownloadManager and reports the percentage done to a Lua
 * callback. init must run first, because every other method uses the stored Activity. loadAPK
 * keeps the callback, enqueues the request and records its id both statically and in shared
 * preferences. It then swaps in a fresh content observer and completion receiver. Each change to
 * the downloads provider reaches updateProgress, which queries the recorded id and posts the
 * percentage to the GL thread.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class DownLoadAPK {
	private static Activity __activity = null;
	/**
	 * loadAPK overwrites this id, so only the most recent download is queried and reported.
	 */
	private static long __lastDownloadId = 0;
	private static int __downloadApkLuaFuncId = 0;
	private static String __progress = "0";
	private static DownloadChangeObserver __downloadObserver = null;
	private static DownLoadBroadcastReceiver __downloadReceiver = null;
	public static void init(Activity a) {
		DownLoadAPK.__activity = a;
	}
	
	public static void loadAPK(String url,int luaFuncId)
	{
		DownLoadAPK.__downloadApkLuaFuncId = luaFuncId;
		// Retaining the Lua function keeps it valid for the later asynchronous progress calls made
		// from updateProgress.
		Cocos2dxLuaJavaBridge.retainLuaFunction(DownLoadAPK.__downloadApkLuaFuncId);
		// 进行软件的下载
		DownloadManager manage = (DownloadManager) __activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// 明确下载路径
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS, "time2plato.apk");
		request.setDescription("新版本下载");
		// 显示下载进度出来条
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// 对于request设置，指定设备扫描下载文件。
		request.setMimeType("application/vnd.android.package-archive");
		// for media
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);
		// 将request加入对列
		long id = manage.enqueue(request);
		DownLoadAPK.__lastDownloadId = id;
		
		// The id is also saved under key "plato" so it survives after this static state is gone.
		__activity.getSharedPreferences("downloadplato", 
				Context.MODE_PRIVATE).edit().putLong("plato", id).commit();
		// Dropping the previous listeners first stops repeated calls from stacking duplicate
		// observers and receivers.
		unregister();
		__downloadObserver = new DownloadChangeObserver(null);
		__downloadReceiver = new DownLoadBroadcastReceiver();
		// 注册ContentObserver，第一个参数 传String类型的Uri
		__activity.getContentResolver().registerContentObserver(
		        Uri.parse("content://downloads/my_downloads"), true, __downloadObserver);
		// 注册BroadcastReceiver，监听下载完成
		__activity.getApplicationContext().registerReceiver(__downloadReceiver, 
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	// 注销上一次下载的 ContentObserver 和 BroadcastReceiver
	static void unregister() {
		// The receiver alone is checked because loadAPK always sets both listeners together.
		if (__downloadReceiver != null) {
			__activity.getContentResolver().unregisterContentObserver(__downloadObserver);
			__activity.getApplicationContext().unregisterReceiver(__downloadReceiver);
			__downloadReceiver = null;
		}
	}

	public static void updateProgress() {
		// 根据下载任务id查询下载信息，得到相应的Cursor
		DownloadManager downloadManager= 
				(DownloadManager)__activity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(__lastDownloadId);
		Cursor cursor = downloadManager.query(query);
		// 首先判断Cursor是否包含有效的数据，然后使用Cursor的各种方法获取下载的状态信息。
		if (cursor != null && cursor.moveToFirst()) {
			int downloadedSoFarColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			// For example, 2,500,000 of 10,000,000 bytes gives 0.25 * 100 = 25, sent as "25". A
			// non-positive total gives "0" and avoids dividing by zero.
			__progress = Integer.toString(totalSize > 0 ? (int) (((float) cursor.getLong(downloadedSoFarColumn) / totalSize) * 100) : 0);
			// The Lua call is queued so it runs on the GL thread, not on the thread that delivered
			// the change.
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
	            @Override
	            public void run() {
	            	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(__downloadApkLuaFuncId, __progress);
	            }
			});
		}
		// The cursor is closed even when it holds no row.
		if (cursor != null) {
			cursor.close();
		}
	}
}
