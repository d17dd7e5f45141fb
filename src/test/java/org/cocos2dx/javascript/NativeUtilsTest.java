/*
 * Robolectric tests that drive NativeUtils through a real AppActivity and read its effects back
 * from shadows: started intents, requested permissions, toasts, written files and the scripts that
 * the bridge stub logs. Picker and permission answers are fed in with receiveResult, so they reach
 * NativeUtils through AppActivity's overrides, as on a device. Callbacks posted to the UI thread
 * only show up after the main looper is idled. Callbacks posted from background threads are polled
 * for until a timeout.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

import androidx.core.content.FileProvider;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap.compress produce real PNG bytes, and lets the picked image be
 * decoded and re-encoded as a real JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeUtilsTest {

    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // setup() runs onCreate, where the Cocos2dxActivity stub hands this activity to
        // Cocos2dxHelper, so each test's writable path and UI thread belong to its own fresh
        // activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Builds a 4x4 ARGB bitmap and encodes it as PNG; the quality of 100 has no effect for PNG.
     * The bytes serve as a decodable image source.
     */
    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Idles the main looper before reading the log, because runOnGLThread in the helper stub posts
     * to the UI thread and a script is logged only once that runnable has run.
     */
    private static List<String> scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /** Waits up to five seconds for a script that a background thread posts. */
    private static boolean awaitScript(String expected) throws InterruptedException {
        // 500 tries with a 10 ms sleep gives the five seconds. Each scripts() call idles the
        // looper again, so runnables that a background thread posts late still get run.
        for (int i = 0; i < 500 && !scripts().contains(expected); i++) {
            Thread.sleep(10);
        }
        // Checked once more because the loop also ends on timeout.
        return scripts().contains(expected);
    }

    @Test
    public void identity() throws Exception {
        // A fixed ANDROID_ID makes the tail of the information string known in advance.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String information = NativeUtils.getInformation();
        assertTrue(information.endsWith("|0123456789abcdef"));
        // The expected ID is the MD5 of the information string with every '|' removed.
        // BigInteger(1, ...) reads the digest as positive, and %032X pads to 32 uppercase hex
        // digits, so a digest that starts with byte 0x0A gives "0A..." rather than "A...".
        byte[] digest = MessageDigest.getInstance("MD5").digest(information.replace("|", "").getBytes());
        assertEquals(String.format("%032X", new BigInteger(1, digest)), NativeUtils.getDeviceId());
        assertTrue(NativeUtils.getDeviceInfo().startsWith(Build.MANUFACTURER + "|" + Build.MODEL + "|"));
    }

    @Test
    public void packageAndVersion() {
        assertEquals("org.cocos2dx.javascript", NativeUtils.getPackageName());
        assertEquals("1.0", NativeUtils.getVersionString());
    }

    @Test
    public void shareSendsFileThroughProviderElseUrlAsText() throws Exception {
        // The file sits under the files dir because that is the only root the FileProvider stub
        // shares.
        File file = new File(activity.getFilesDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        assertTrue(NativeUtils.share("title", file.getPath(), "https://example.test/game"));
        // The started activity is a chooser, and the send intent is read out of its EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI uses the fileProvider authority, then the "files" segment, then the path
        // relative to the files dir. The next line reads it back through the provider to show that
        // it resolves to the same bytes.
        assertEquals("content://org.cocos2dx.javascript.fileProvider/files/shot.png", stream.toString());
        assertArrayEquals(new byte[]{1, 2, 3}, activity.getContentResolver().openInputStream(stream).readAllBytes());

        // An empty file path switches to sharing the URL as plain text.
        NativeUtils.share("title", "", "https://example.test/game");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.test/game", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void proxyRelaysToDomainPortAndFailsWithoutKey() throws Exception {
        // An echo server on an ephemeral loopback port with a backlog of 1. It serves a single
        // connection: it reads one line and answers "echo " plus that line.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    new PrintWriter(socket.getOutputStream(), true).println("echo " + line);
                } catch (Exception ignored) {
                }
            });
            server.start();
            String port = NativeUtils.getProxyTcpByDomain("key", "token", "group", "localhost", Integer.toString(echo.getLocalPort()));
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                // The read timeout makes a broken relay fail the test after 5 s instead of hanging
                // it.
                socket.setSoTimeout(5000);
                new PrintWriter(socket.getOutputStream(), true).println("hello");
                assertEquals("echo hello", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }
        }
        // An empty access key is expected to give an empty string, even though the same test
        // already made a successful proxy call.
        assertEquals("", NativeUtils.getProxyTcpByDomain("", "token", "group", "localhost", "80"));
    }

    /** Answers the permission dialog as Android does, through the activity's result dispatch. */
    private void answerPermissionDialog(int result) {
        // The permission request shows up as an activity started for result. The reply carries the
        // requested names and a single result, so this helper fits only requests for one
        // permission.
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        String[] names = shadow.getLastRequestedPermission().requestedPermissions;
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void pickImageAsksPermissionThenReencodesPickedImage() throws Exception {
        // "audio" is neither image nor video, so it must start neither a permission request nor a
        // picker.
        NativeUtils.pickImageFromAlbum("audio");
        assertNull(shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivityForResult());

        NativeUtils.pickImageFromAlbum("image");
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadow.getLastRequestedPermission().requestedPermissions);
        // A denial must end with the toast and no picker.
        answerPermissionDialog(PackageManager.PERMISSION_DENIED);
        assertEquals("请授权访问媒体库", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());

        NativeUtils.pickImageFromAlbum("image");
        // The grant goes into the shadow application before the answer, so a later check of the
        // permission also sees it granted; the dialog answer alone does not change that state.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // Image picks use request code 101 and video picks 102, which is how a result is matched
        // to its media kind.
        assertEquals(101, picker.requestCode);

        Uri picked = Uri.parse("content://media/picked/1");
        // Registers PNG bytes at the picked URI so that the content resolver can open it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The picked image lands as image_in_album.jpg in the writable path. The bytes FF D8
        // checked next are the JPEG start marker, which shows the PNG was re-encoded rather than
        // copied.
        String outPath = Cocos2dxHelper.getWritablePath() + "/image_in_album.jpg";
        byte[] jpeg = Files.readAllBytes(new File(outPath).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(scripts().contains("window.NativeCallback.onPickImageFromAlbum('" + outPath + "')"));
    }

    /** Serves files from the files dir, as a picker's provider would, under a display name holding a quote. */
    public static class VideoProvider extends FileProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns one row with only DISPLAY_NAME, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"it's.mp4"});
            return cursor;
        }
    }

    @Test
    public void pickVideoCopiesPickedFileAndEscapesPath() throws Exception {
        Robolectric.setupContentProvider(VideoProvider.class, "test.videos");
        Files.write(new File(activity.getFilesDir(), "clip").toPath(), "frames".getBytes());
        // With the permission already granted, the first activity started for result is the picker
        // itself; request code 102 confirms this.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        NativeUtils.pickImageFromAlbum("video");
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(102, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.videos/files/clip")));

        // The copy is named after the display name and placed in the writable path.
        File copy = new File(Cocos2dxHelper.getWritablePath(), "it's.mp4");
        // The apostrophe must reach the script as \' so that the single-quoted JS literal stays
        // whole; for example ".../it's.mp4" becomes ".../it\'s.mp4".
        String expected = "window.NativeCallback.onPickImageFromAlbum('" + copy.getAbsolutePath().replace("'", "\\'") + "')";
        // This callback arrives late, so it is polled for rather than read once.
        assertTrue(awaitScript(expected));
        assertEquals("frames", new String(Files.readAllBytes(copy.toPath())));

        NativeUtils.pickImageFromAlbum("video");
        // A result whose intent has no data URI must still call back, with an empty path.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(awaitScript("window.NativeCallback.onPickImageFromAlbum('')"));
    }

    @Test
    public void requestPermissionsAsksOnlyForMissingOnes() {
        // Images are already granted, so the comma-separated request for images and video must ask
        // only for video.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        NativeUtils.requestPermissions(Manifest.permission.READ_MEDIA_IMAGES + "," + Manifest.permission.READ_MEDIA_VIDEO);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void saveImageToAlbumInsertsAndScansElseReportsFalse() throws Exception {
        File image = new File(activity.getFilesDir(), "save.png");
        Files.write(image.toPath(), png());
        // A readable image must give the true callback and a media-scanner broadcast.
        NativeUtils.saveImageToAlbum(image.getPath(), "save");
        assertTrue(scripts().contains("window.NativeCallback.onSaveImageToAlbum(true)"));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())));

        // A file that does not exist must give the false callback.
        NativeUtils.saveImageToAlbum(new File(activity.getFilesDir(), "missing.png").getPath(), "missing");
        assertTrue(scripts().contains("window.NativeCallback.onSaveImageToAlbum(false)"));
    }
}
