/*
 * Downloads an update APK over HTTP into the app's private files directory, checks its MD5 against
 * an expected hash, then either starts the system installer or asks for the install-unknown-apps
 * permission first. handleAppUpdate is the entry point: an existing file is hashed on an AsyncTask
 * and reused if it matches; otherwise startDownload shows a progress dialog, creates the
 * notification channel and runs DownloadRunnable on a plain thread. The worker reports progress
 * and its verification result by posting to a main-looper Handler, which updates the dialog and an
 * ongoing notification. The host activity must forward results, pause/resume and destroy to this
 * object. The static instance is what lets ClickReceiver install when the finished notification is
 * tapped.
 */
package com.calratix.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import io.dcloud.PandoraEntryActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpDownloader {

    private static final String LOG_TAG = "KDM_APP_UPDATE";
    /**
     * The one shared downloader; getInstance replaces it whenever any argument or the context
     * changes, and ClickReceiver reads it through the no-argument getInstance.
     */
    private static HttpDownloader instance;
    /**
     * Held weakly so the static instance does not keep a finished activity alive; every
     * getWeakContext call can therefore return null once the activity has been collected.
     */
    private WeakReference<Context> mContextWeakReference;
    private String downloadUrl;
    /**
     * Expected digest, compared case-insensitively against the lower-case hex string from
     * calculateFileMd5.
     */
    private String newFileMd5;
    /**
     * Bound to the main looper so the download thread can hand dialog and install work back to the
     * UI thread.
     */
    private Handler handler;
    private AlertDialog downloadDialog;
    private AlertDialog permissionDialog;
    /**
     * Built lazily on the first progress update and then reused, so the title and click intent set
     * at 100% stay on the same notification.
     */
    private Notification.Builder builder;

    private String notificationChannelId = "download_channel";
    private String notificationChannelName = "Download Channel";

    private NotificationManager notificationManager;
    private String fileName;
    /**
     * A single fixed id, so every notify replaces the same progress entry and one cancel call
     * clears it.
     */
    private int notificationId = 1;
    /**
     * When true, the retry and permission dialogs get no cancel button.
     */
    private boolean isMandatoryUpdate = false;
    /**
     * Request codes passed to startActivityForResult in showPermissionDialog and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 100;
    private static final int REQUEST_CODE_SETTINGS = 101;
    /**
     * Kept so onActivityDestroy can cancel a hash that is still running.
     */
    private CalculateMd5Task calculateMd5Task;
    private boolean activityPaused;

    private HttpDownloader(Context context, String downloadUrl, String fileName,
                           String newFileMd5, boolean isMandatoryUpdate) {
        this.mContextWeakReference = new WeakReference<>(context);
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.isMandatoryUpdate = isMandatoryUpdate;
        this.newFileMd5 = newFileMd5;
        handler = new Handler(Looper.getMainLooper());
        // Uses the strong constructor argument; later calls go through the weak reference instead.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The context is compared by reference, so a new activity instance always gets a fresh
     * downloader even with identical arguments; the old instance's dialogs and task are not
     * touched here.
     */
    public static HttpDownloader getInstance(Context context, String downloadUrl,
                                             String fileName, String newFileMd5,
                                             boolean isMandatoryUpdate) {
        // 页面或参数变了就重新创建，不沿用旧的地址、MD5和已销毁的页面
        if (instance == null || instance.getWeakContext() != context || instance.isMandatoryUpdate != isMandatoryUpdate
                || !TextUtils.equals(instance.downloadUrl, downloadUrl) || !TextUtils.equals(instance.fileName, fileName)
                || !TextUtils.equals(instance.newFileMd5, newFileMd5)) {
            instance = new HttpDownloader(context, downloadUrl, fileName, newFileMd5, isMandatoryUpdate);
        }
        return instance;
    }

    /**
     * Returns whatever the last getInstance call created, or null before any; it never creates
     * one.
     */
    public static HttpDownloader getInstance() {
        return instance;
    }

    /**
     * 处理期望升级下载包
     */
    public void handleAppUpdate() {
        // The path is filesDir plus fileName, so a complete or partial file from an earlier run is
        // found here.
        File existingFile = new File(getDownloadPath());
        if (existingFile.exists()) {
            Log.i(LOG_TAG, "文件存在,计算MD5");
            // Hashing runs off the main thread and its result comes back through onPostExecute; a
            // new task is made each time because an AsyncTask runs only once.
            calculateMd5Task = new CalculateMd5Task();
            calculateMd5Task.execute(existingFile);
        } else {
            startDownload();
        }
    }

    /**
     * 获取到md5后的处理逻辑
     */
    private void onGetFileMd5(String oldFileMd5) {
        // If newFileMd5 is null the comparison is false and the file is downloaded again; case is
        // ignored so an upper-case expected hash still matches.
        if (oldFileMd5.equalsIgnoreCase(newFileMd5)) {
            Log.d(LOG_TAG, "文件已存在且 MD5 相同，无需重新下载");
            // 如果已经下载完成且 MD5 相同，直接触发安装
            if (hasInstallPermission()) {
                installApk();
            } else {
                showPermissionDialog();
            }
        } else {
            // Any mismatch, including a file cut short by an interrupted download, leads to a full
            // download from the start rather than a resume.
            startDownload();
        }
    }

    private void startDownload() {
        // 下载时，确保删除现有文件
        boolean delete = new File(getDownloadPath()).delete();
        Log.e(LOG_TAG, "下载时删除现有文件: " + delete);
        showDownloadDialog();
        createNotificationChannel();
        new Thread(new DownloadRunnable()).start();
    }

    /*
     * 清理资源
     * */
    public void onActivityDestroy() {
        // Stops the hash task, clears the progress notification, closes both dialogs and drops
        // queued handler posts; a DownloadRunnable thread that is already running is not
        // interrupted here.
        if (calculateMd5Task != null && !calculateMd5Task.isCancelled()) {
            // With cancel(true), onPostExecute is not called for this task, so no download is
            // started afterwards.
            calculateMd5Task.cancel(true); // 取消 task
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        if (null != downloadDialog && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (null != handler) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private class CalculateMd5Task extends AsyncTask<File, Void, String> {

        @Override
        protected String doInBackground(File... files) {
            try {
                // Only the first file passed to execute is hashed.
                return calculateFileMd5(files[0]);
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Null marks a read failure; onPostExecute turns it into a fresh download.
            return null;
        }

        @Override
        protected void onPostExecute(String oldFileMd5) {
            super.onPostExecute(oldFileMd5);
            if (oldFileMd5 != null) {
                onGetFileMd5(oldFileMd5);
            } else {//读取失败则重新下载
                startDownload();
            }
        }
    }

    /**
     * Runs on the download thread; any read or digest error counts as a mismatch, so the file gets
     * deleted.
     */
    private boolean isSameMd5(File file) {
        try {
            String oldFileMd5 = calculateFileMd5(file);
            return oldFileMd5.equalsIgnoreCase(newFileMd5);
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String calculateMd5FromUrl() throws IOException, NoSuchAlgorithmException {
        // 使用 HTTP 请求来获取文件的 MD5（假设服务器返回 MD5 在某个头中）
        URL url = new URL(downloadUrl);
        // A HEAD request returns headers only; the method returns the Content-MD5 value as sent,
        // or null when the header is absent.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD"); // 使用 HEAD 请求来获取文件头信息
        String md5 = connection.getHeaderField("Content-MD5");
        connection.disconnect();
        return md5;
    }

    private Context getWeakContext() {
        return mContextWeakReference.get();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; the only button closes it while
     * the download keeps running, after which progress shows only in the notification.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        LayoutInflater inflater = LayoutInflater.from(getWeakContext());
        View dialogView = inflater.inflate(R.layout.download_dialog_layout, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        TextView textView = dialogView.findViewById(R.id.progress_text);
        textView.setText("0%");

        //设置提示框不可取消
        builder.setCancelable(false);
        builder.setView(dialogView);
        builder.setPositiveButton("后台下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击后台下载 关闭弹框
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
    }

    /*
     * 获取文件下载地址
     * */
    private String getDownloadPath() {
        // Built from the application context's files directory, so the path is the same whichever
        // activity is attached; this app-private location is why installApk shares the file
        // through FileProvider on API 24 and later.
        File file = getWeakContext().getApplicationContext().getFilesDir();
        return file.getAbsolutePath() + File.separator + fileName;
    }

    /*
     * 创建通知
     * */
    private void createNotificationChannel() {
        // Channels exist only from API 26; creating one again with the same id and values on every
        // download performs no operation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelId
                    , notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /*
     * 安装测试界面返回处理
     * */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored and the permission is checked again, so a mandatory
        // update keeps showing the permission dialog until it is granted; the settings code is
        // only used before API 26, where hasInstallPermission is always true.
        if (requestCode == REQUEST_INSTALL_PERMISSION) {
            if (hasInstallPermission()) {
                installApk();
            } else {
                //继续弹框提示
                showPermissionDialog();
            }
        } else if (requestCode == REQUEST_CODE_SETTINGS) {
            if (hasInstallPermission()) {
                installApk();
            } else {
                showPermissionDialog();
            }
        }
    }

    public void onActivityPause() {
        this.activityPaused = true;
    }

    public void onActivityResume() {
        this.activityPaused = false;
    }

    private boolean isActivityPaused() {
        return activityPaused;
    }

    /**
     * Used after a hash mismatch, a network error or a missing file; retry goes through
     * startDownload, so the file is deleted and the progress dialog shown again.
     */
    private void showRetryDialog(String title,String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(); // 重新下载
            }
        });
        if(!isMandatoryUpdate){
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.show();
    }

    /**
     * Unlike the other retry dialog, retry here only restarts the worker thread, so no new
     * progress dialog appears and progress is reported only in the notification.
     */
    private void showRetryDialog(boolean isMandatory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        builder.setTitle("下载异常");
        if (isMandatory) {
            builder.setMessage("下载发生异常，必须重试");
        } else {
            builder.setMessage("下载发生异常，您可以选择重试或忽略");
        }
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(getDownloadPath());
                if (file.exists()) {
                    file.delete();
                }
                new Thread(new DownloadRunnable()).start();
            }
        });
        //强制升级不显示忽略
        if (!isMandatory) {
            builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.show();
    }

    /**
     * Runs on its own thread; every dialog or install step is posted to handler rather than run
     * here.
     */
    private class DownloadRunnable implements Runnable {
        @Override
        public void run() {
            // getContentLength returns -1 when the server sends no length or the length does not
            // fit in an int.
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                int fileLength = connection.getContentLength();
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(getDownloadPath())) {
                    byte[] data = new byte[1024];
                    int total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        // The long multiply keeps large files from overflowing: 30,000,000 bytes
                        // of 60,000,000 gives 3,000,000,000 / 60,000,000 = 50, which would wrap as
                        // an int; with no length the value stays 0 until the final 100.
                        int percentage = fileLength > 0 ? (int) (total * 100L / fileLength) : 0;
                        updateDownloadDialog(percentage);
                        updateNotification(percentage);
                    }
                    if (fileLength <= 0) {//长度未知时下载完才到100%
                        updateDownloadDialog(100);
                        updateNotification(100);
                    }
                }
                // The hash is computed here on the worker thread, after the streams are closed, so
                // it covers everything written.
                connection.disconnect();
                File downloadedFile = new File(getDownloadPath());
                final boolean md5Matched = isSameMd5(downloadedFile);
                if (!md5Matched) {
                    Log.e(LOG_TAG, "下载文件MD5校验失败");
                    // Deleting the bad file means the next handleAppUpdate downloads again instead
                    // of trying to reuse it.
                    downloadedFile.delete();
                }
                //下载完成 更新ui状态
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!md5Matched) {
                            if (notificationManager != null) {
                                notificationManager.cancel(notificationId);
                            }
                            if (downloadDialog != null && downloadDialog.isShowing()) {
                                downloadDialog.dismiss();
                            }
                            showRetryDialog("安装失败", "安装文件被损坏，是否重新下载？");
                            return;
                        }
                        if (hasInstallPermission()) {
                            installApk();
                        } else {
                            showPermissionDialog();
                        }
                        // The progress dialog is closed only after the installer or permission
                        // dialog has been started.
                        downloadDialog.dismiss();
                    }
                });
            } catch (IOException e) {
                // Any connect, read or write failure ends here; a partial file stays on disk, and
                // the next hash check rejects it.
                Log.e("Downloader", "发生异常: " + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRetryDialog("错误", "下载发生异常，请重试。");
                    }
                });
                e.printStackTrace();
            }
        }
    }

    /*
     * 更新弹框界面进度
     * */
    private void updateDownloadDialog(int percentage) {
        // Called from the worker thread for every chunk; it changes nothing once the dialog has
        // been hidden, for example by the background-download button.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    ProgressBar progressBar = downloadDialog.findViewById(R.id.progress_bar);
                    TextView textView = downloadDialog.findViewById(R.id.progress_text);
                    progressBar.setProgress(percentage);
                    textView.setText(percentage + "%");
                }
            }
        });
    }

    /*
     * 更新进度通知
     * */
    private void updateNotification(int progress) {
        // Runs on the download thread; the builder is created once with ongoing set so the user
        // cannot swipe the entry away.
        if (builder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(getWeakContext(), notificationChannelId)
                        .setContentTitle("正在下载")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true) // 保持通知不受滑动清除操作影响
                        .setAutoCancel(false); // 禁止滑动清除
            } else {
                builder = new Notification.Builder(getWeakContext()).setContentTitle("正在下载")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)//保持通知不受滑动清除操作影响
                        .setAutoCancel(false)//禁止滑动清除
                        .setPriority(Notification.PRIORITY_DEFAULT);//设置优先级
            }
        }
        // Only multiples of five redraw, e.g. 35 and 40 but not 37; several chunks can share one
        // percentage, so the same step may be posted more than once.
        if (progress % 5 == 0) {//减少更新频率
            builder.setContentText(progress + "%")
                    .setProgress(100, progress, false);
            // At 100 the title changes and the tap intent is attached; the entry stays ongoing
            // until cancelled.
            if (progress == 100) {//下载完成
                builder.setContentTitle("下载完成，点击安装")
                        .setContentIntent(getInstallIntent());
            }
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /*
     * 获取安装测试intent
     * */
    private PendingIntent getInstallIntent() {
        // Tapping sends a broadcast to ClickReceiver; FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with request code 0, and FLAG_IMMUTABLE is required for PendingIntents on
        // API 31 and later.
        Intent intent = new Intent(getWeakContext(), ClickReceiver.class);
        intent.setAction("your_action_name");
        return PendingIntent.getBroadcast(getWeakContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static class ClickReceiver extends BroadcastReceiver {
        /**
         * Depends on the static instance: if the process was restarted, getInstance returns null
         * and the tap does nothing; otherwise the entry activity is brought to the front and
         * installation uses the downloader's own context.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(LOG_TAG, "onReceive");
            HttpDownloader downloader = HttpDownloader.getInstance();
            if (downloader != null && downloader.getWeakContext() != null) {
                Intent entryIntent = new Intent(context, PandoraEntryActivity.class);
                entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                entryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(entryIntent);
                if (downloader.hasInstallPermission()) {
                    downloader.installApk();
                } else {
                    downloader.showPermissionDialog();
                }
            }
        }
    }

    /*
     * 判断是否有安装测试权限
     * */
    protected boolean hasInstallPermission() {
        // Before API 26 this always returns true and no per-app install permission is queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getWeakContext().getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /*
     * 安装APK
     * */
    protected void installApk() {
        // A missing file clears the notification and offers a fresh download instead of starting
        // the installer.
        File file = new File(getDownloadPath());
        if (!file.exists()) {
            Log.e(LOG_TAG, "文件不存在");
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            showRetryDialog("安装失败", "安装文件被损坏，是否重新下载？");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(getWeakContext()
                    , getWeakContext().getPackageName() + ".fileprovider"
                    , file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        getWeakContext().startActivity(intent);
    }

    /*
     * 计算文件MD5
     * */
    private String calculateFileMd5(File file) throws IOException, NoSuchAlgorithmException {
        // Reads in 1 KB chunks until read returns -1; each byte is masked to 0–255 so %02x gives
        // two digits, e.g. byte -1 becomes 255 and "ff", making a 32-character lower-case string.
        MessageDigest md = MessageDigest.getInstance("MD5");

        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] byteArray = new byte[1024];
            int bytesCount;
            while ((bytesCount = fis.read(byteArray)) > 0) {
                md.update(byteArray, 0, bytesCount);
            }
        }

        byte[] bytes = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /*
     * 权限弹框展示
     * */
    private void showPermissionDialog() {
        // Built once and cached, so repeated calls from onActivityResult reuse the same dialog,
        // and the isShowing check keeps it from being shown twice.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
            builder.setTitle("下载已完成");
            builder.setMessage("安装权限未授予，无法安装。是否前往设置授予权限？");
            builder.setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The cast requires the stored context to be an Activity, and its
                        // onActivityResult must forward here so the permission check and install
                        // can run again.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        // 跳转到允许安装未知来源应用的设置界面
                        ((Activity) getWeakContext()).startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                    } else {
                        // 处理低于 Android 8.0 的逻辑
                        // 直接打开应用的设置页面
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getWeakContext().getPackageName(), null));
                        ((Activity) getWeakContext()).startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                    }
                }
            });
            //强制升级不显示取消
            if (!isMandatoryUpdate) {
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //啥也不干
                    }
                });
            }
            // The dialog cannot be dismissed by back or an outside touch, so in a mandatory update
            // the settings button is the only way out.
            builder.setCancelable(false);
            permissionDialog = builder.create();
        }
        if (permissionDialog.isShowing()) {
            return;
        }
        permissionDialog.show();
    }

    /**
     * Retry deletes the file and restarts only the worker thread, so no new progress dialog is
     * shown.
     */
    private void showRetryDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        builder.setTitle("安装失败");
        builder.setMessage("安装文件被损坏,是否重新下载?");
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new File(getDownloadPath()).delete();
                new Thread(new DownloadRunnable()).start();
            }
        });
        if (!isMandatoryUpdate) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        // 覆盖上面设置的取消按钮
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * return true->不需要展示
     */
    private boolean shouldReturn() {
        // return true 不处理
        return (isActivityPaused() && downloadDialog == null)
                || (!downloadDialog.isShowing() && permissionDialog == null)
                || !permissionDialog.isShowing();
    }
}
