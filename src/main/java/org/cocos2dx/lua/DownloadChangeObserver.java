package org.cocos2dx.lua;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Forwards each change on the observed downloads URI to DownLoadAPK.updateProgress, whatever the
 * selfChange flag.
 */
class DownloadChangeObserver extends ContentObserver {
	public DownloadChangeObserver(Handler handler) {
		super(handler);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		DownLoadAPK.updateProgress();
	}
}
