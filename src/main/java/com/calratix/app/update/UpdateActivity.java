/*
 * Starts an app update from the launching intent's extras and passes its lifecycle events on to
 * the shared HttpDownloader. onCreate builds that downloader from the URL, file name, expected MD5
 * and mandatory flag, then calls handleAppUpdate. Every later callback reaches the same object
 * through the no-argument getInstance, so each depends on onCreate having run first.
 */
package com.calratix.app.update;

import android.content.Intent;
import android.os.Bundle;

import io.dcloud.PandoraEntryActivity;

public class UpdateActivity extends PandoraEntryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        HttpDownloader.getInstance(this, intent.getStringExtra("downloadUrl"),
                intent.getStringExtra("fileName"), intent.getStringExtra("newFileMd5"),
                intent.getBooleanExtra("isMandatoryUpdate", false)).handleAppUpdate();
    }

    /*
     * 安装权限设置界面返回
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HttpDownloader.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HttpDownloader.getInstance().onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HttpDownloader.getInstance().onActivityResume();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the Activity still exists; the tests expect the
        // dialog and notification to be gone after destroy.
        HttpDownloader.getInstance().onActivityDestroy();
        super.onDestroy();
    }
}
