/*
 * Exposes file operations to WebView pages through JavaScript-callable methods, each taking a page
 * key first. Reads, writes, appends, deletes and image saves first pass the path through
 * isInBasePath, which compares canonical paths against the directory from
 * PowerWidgetOne.getBasePath. On refusal or any exception these methods return "" or nothing, with
 * no error reported to the page. Writers call createPath first so parent directories exist.
 * saveImgToLocal downloads through Glide's cache and passes the cached file to copyFile once it is
 * ready.
 */
package com.dorvotra.powerapp.service;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.AndroidFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PowerFileMgr extends BaseService {

    //逐级创建路径中的目录
    public static void createPath(String fileName){

        // Creates each prefix that ends in a separator. For example, "/a/b/c.txt" yields "/", then
        // "/a/", then "/a/b/". The last component is never made a directory, and mkdir failures
        // are ignored.
        int index = fileName.indexOf(File.separator);

        while (index >= 0){
            index += 1;
            String partPath = fileName.substring(0,index);
            File f = new File(partPath);
            if(!f.isDirectory()){
                f.mkdir();
            }
            index = fileName.indexOf(File.separator,index);
        }
    }

    //页面只能读写 getBasePath 给出的 dorvotra 目录中的文件
    private static boolean isInBasePath(String fileName) {
        try {
            // Canonical paths resolve ".." and symlinks, so "base/../x" falls outside and is
            // rejected. Appending the separator stops a sibling directory whose name only starts
            // with the base name from matching. Calling getBasePath also creates the base
            // directory as a side effect.
            String base = new File(PowerWidgetOne.getBasePath(0, "")).getCanonicalPath() + File.separator;
            return new File(fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a path cannot be canonicalized, access is refused.
            return false;
        }
    }

    @JavascriptInterface
    public static boolean isFileExistByPath(int key,String sPath)
    {
        File f = new File(sPath);
        return f.exists();

    }

    @JavascriptInterface
    public void shellOpen(int key,String sPath)
    {
        // AndroidFileUtils.openFile builds the intent, which is started from the application
        // context rather than the activity.
        Intent intent = AndroidFileUtils.openFile(sPath);
        getActivity(key).getApplicationContext().startActivity(intent);
    }
    //读取base64格式文件
    @JavascriptInterface
    public String readBase64File(int key, final String fileName){
        // A refused path returns "", which the page cannot tell apart from an empty file or a
        // failed read.
        if (!isInBasePath(fileName)) {
            return "";
        }
        try{
            return encodeBase64File(fileName);
        }catch(Exception e){
            return "";
        }
    }

    //读取普通文件
    @JavascriptInterface
    public String readFile(int key, final String fileName){
        if (!isInBasePath(fileName)) {
            return "";
        }
        try{
            File file = new File(fileName);
            FileInputStream inputFile = new FileInputStream(file);
            // The buffer is sized from the file length cast to int, and the bytes are decoded as
            // UTF-8.
            byte[] buffer = new byte[(int)file.length()];
            inputFile.read(buffer);
            inputFile.close();
            return new String(buffer,"UTF-8");
        }catch(Exception e){
            return "";
        }
    }

    //删除文件
    @JavascriptInterface
    public void removeFile(int key, final String fileName){
        if (!isInBasePath(fileName)) {
            return;
        }
        try{
            File dfile = new File(fileName);
            // The result of delete is ignored, so the page never learns whether the file was
            // removed.
            dfile.delete();
        }catch(Exception e){
        }
    }

    /**
     * Performs no base-path check itself, so callers must check. With Base64.DEFAULT the encoder
     * inserts line breaks into long output.
     */
    public static String encodeBase64File(String path) throws Exception {
        File  file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int)file.length()];
        inputFile.read(buffer);
        inputFile.close();
        //其进行Base64编码处理
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
    //写入base64格式文件
    @JavascriptInterface
    public void writeBase64File(int key, final String fileName, final String content){
        // The path is logged before the check, so refused paths are logged too.
        Log.e("writeBase64File", fileName);
        if (!isInBasePath(fileName)) {
            return;
        }
        PowerFileMgr.createPath(fileName);
        try{
            // Decoding happens before the delete. Invalid base64 throws here, so the existing file
            // is left untouched.
            byte[] decode = Base64.decode(content, Base64.DEFAULT);
            File file = new File(fileName);
            // Delete-then-create replaces the file outright instead of writing over old contents.
            file.delete();
            file.createNewFile();
            try (FileOutputStream output = new FileOutputStream(fileName)) {
                output.write(decode);
                output.flush();
            }
        }catch(Exception e){

        }
    }

    //写入普通文件
    @JavascriptInterface
    public void writeFile(int key, final String fileName, final String content){
        if (!isInBasePath(fileName)) {
            return;
        }
        PowerFileMgr.createPath(fileName);
        try{
            // Encoding runs before the delete, so a failure at this point also leaves the old file
            // in place.
            byte[] bytes = content.getBytes("utf-8");
            File file = new File(fileName);
            file.delete();
            file.createNewFile();
            try (FileOutputStream output = new FileOutputStream(fileName)) {
                output.write(bytes);
                output.flush();
            }
        }catch(Exception e){

        }
    }

    @JavascriptInterface
    public void appendFile(int key, final String fileName, final String content){
        if (!isInBasePath(fileName)) {
            return;
        }
        PowerFileMgr.createPath(fileName);
        try{
            byte[] bytes = content.getBytes("utf-8");
            // Mode "rw" creates the file if it is absent. Seeking to the current length makes the
            // write append.
            RandomAccessFile randFile = new RandomAccessFile(fileName, "rw");
            randFile.seek(randFile.length());
            randFile.write(bytes);
            randFile.close();
        }catch(Exception e){

        }
    }

    @JavascriptInterface
    public void saveImgToLocal(final int key, final String sImgUrl, final String sFileName) {
        //图片路径 url
        Log.e("saveImgToLocal", sFileName);
        // The check runs before the download, so a refused destination starts no network request.
        if (!isInBasePath(sFileName)) {
            return;
        }
        // downloadOnly delivers Glide's cached File, not a decoded image. preload starts the
        // request without any view target. Load failures are not reported to the page.
        Glide.with(getActivity(key))
                .downloadOnly()
                .load(sImgUrl)
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        //这里返回的就是 缓存后的 图片文件 只是一个文件
                        //接下来 就可以 保存本地等操作了
                        copyFile(resource, sFileName);
                        // Returning false lets Glide finish its normal handling. copyFile has
                        // already run synchronously inside this callback.
                        return false;
                    }
                })
                .preload();
    }

    /**
     * Returns true only after the whole source has been copied in 1024-byte chunks. It returns
     * false if the source is missing, is not a file, cannot be read, or if any step throws.
     */
    public boolean copyFile(File pIn, String pNew)  {
        boolean flag = false;
        try {
            if(!pIn.exists()){
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            }else if(!pIn.isFile()){
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            }else if(!pIn.canRead()){
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            createPath(pNew);
            File fBK = new File(pNew);
            if(!fBK.exists()){
                fBK.createNewFile();
            }
            // try-with-resources closes both streams even when a read or write fails.
            try (FileInputStream fosfrom = new FileInputStream(pIn.getAbsolutePath());
                 FileOutputStream fosto = new FileOutputStream(pNew)) {
                byte bt[] = new byte[1024];
                int volume = 0;
                while ((volume = fosfrom.read(bt)) != -1) {
                    fosto.write(bt, 0, volume);
                }
                fosto.flush();
            }
            flag = true;
        } catch (Exception ex) {
            flag = false;
            ex.printStackTrace();
        }
        return flag;
    }
}
