/*
 * Exposes JavaScript-callable download methods to a WebView page. download first obtains storage
 * permission on Android M and later, then hands off to downloadFile. downloadFile creates the
 * target folders and starts a FileDownloader task. Its progress and result go back to the page
 * through script calls, or to a progress dialog for non-APK files. Each task id is recorded under
 * the page's operID, which is how closeDownload later pauses that task.
 */
package com.dorvotra.powerapp;

import android.app.ProgressDialog;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerDownloader extends BaseService {

    public PowerDownloader() {

    }

    // operID -> the FileDownloader id of the download started under it
    private final Map<Integer, Integer> downloadIds = new HashMap<>();

    /**
     * When the permission is denied the noPermission branch does nothing, so the page gets neither
     * a progress nor a result callback.
     */
    @JavascriptInterface
    public void download(final int sid, final int operID, final String url, final String savePath, final String sTip, final boolean bShowProgress) {

        Log.e("PowerDownloader", savePath);
        FileDownloader.setup(getActivity(sid));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            XXPermissions.with(getActivity(sid))
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            downloadFile(sid, operID, url, savePath, sTip, bShowProgress);
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {

                        }
                    });
        } else {
            downloadFile(sid, operID, url, savePath, sTip, bShowProgress);
        }

    }

    private void downloadFile(int sid, final int operID, String url, String savePath, String sTip, boolean bShowProgress) {

        // Matches ".apk" anywhere in the path, not only at the end. APK downloads report progress
        // to the page script, while other files use the dialog.
        final boolean isApk = savePath.contains(".apk");

        int index = savePath.indexOf(File.separator);

        // create each parent directory of the save path
        while (index >= 0) {
            // Stepping past the separator both keeps it in the prefix and moves the next search
            // forward; e.g. "/sdcard/a/f" yields "/", "/sdcard/", "/sdcard/a/" in turn, and mkdir
            // creates one level at a time in that order.
            index++;
            String dir = savePath.substring(0, index);
            File file = new File(dir);
            if (!file.isDirectory()) {
                file.mkdir();
            }
            index = savePath.indexOf(File.separator, index);
        }


        // The cast needs the activity for sid to be a WindowActivity, otherwise it throws
        // ClassCastException.
        final WindowActivity activity = (WindowActivity) getActivity(sid);
        final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);

        if (isApk)
            activity.execScript(webView, "javascript:onUpdateProgress(0,false);");

        // Built for every download but shown only for non-APK files, which is why completed and
        // error check isShowing before dismissing.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(sid));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setTitle(sTip);
        if (!isApk)
            progressDialog.show();

        // Force re-download makes the file be fetched again even if it already exists at savePath.
        int downloadId = FileDownloader.getImpl().create(url).setPath(savePath).setForceReDownload(true).setListener(new FileDownloadLargeFileListener() {
            @Override
            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                int percent = MathUtils.getPercent(soFarBytes, totalBytes);

                if (isApk)
                    activity.execScript(webView, "javascript:onUpdateProgress(" + percent + ",false);");
                else
                    progressDialog.setProgress(percent);
            }

            @Override
            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            }

            @Override
            protected void completed(BaseDownloadTask task) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Both outcomes mark progress as finished; the result code passed to onDownloadRet
                // is '1' for completed and '2' for error.
                activity.execScript(webView, "javascript:onUpdateProgress(100,true);");
                activity.execScript(webView, "javascript:PowerNet.onDownloadRet(" + operID + ",'1');");
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                activity.execScript(webView, "javascript:onUpdateProgress(100,true);");
                activity.execScript(webView, "javascript:PowerNet.onDownloadRet(" + operID + ",'2');");
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        }).start();
        downloadIds.put(operID, downloadId);

    }


    @JavascriptInterface
    public void closeDownload(int sid, int operID) {
        // Removing the entry makes a second close for the same operID do nothing.
        Integer downloadId = downloadIds.remove(operID);
        if (downloadId != null) {
            FileDownloader.getImpl().pause(downloadId);
        }

    }


}
