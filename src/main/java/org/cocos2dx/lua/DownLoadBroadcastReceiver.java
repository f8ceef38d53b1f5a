/*
 * Reacts to download-complete broadcasts, but only for the download id that loadAPK saved in
 * preferences. For that download it calls DownLoadAPK.unregister and opens the system package
 * installer on the file.
 */
package org.cocos2dx.lua;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DownLoadBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast with no id reads as -1.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// 只处理 loadAPK 记下的那次下载
		if (id != context.getSharedPreferences("downloadplato", Context.MODE_PRIVATE).getLong("plato", -1)) {
			return;
		}
		DownLoadAPK.unregister();
		DownloadManager manage = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri apk = manage.getUriForDownloadedFile(id);
		// The URI is null when the download did not succeed, so a failed download is still
		// unregistered but opens nothing.
		if (apk == null) {
			return;
		}
		// 打开系统安装界面
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(apk, "application/vnd.android.package-archive");
		// NEW_TASK is needed to start an activity from a receiver context; the read grant lets the
		// installer open the content URI.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(install);
	}
}
