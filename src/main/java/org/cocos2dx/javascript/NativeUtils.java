/*
 * Connects a Cocos2d-x JavaScript game to Android through static methods: device identifiers and
 * build details, package and version names, a YunCeng proxy lookup, media picking, saving an image
 * to the gallery and sharing. Picking runs in steps: pickImageFromAlbum either launches the picker
 * or stores the type in pendingType and asks for permission, and onRequestPermissionsResult
 * resumes from pendingType once the grant arrives. onActivityResult then copies or resolves the
 * chosen file and reports its path to window.NativeCallback on the GL thread. Nothing here calls
 * those two result methods; they receive the outcomes of the requests started here.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.aliyun.security.yunceng.android.sdk.YunCeng;

import app.filepath.uri.UriPathHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * All state is static; the object from getInstance is needed only to call onActivityResult, the
 * sole instance method.
 */
public class NativeUtils {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NativeUtils mInstance = null;
    /**
     * Passed by requestStoragePermission and matched in onRequestPermissionsResult;
     * requestPermissions uses REQUEST_EXTERNAL_STORAGE (1) instead, so its results never start a
     * pick.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 1001;
    /**
     * Media type ("image" or "video") waiting on a permission grant; set only when
     * pickImageFromAlbum has to ask, and cleared after every storage-permission result.
     */
    private static String pendingType = null;

    /**
     * These codes pick the branch in onActivityResult: image results are decoded and copied, video
     * results are resolved to a path.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 101;
    private static final int REQUEST_CODE_PICK_VIDEO = 102;
    private static int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Builds "35" followed by thirteen digits, each the last decimal digit of a Build field's
     * length, appends ANDROID_ID, hashes that with MD5 and returns 32 uppercase hex characters.
     * For example, a BOARD of length 7 adds the digit 7, and a MODEL of length 12 adds 2.
     */
    public static String getDeviceId() {
        String androidDId = "35" + Build.BOARD.length()%10 + Build.BRAND.length()%10 + Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 + Build.HOST.length()%10 + Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + Build.TAGS.length()%10 + Build.TYPE.length()%10 + Build.USER.length()%10;
        String androidAId = Settings.Secure.getString(Cocos2dxHelper.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceMD5Id = androidDId+androidAId;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(deviceMD5Id.getBytes(),0,deviceMD5Id.length());
        byte p_md5Data[] = m.digest();
        String m_szUniqueID = new String();
        // Each of the 16 digest bytes becomes two hex characters, so the result is always 32
        // characters long.
        for (int i=0;i<p_md5Data.length;i++) {
            // Masking with 0xFF turns the signed byte into the range 0 to 255; byte -1 becomes
            // 255, which is written as "ff", and byte 10 becomes "a", which is padded to "0a".
            int b =  (0xFF & p_md5Data[i]);
            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF)
                m_szUniqueID+="0";
            // add number to string
            m_szUniqueID+=Integer.toHexString(b);
        }

        {
            // Writes every input of the ID, including ANDROID_ID, to the debug log.
            Log.d("Device ID :: BOARD :", Build.BOARD);
            Log.d("Device ID :: BRAND :", Build.BRAND);
            Log.d("Device ID :: CPU_ABI :", Build.CPU_ABI);
            Log.d("Device ID :: DEVICE :", Build.DEVICE);
            Log.d("Device ID :: DISPLAY :", Build.DISPLAY);
            Log.d("Device ID :: HOST :", Build.HOST);
            Log.d("Device ID :: ID :", Build.ID);
            Log.d("Device ID :: MAN :", Build.MANUFACTURER);
            Log.d("Device ID :: MODEL :", Build.MODEL);
            Log.d("Device ID :: PRODUCT :", Build.PRODUCT);
            Log.d("Device ID :: TAGS :", Build.TAGS);
            Log.d("Device ID :: TYPE :", Build.TYPE);
            Log.d("Device ID :: USER :", Build.USER);
            Log.d("Device ID :: DID :", androidDId);
            Log.d("Device ID :: AID :", androidAId);
            Log.d("Device ID", "----------------");
        }

        // Integer.toHexString gives lowercase digits, so the case is raised once here, after the
        // loop.
        m_szUniqueID = m_szUniqueID.toUpperCase();
        {
            Log.d("Device ID :: Upper :", m_szUniqueID);
            Log.d("Device ID", "----------------");
        }
        return m_szUniqueID;
    }

    /**
     * Eight Build fields joined by "|" in a fixed order, with no hashing.
     */
    public static String getDeviceInfo() {
        return (Build.MANUFACTURER + "|" +Build.MODEL + "|" + Build.HARDWARE  + "|" + Build.FINGERPRINT + "|" + Build.BOARD + "|" + Build.PRODUCT + "|" + Build.DEVICE + "|" + Build.BRAND);
    }

    /**
     * Holds the same digits as getDeviceId, unhashed and separated by "|", with ANDROID_ID last;
     * the first digit follows "35" with no separator, giving a start such as "357|2|...".
     */
    public static String getInformation() {
        String androidAId = Settings.Secure.getString(Cocos2dxHelper.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        return ("35" + Build.BOARD.length()%10 + "|" + Build.BRAND.length()%10 + "|" + Build.CPU_ABI.length()%10 + "|" + Build.DEVICE.length()%10 + "|" + Build.DISPLAY.length()%10 + "|" + Build.HOST.length()%10 + "|" + Build.ID.length()%10 + "|" + Build.MANUFACTURER.length()%10 + "|" + Build.MODEL.length()%10 + "|" + Build.PRODUCT.length()%10 + "|" + Build.TAGS.length()%10 + "|" + Build.TYPE.length()%10 + "|" + Build.USER.length()%10  + "|" + androidAId );
    }

    /**
     * Lazily creates the shared instance on first use.
     */
    public static NativeUtils getInstance(){
        if(mInstance == null) {
            mInstance = new NativeUtils();
        }
        return mInstance;
    }

    /**
     * Returns "" when the lookup throws; share builds its FileProvider authority from this value.
     */
    public static String getPackageName() {
        try {
            return Cocos2dxHelper.getActivity().getPackageManager().getPackageInfo(Cocos2dxHelper.getActivity().getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 创建yunceng链接
    public static String getProxyTcpByDomain(String access_key, String token, String groupName, String ddomain, String dport) {
        Log.d("=======YunCeng","进入游戏盾Android函数");
        // Any nonzero result from initEx is logged and turns into an empty return, so the proxy
        // lookup is never tried.
        final int init_ec = YunCeng.initEx(access_key, token);
        if(init_ec !=0){
            Log.d("=======YunCeng","sdk init failed" + Integer.toString(init_ec));
            return "";
        }

        Log.d("=====YunCeng", "sdk init success ");
        // Both buffers start with preset text and are handed to getProxyTcpByDomain; after a zero
        // result the port buffer's content is returned, while host is only logged.
        StringBuffer host = new StringBuffer();
        host.append("127.0.0.1");
        StringBuffer port = new StringBuffer();
        port.append("58");
        final int proxy_ec = YunCeng.getProxyTcpByDomain(token,groupName, ddomain, dport, host, port);
        if(proxy_ec !=0){
            Log.d("YunCeng", "get next ip failed. : " + Integer.toString(proxy_ec));
            return "";
        }else{
            Log.d("YunCeng", "get next ip success: " + Integer.toString(proxy_ec) +"\nip : " + host.toString() + "port : " + port.toString());
            return port.toString();
        }
    }


    /**
     * Returns the app's versionName, or "" when the package lookup throws.
     */
    public static String getVersionString() {
        try {
            return Cocos2dxHelper.getActivity().getPackageManager().getPackageInfo(Cocos2dxHelper.getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only "image" and "video" go on; any other value returns with no callback to JS, and a null
     * typeStr throws at equals.
     */
    public static void pickImageFromAlbum(String typeStr){
        if(!(typeStr.equals("image") || typeStr.equals("video"))) {
            return;
        }

        Activity activity = Cocos2dxHelper.getActivity();

        // The type is saved before asking because the grant arrives later, in
        // onRequestPermissionsResult.
        if (!hasStoragePermission(activity,typeStr)) {
            pendingType = typeStr;
            requestStoragePermission(activity,typeStr);
        } else {
            launchPickIntent(typeStr);
        }
    }

    /**
     * Takes a comma-separated list such as
     * "android.permission.CAMERA,android.permission.RECORD_AUDIO" with no trimming of spaces, and
     * requests only the permissions not yet granted; when all are granted, nothing is requested.
     */
    public static void requestPermissions(String permissions) {

        String[] permissionsArray = permissions.split(",");
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionsArray.length; i++) {
            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),  permissionsArray[i])
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissionsArray[i]);
            }
        }

        // 如果列表为空，表示已获取所有权限
        if (!permissionList.isEmpty()) {
            // 动态申请权限
            ActivityCompat.requestPermissions(
                    Cocos2dxHelper.getActivity(), // Activity 实例
                    permissionList.toArray(new String[permissionList.size()]), // 需要申请的权限
                    REQUEST_EXTERNAL_STORAGE // 请求码
            );
        }
    }

    /**
     * On Android 13 and later, the check uses the media permission that matches the type; on older
     * versions it checks READ_EXTERNAL_STORAGE for both types.
     */
    private static boolean hasStoragePermission(Context context,String typeStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            return ContextCompat.checkSelfPermission(context,
                    typeStr.equals("image") ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 12 及以下
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

    }

    /**
     * Asks for the same permission that hasStoragePermission checks, so the grant this produces
     * makes that check pass the next time.
     */
    private static void requestStoragePermission(Activity activity,String typeStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{typeStr.equals("image") ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_MEDIA_VIDEO},
                    REQUEST_PERMISSION_STORAGE);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_STORAGE);
        }
    }

    /**
     * Only grantResults[0] is read, since a storage request asks for one permission; an empty
     * array, as the platform reports for a cancelled request, counts as a denial and shows the
     * toast.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            boolean granted = grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted && pendingType != null) {
                // 授权成功后，直接开始图册选择
                launchPickIntent(pendingType);
            } else {
                Toast.makeText(Cocos2dxHelper.getActivity(), "请授权访问媒体库", Toast.LENGTH_SHORT).show();
            }
            // Cleared after every result, so a later grant cannot start a pick the user no longer
            // expects.
            pendingType = null;
        }
    }

    private static void launchPickIntent(String typeStr) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(String.format("%s/*", typeStr));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }

        // The request code chosen here is what onActivityResult later checks to choose its branch.
        if(typeStr.equals("image")) {
            Cocos2dxHelper.getActivity().startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }else if(typeStr.equals("video")) {
            Cocos2dxHelper.getActivity().startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
        }
    }

    /**
     * Needs RESULT_OK and a non-null Intent; a cancelled pick is dropped with no callback, so JS
     * receives nothing in that case.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            // Runs on the calling thread: it decodes the whole image, re-encodes it as JPEG at
            // quality 80 and writes it to a fixed file name, so each new pick overwrites the
            // previous copy.
            if (requestCode == REQUEST_CODE_PICK_IMAGE && uri != null) {
                try {
                    InputStream input = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(uri);
                    // openInputStream can return null for a provider with no data; this shows a
                    // toast and sends no callback.
                    if (input == null) {
                        Toast.makeText(Cocos2dxHelper.getActivity(), "无法打开选中的图片", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();

                    if (bitmap == null) {
                        Toast.makeText(Cocos2dxHelper.getActivity(), "图片解码失败", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 保存到内部存储（缓存）或 App 私有目录
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

                    // 缓存路径（路径可写，支持直接读取）
                    String outPath = Cocos2dxHelper.getWritablePath() + "/image_in_album.jpg";
                    File outFile = new File(outPath);
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(bos.toByteArray());
                        fos.flush();
                    }

                    // 调用 cocos 回调函数，并传入本地路径
                    Cocos2dxHelper.runOnGLThread(() -> {
                        // The JS engine runs on the GL thread, so the call is posted there; images
                        // and videos both report through onPickImageFromAlbum.
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("window.NativeCallback.onPickImageFromAlbum('%s')",outPath));
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Cocos2dxHelper.getActivity(), "图片处理失败", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CODE_PICK_VIDEO) {
                // Path resolution runs on a new thread, and only the JS call returns to the GL
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String filePath = "";
                        try {
                            // A result with no data address reports an empty path, as a failed resolve does
                            if (uri != null) filePath  = UriPathHelper.getInstance(Cocos2dxHelper.getActivity()).resolvePath(uri.toString(), Cocos2dxHelper.getWritablePath());
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        // escape the path so it stays inside the quoted JS string literal
                        final String path = filePath == null ? null : filePath.replace("\\", "\\\\").replace("'", "\\'");
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString(String.format( "window.NativeCallback.onPickImageFromAlbum('%s')",path));
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Below Android 11 the method needs WRITE_EXTERNAL_STORAGE; without it, it reports false and
     * returns without asking for the permission.
     */
    public static void saveImageToAlbum(String path, String name) {
        // 判断权限：Android 11+ 使用 MediaStore，不需要写权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 权限不足，回调 false
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("window.NativeCallback.onSaveImageToAlbum(false)");
                    }
                });

                return;
            }
        }

        try {
            // insertImage returns null on failure without throwing; that result is reported to JS
            // like a missing source file.
            final String inserted = MediaStore.Images.Media.insertImage(
                    Cocos2dxHelper.getActivity().getContentResolver(),
                    path,
                    name,
                    ""
            );

            // 通知相册刷新
            Uri uri = Uri.parse(path);
            // Sends the media-scan broadcast for the source path whether or not the insert
            // succeeded.
            Cocos2dxHelper.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // %b writes true or false, which JS reads as a boolean literal.
                    Cocos2dxJavascriptJavaBridge.evalString(String.format("window.NativeCallback.onSaveImageToAlbum(%b)", inserted != null));
                }
            });
        } catch (FileNotFoundException e) {
            // insertImage throws FileNotFoundException when it cannot open the source path, and
            // that is reported as false.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.NativeCallback.onSaveImageToAlbum(false)");
                }
            });
        }
    }

    public static boolean share(String title,String filePath, String url) {
        Intent intent = new Intent();

        // 检查是否要分享文件
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            // 图片 / 文件

            intent.setType("image/*");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 on, the file is shared through a content URI; getUriForFile
                // throws IllegalArgumentException when no provider with this authority covers the
                // file.
                Uri imageUri = FileProvider.getUriForFile(
                        Cocos2dxHelper.getActivity(),
                        getPackageName() + ".fileProvider",
                        file
                );
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            } else {
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

        } else {
            // 文本
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
        }
        intent.setAction(Intent.ACTION_SEND);

        Intent chooserIntent = Intent.createChooser(intent, title);
        Cocos2dxHelper.getActivity().startActivity(chooserIntent);

        // Returns true once the chooser has been started, so the result does not show whether
        // anything was shared.
        return true;
    }
}
