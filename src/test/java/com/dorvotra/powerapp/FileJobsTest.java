/*
 * Exercises the file, download, unzip and install jobs that the page reaches through the WebView's
 * pexDownloader, pexFileMgr and pexWidgetOne services. Each test gets a fresh local server over a
 * temporary folder, storage permissions and a root window. External storage is pointed at one
 * temporary directory kept for the whole run, and the test files go under dorvotra/test inside it.
 * Download results are read from the scripts the window logs. Viewer and installer launches are
 * read from the intents Robolectric records.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerFileMgr;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.stub.LocalServer;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    // one for the whole run, as FileProvider keeps the roots it found first
    private static Path external;
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private LocalServer server;
    private WindowActivity window;
    private Application app;
    /**
     * The folder the tests work in, under the shared external directory; the services create it
     * and its subfolders on demand.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(served.getRoot());
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so no test here passes through a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        window = Screen.openWindow("root", "index.html");
        // Created only on the first test; later tests reuse it, as the field's rule requires.
        if (external == null) {
            external = Files.createTempDirectory("external");
        }
        // Robolectric resets the shadow environment between tests, so every test points it at the
        // kept folder again.
        ShadowEnvironment.setExternalStorageDirectory(external);
        dir = new File(Environment.getExternalStorageDirectory(), "dorvotra/test");
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one is stopped here.
        server.stop();
    }

    /**
     * Downloads as the page would; Android's part is to start the download service when asked.
     */
    private void download(int operID, String name, String savePath) {
        PowerDownloader downloader = Screen.service(window, "pexDownloader");
        // Files placed in the served folder are fetched at the server URL plus /files/ plus their
        // name.
        downloader.download(1, operID, server.getUrl() + "/files/" + name, savePath, "下载中", true);
        // A download is over once the page is given onDownloadRet for this operID, whatever its
        // status.
        BooleanSupplier done = () -> Screen.scripts().stream().anyMatch(s -> s.contains("onDownloadRet(" + operID + ","));
        // Waits for either a request to start the download service or a result that comes without
        // one, such as for a missing file.
        Screen.waitFor(() -> shadowOf(app).peekNextStartedService() != null || done.getAsBoolean());
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records a started service, so the test builds FileDownloadService
        // itself and delivers one start command to let the download run.
        if (service != null) {
            Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service).create().startCommand(0, 1);
        }
        Screen.waitFor(done);
    }

    @Test
    public void downloadEndsWithTheFileInPlace() throws Exception {
        byte[] content = new byte[100000];
        Files.write(served.newFile("a.txt").toPath(), content);
        File saved = new File(dir, "a.txt");
        // In onDownloadRet, status '1' marks success, and the saved file must then match the
        // served 100000 bytes exactly.
        download(7, "a.txt", saved.getPath());
        assertTrue(Screen.scripts().contains("javascript:PowerNet.onDownloadRet(7,'1');"));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void apkDownloadReportsProgressToThePage() throws Exception {
        Files.write(served.newFile("b.apk").toPath(), new byte[5000]);
        download(8, "b.apk", new File(dir, "b.apk").getPath());
        // An .apk download first tells the page onUpdateProgress(0,false) and shows no dialog.
        assertEquals("javascript:onUpdateProgress(0,false);", Screen.scripts().get(0));
        assertTrue(Screen.scripts().contains("javascript:PowerNet.onDownloadRet(8,'1');"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadOfAMissingFileReports2() {
        // A file that the server does not have ends with status '2'.
        download(9, "missing.txt", new File(dir, "missing.txt").getPath());
        assertTrue(Screen.scripts().contains("javascript:PowerNet.onDownloadRet(9,'2');"));
    }

    @Test
    public void percentOfAnUnknownTotalIsZero() {
        // 1 of 3 gives 33, the fraction truncated; a total of 0 gives 0 rather than a division by
        // zero.
        assertEquals(33, MathUtils.getPercent(1, 3));
        assertEquals(0, MathUtils.getPercent(10, 0));
    }

    @Test
    public void fileMgrWritesAppendsReadsCopiesAndRemoves() throws Exception {
        PowerFileMgr files = Screen.service(window, "pexFileMgr");
        // The sub folder does not exist yet; writing creates it, as the later read shows.
        String path = new File(dir, "sub/note.txt").getPath();
        files.writeFile(1, path, "你好");
        files.appendFile(1, path, " world");
        assertEquals("你好 world", files.readFile(1, path));
        String base64Path = new File(dir, "bin/data.bin").getPath();
        // 'AAEC' decodes to the bytes 0, 1, 2, as the next assertion checks.
        files.writeBase64File(1, base64Path, "AAEC");
        assertArrayEquals(new byte[]{0, 1, 2}, Files.readAllBytes(new File(base64Path).toPath()));
        // trim drops any line end that the encoder appends.
        assertEquals("AAEC", files.readBase64File(1, base64Path).trim());
        String copy = new File(dir, "copy/note.txt").getPath();
        assertTrue(files.copyFile(new File(path), copy));
        assertEquals("你好 world", files.readFile(1, copy));
        // After removal, the file no longer exists and readFile answers an empty string rather
        // than failing.
        files.removeFile(1, path);
        assertFalse(PowerFileMgr.isFileExistByPath(1, path));
        assertEquals("", files.readFile(1, path));
    }

    @Test
    public void fileMgrKeepsToTheAppFolder() throws Exception {
        PowerFileMgr files = Screen.service(window, "pexFileMgr");
        // The app's private files directory lies outside the external folder the file manager
        // works in.
        File kept = new File(app.getFilesDir(), "kept.txt");
        Files.write(kept.toPath(), "私有".getBytes(StandardCharsets.UTF_8));
        assertEquals("", files.readFile(1, kept.getPath()));
        assertEquals("", files.readBase64File(1, kept.getPath()));
        files.writeFile(1, kept.getPath(), "x");
        files.writeBase64File(1, kept.getPath(), "AAEC");
        files.appendFile(1, kept.getPath(), "x");
        files.removeFile(1, kept.getPath());
        // Every read answered empty, and the write, Base64 write, append and remove all left the
        // file unchanged.
        assertEquals("私有", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void shellOpenStartsAViewerForTheFileType() throws Exception {
        File pdf = new File(dir, "doc.pdf");
        // createPath makes the parent folders before the raw write.
        PowerFileMgr.createPath(pdf.getPath());
        Files.write(pdf.toPath(), new byte[]{1});
        ((PowerFileMgr) Screen.service(window, "pexFileMgr")).shellOpen(1, pdf.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The content scheme shows the file is shared through the FileProvider rather than as a
        // file URI. The NEW_TASK flag is set because the service starts the viewer.
        assertEquals("content", intent.getData().getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void saveImgToLocalCopiesTheImage() throws Exception {
        Files.copy(new File("src/main/res/drawable/splash_placeholder.png").toPath(), served.getRoot().toPath().resolve("p.png"));
        File saved = new File(dir, "img/saved.png");
        // Of the two targets, only the one under external storage may be written; the one in
        // private files must stay absent.
        File outside = new File(app.getFilesDir(), "img/saved.png");
        PowerFileMgr files = Screen.service(window, "pexFileMgr");
        files.saveImgToLocal(1, server.getUrl() + "/files/p.png", outside.getPath());
        files.saveImgToLocal(1, server.getUrl() + "/files/p.png", saved.getPath());
        // The save completes after the call returns. The test waits first for the file to appear
        // and then for it to reach the served file's full length.
        Screen.waitFor(saved::exists);
        Screen.waitFor(() -> saved.length() == new File(served.getRoot(), "p.png").length());
        assertFalse(outside.exists());
    }

    @Test
    public void unzipUnpacksBesideTheZipAndAnswers0OnABrokenOne() throws Exception {
        PowerWidgetOne widget = Screen.service(window, "pexWidgetOne");
        File zip = new File(served.getRoot(), "pages.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes first, then a file inside it. Unzipping writes beside the
            // zip, so html/a.html lands in the served folder.
            out.putNextEntry(new ZipEntry("html/"));
            out.putNextEntry(new ZipEntry("html/a.html"));
            out.write("<p>a</p>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(1, widget.unzip(1, zip.getPath()));
        assertEquals("<p>a</p>", new String(Files.readAllBytes(new File(served.getRoot(), "html/a.html").toPath()), StandardCharsets.UTF_8));
        File broken = served.newFile("broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A file that is not a zip answers 0 instead of 1, without throwing.
        assertEquals(0, widget.unzip(1, broken.getPath()));
    }

    @Test
    public void installAppStartsTheInstallerThroughTheProvider() throws Exception {
        File apk = new File(dir, "app.apk");
        PowerFileMgr.createPath(apk.getPath());
        Files.write(apk.toPath(), new byte[]{1});
        ((PowerWidgetOne) Screen.service(window, "pexWidgetOne")).installApp(1, apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The provider's external root stands for external storage, and the file's path below that
        // root is kept after it.
        assertEquals("content://com.dorvotra.yygljar.fileprovider/external/dorvotra/test/app.apk", intent.getData().toString());
    }
}
