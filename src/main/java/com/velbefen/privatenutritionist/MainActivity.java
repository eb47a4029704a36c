/*
 * Hosts the main screen inside a sliding left menu. It swaps content fragments when the menu
 * reports a selection, and it handles the back key, the home button and the login and register
 * requests that come from that menu. On creation it builds the menu and home view, then on a
 * background thread asks a remote engine for the latest version and compares it with the client
 * version to decide whether to open an update dialog. Changing the avatar runs as a chain of
 * activity results: request 0 (album) or 1 (camera) leads to a crop with request 2, whose output
 * is downscaled, recompressed and posted to an upload endpoint on a worker thread. The instance
 * fields savePath, sdcardTempFile and uploadFilePath carry state between the steps of that chain,
 * while the static sliding menu and update flag are reachable from other code.
 */
package com.velbefen.privatenutritionist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.velbefen.privatenutritionist.activity.HCObject;
import com.velbefen.privatenutritionist.activity.HCRemoteEngine;
import com.velbefen.privatenutritionist.activity.HCRequestParam;
import com.velbefen.privatenutritionist.activity.HCResponseInfo;
import com.velbefen.privatenutritionist.activity.HCResponseParser;
import com.velbefen.privatenutritionist.activity.HCUtil;
import com.velbefen.privatenutritionist.activity.SoftwareUpdateDialogActivity;
import com.velbefen.privatenutritionist.fragment.FavDishFragment;
import com.velbefen.privatenutritionist.fragment.FavPeicanFragment;
import com.velbefen.privatenutritionist.fragment.HomeFragment;
import com.velbefen.privatenutritionist.fragment.MenuFragment;
import com.velbefen.privatenutritionist.fragment.PersonalFragment;
import com.velbefen.privatenutritionist.fragment.SetFragment;
import com.velbefen.privatenutritionist.personal.PersonalLoginActivity;
import com.velbefen.privatenutritionist.personal.PersonalRegisterActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity implements MenuFragment.SLMenuListener, HCRemoteEngine.HCRemoteEngineListener {

    /**
     * Held statically so it can be reached without an activity reference; initData assigns it from
     * this activity's own sliding menu.
     */
    public static SlidingMenu mSlidingMenu;
    /**
     * When this is true at the next onResume, the menu and home fragments are rebuilt; that
     * rebuild clears it, so one request causes one rebuild.
     */
    public static boolean mUpdateView = false;

    /**
     * Time of the last back press on the home item that showed the exit tip; being static, it
     * persists across instances of this activity within the process.
     */
    private static long firstTime = 0;

    private PrivateNutritionistApplication app = null;
    /**
     * Index of the menu item last chosen in selectItem, where 0 is home and 1 the personal page;
     * the back-key handling and the refresh after an upload both branch on it.
     */
    private int mItemPos = 0;

    /* for avatar modify */
    private String savePath = "";    
    /**
     * Camera capture target, also created as a placeholder by the avatar dialog; once a crop
     * succeeds its path is passed to DeleteTempFile.
     */
    private File sdcardTempFile;
    /**
     * Path of the compressed copy being uploaded; it is set on the UI thread before the upload
     * thread starts and reset to null when the upload ends, whether it succeeds or fails.
     */
    String uploadFilePath = null;

    /* for version update */
    private HCRemoteEngine check_version_engine = null;
    /**
     * Latest version, download link and update description read from the version-check response.
     */
    private String mVersionNum = "";
    private String mDownloadUrl = "";
    private String mUpdateDesc = "";

    /**
     * Must run after setContentView and setBehindContentView in onCreate, because it configures
     * the sliding menu those layouts back and then installs the first fragments.
     */
    private void initData() {

        app = (PrivateNutritionistApplication) getApplication();

        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Opening the menu hides the soft keyboard; peekDecorView returns null while the window
        // has no decor yet, and in that case nothing is done.
        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // Shows the home/up affordance; onOptionsItemSelected maps android.R.id.home to toggling
        // the menu.
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        updateLeftmenuAndHomeView();
    }

    /**
     * Replaces both the left menu and the content area with fresh fragments in one transaction,
     * which resets the screen to home, and clears mUpdateView so onResume does not repeat the
     * rebuild.
     */
    private void updateLeftmenuAndHomeView() {
        mUpdateView = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.left_menu, new MenuFragment());
        fragmentTransaction.replace(R.id.content, new HomeFragment());
        fragmentTransaction.commit();

        setTitle(this.getString(R.string.app_name));
    }

    /* for version update */
    private void onCheckVersion() {
        // The service check runs off the UI thread; if the update service is already running, no
        // version request is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isServiceRunning = HCUtil
                        .isServiceRunning(MainActivity.this,
                            "com.velbefen.privatenutritionist.service.UpdateService");
                if (!isServiceRunning) {
                    checkVersion();
                }
            }
        }).start();
    }

    /**
     * Cancels any engine still in flight before starting a new one, so this activity holds at most
     * one version check and its callbacks arrive in the listener methods below.
     */
    private void checkVersion() {
        if (check_version_engine != null) {
            check_version_engine.cancel();
            check_version_engine = null;
        }
        HCRequestParam req_param = new HCRequestParam();
        HCResponseParser parser = new HCResponseParser();

        // The string names the request, and this activity is passed as the listener for its start,
        // failure and success callbacks.
        check_version_engine = new HCRemoteEngine(this,
                "GRZX_CheckVersion", req_param, this, parser);
        check_version_engine
                .setInterfaceURL("http://cloud.example/App.ashx");
        check_version_engine.execute();

    }

    /**
     * Parses both versions as doubles and compares them, e.g. a server value of 1.3 against a
     * client value of 1.2 stores "true" and returns true, while an equal or lower value stores
     * "false". The flag is set to "false" before parsing, so it reads "false" if parsing throws.
     */
    private boolean needUpdatePackage(String in_lastVersion) {
        boolean ret = false;

        app.setStringValue("software_need_update", "false");

        double lastVersion = Double.parseDouble(in_lastVersion);
        double currentVersion = Double
            .parseDouble(PrivateNutritionistApplication.getClientVersion());
        if (lastVersion > currentVersion) {
            app.setStringValue("software_need_update", "true");
            ret = true;
        } else {
            app.setStringValue("software_need_update", "false");
            ret = false;
        }
        return ret;
    }

    /**
     * Start and failure need no action; a failed check leaves the stored update flags as they
     * were.
     */
    @Override
    public void onHCRemoteEngineStart(HCRemoteEngine in_engine) {
    }

    @Override
    public void onHCRemoteEngineFailed(HCRemoteEngine in_engine,
            HCRemoteEngine.HCRemoteEngineError error) {
    }

    @Override
    public void onHCRemoteEngineOK(HCRemoteEngine in_engine,
            HCResponseInfo response) {
        // Only response code "0" counts as success; any other code is ignored and no prompt is
        // shown.
        if (response.code.equalsIgnoreCase("0")) {
            try {                
                // Any exception while reading or comparing the fields, such as a version string
                // that is not a number, is caught below, and the check then ends without a prompt.
                JSONObject j_obj = (JSONObject) response.optKeyValues
                    .get("resultValue");
                mVersionNum = (String) HCObject
                        .json_getObjectOrNull(j_obj, "Version");
                mDownloadUrl = (String) HCObject
                        .json_getObjectOrNull(j_obj, "UpdateUrl");
                mUpdateDesc = (String) HCObject
                        .json_getObjectOrNull(j_obj, "UpdateDesc");
				
                // The download link is stored whether or not the dialog opens.
                app.setStringValue("apk_download_url", mDownloadUrl);

                String strUpdatePromptShow = app
                    .getStringValue("update_prompt_show");
                // An empty preference value is treated as "true", so the prompt shows by default
                // until another value is stored.
                if (strUpdatePromptShow.equals(""))
                    strUpdatePromptShow = "true";

                // The dialog opens only when the server version is newer and prompts are enabled;
                // only the description is passed to it.
                if (needUpdatePackage(mVersionNum)
                        && strUpdatePromptShow.equals("true")) {
                    Intent intent = new Intent(MainActivity.this,
                        SoftwareUpdateDialogActivity.class);
                    Bundle bd = new Bundle();
                    bd.putString("m_update_desc", mUpdateDesc);
                    intent.putExtras(bd);
                    startActivity(intent);
                }
            } catch (Exception ex) {
            }
        }

    }

    /* for avatar modify */
    private void showModAvatarDialog() {

        // Index 0 is the album and 1 is the camera; the index chooses the request code that
        // onActivityResult dispatches on.
        final CharSequence[] items = { "相册", "拍照" };
        AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
            .setTitle("选择图片")
            .setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // 判断存储卡是否可以用，可用进行存储
                    if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                        String saveDir = Environment
                                .getExternalStorageDirectory() + "/temple";
                        File dir = new File(saveDir);
                        if (!dir.exists()) {
                            dir.mkdir(); // 创建文件夹
                        }

                        // The placeholder is named after the user id, so repeated changes reuse
                        // one file; deleting and recreating it gives the camera an empty target.
                        sdcardTempFile = new File(saveDir,
                            "nr_pic_"
                            + PrivateNutritionistApplication.mApplication
                                .getStringValue("uid") + ".jpg");
                        sdcardTempFile.delete();
                        if (!sdcardTempFile.exists()) {
                            try {
                                sdcardTempFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, "图片文件创建失败",
                                    Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The crop output path differs from the camera file by a suffix, so the
                        // cropped image does not overwrite its own source.
                        savePath = saveDir
                                + "/nr_pic_"
                                + PrivateNutritionistApplication.mApplication
                                    .getStringValue("uid") + "_pic" + ".jpg";

                    } else {
                        Toast.makeText(MainActivity.this, "",
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Request code 1 goes to the camera and 0 to the content picker, matching the
                    // branches in onActivityResult.
                    if (item == 1) {
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(sdcardTempFile));
                        startActivityForResult(intent, 1);
                    } else {
                        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                        getImage.addCategory(Intent.CATEGORY_OPENABLE);
                        getImage.setType("image/jpeg");
                        startActivityForResult(getImage, 0);
                    }

                }
            }).create();
        dlg.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 相册
        if (requestCode == 0) {
            try {

                // 获得图片的uri
                Uri originalUri = data.getData();

                // 查询选择图片
                String[] proj = { MediaStore.Images.Media.DATA };

                // Resolves the content URI to a file path through the media store's DATA column;
                // if data is null or no row comes back, the exception is caught and the chain
                // stops.
                Cursor actualimagecursor = managedQuery(originalUri, proj, null,
                    null, null);
                // 获得图片路径所在列的索引值

                int actual_image_column_index = actualimagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // 将光标移至开头 ，这个很重要，不小心很容易引起越界
                actualimagecursor.moveToFirst();
                // 最后根据索引值获取图片路径
                String img_path = actualimagecursor
                        .getString(actual_image_column_index);
                File picture = new File(img_path);

                // 裁剪图片
                startPhotoZoom(Uri.fromFile(picture), this.savePath);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1) {
            try {
                super.onActivityResult(requestCode, resultCode, data);

                // The camera writes straight into sdcardTempFile, so success is judged by that
                // file existing rather than by the returned intent.
                if (resultCode == RESULT_OK && sdcardTempFile != null
                        && sdcardTempFile.exists()
                        && sdcardTempFile.isFile()) {
                    // 裁剪图片
                    startPhotoZoom(Uri.fromFile(sdcardTempFile), this.savePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK
                && sdcardTempFile != null) {
            // Runs only after a confirmed crop; the camera placeholder is no longer needed because
            // the crop result in savePath is now the source.
            DeleteTempFile(sdcardTempFile.getPath());
            // The compressed copy is what gets uploaded, while savePath itself is stored as the
            // local avatar image that is shown after a successful upload.
            uploadFilePath = compressPicFile(savePath);
            if (uploadFilePath != null && uploadFilePath.length() > 0) {
                app.setStringValue("person_image_local_url", savePath);
                // Network I/O runs on a new thread; uploadFile posts its UI updates back through
                // runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        uploadFile(uploadFilePath); // 上传文件
                    }
                }.start();
            }

        }

    }

    // 裁剪头像
    public void startPhotoZoom(Uri uri, String path) {

        // Asks a crop activity for a square (1:1) result written to path rather than returned as
        // data; the result arrives as request code 2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 输出是X方向的比例
        intent.putExtra("aspectY", 1);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        /* return-data=true传递的为缩略图，小图容易导致生成的图像不清楚 */
        intent.putExtra("outputFormat", "jpg");
        startActivityForResult(intent, 2);

    }

    // 删除临时文件
    private void DeleteTempFile(String filePath) {
        // The file is only scheduled for deletion when the VM exits; it is not removed now.
        if (filePath != null) {
            File tmpFile = new File(filePath);
            if (tmpFile != null)
                tmpFile.deleteOnExit();
        }
    }

    // 图片压缩保存
    private String compressPicFile(String img_path) {
        // Decodes twice: first only the bounds, to size a sample factor for a 600x800 target, then
        // the pixels at that factor. The bitmap is then re-encoded as JPEG at quality 70 into a
        // new temp file, and that file's path is returned, or null if decoding or writing fails.
        String s = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(img_path, options);
        options.inSampleSize = calculateInSampleSize(options, 600, 800);
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(img_path, options);

        if (bm == null) {
            Toast.makeText(this, "图片文件读取失败", Toast.LENGTH_LONG).show();
        } else {
            // getTmpFile returns null when storage is not mounted or creation fails; the stream
            // constructor then throws, and the catch turns that into a toast and a null result.
            File tmpFile = getTmpFile();
            try {
                BufferedOutputStream stream = new BufferedOutputStream(
                        new FileOutputStream(tmpFile));
                bm.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                stream.flush();
                stream.close();
                bm.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "图片文件读取失败", Toast.LENGTH_LONG).show();
                return s;
            }

            s = tmpFile.getPath();
        }

        return s;
    }

    /**
     * Returns 1 when the image fits within the requested size, otherwise the larger of the rounded
     * height and width ratios. Example: width 1000 and height 900 against 600x800 gives
     * heightRatio round(1.125)=1 and widthRatio round(1.667)=2, so 2; a 2448x3264 photo gives 4
     * for both ratios, so 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math
                    .round((float) width / (float) reqWidth);

            // Choose the larger ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }

        return inSampleSize;
    }

    // 获取缓存临时文件
    private File getTmpFile() {
        File tmpFile = null;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String saveDir = Environment.getExternalStorageDirectory()
                    + "/temple";
            File dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdir(); // 创建文件夹
            }

            // The name embeds SystemClock.currentThreadTimeMillis, which is the calling thread's
            // CPU time rather than wall-clock time; the delete and create steps leave an empty
            // file ready to be written.
            tmpFile = new File(saveDir, "tmp_pic_"
                    + SystemClock.currentThreadTimeMillis() + ".jpg");
            tmpFile.delete();
            if (!tmpFile.exists()) {
                try {
                    tmpFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    tmpFile = null;
                }
            }
        }

        return tmpFile;

    }

    // 上传失败提示，须在主线程显示
    private void showUploadFailedToast() {
        // Called from the upload thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 上传头像
    public boolean uploadFile(String filepath) {
        // Posts the raw file bytes, with no multipart framing, passing the user id, the module
        // type and any previous avatar URL both in the query string and as headers. Returns true
        // once the server has answered, whether or not it accepted the image, and false if
        // filepath is null or an exception occurs.
        try {
            String boundary = "*****"; // 边界标识
            URL url = null;
            // When an earlier upload stored a server URL, it is also sent as OldFileUrl; otherwise
            // that parameter is left out.
            if (app.getStringValue("person_image_net_url") != null
                    && !app.getStringValue("person_image_net_url").equals("")) {
                url = new URL(String.format("%s?UserId=%s&ModuleType=%s&OldFileUrl=%s", "http://cloud.example/FileUpload.ashx",
                    PrivateNutritionistApplication.mApplication
                        .getStringValue("uid"), "Avatar",
                    PrivateNutritionistApplication.mApplication
                        .getStringValue("person_image_net_url")));
            } else {
                url = new URL(String.format("%s?UserId=%s&ModuleType=%s", "http://cloud.example/FileUpload.ashx",
                    PrivateNutritionistApplication.mApplication
                        .getStringValue("uid"), "Avatar"));
            }

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setUseCaches(false);// 不允许使用缓存
            conn.setRequestMethod("POST");// 请求方式

            conn.setRequestProperty("Charset", "UTF-8");// 设置编码
            conn.setRequestProperty("Connection", "Keep-Alive");
            if (app.getStringValue("person_image_net_url") != null
                    && !app.getStringValue("person_image_net_url").equals(""))
                conn.setRequestProperty("OldFileUrl",
                    PrivateNutritionistApplication.mApplication
                        .getStringValue("person_image_net_url"));
            conn.setRequestProperty("UserId",
                PrivateNutritionistApplication.mApplication
                    .getStringValue("uid"));
            conn.setRequestProperty("ModuleType", "Avatar");

            conn.setRequestProperty("Content-Type", "image/png;boundary="
                    + boundary);

            if (filepath != null) {
                // 把文件以流的方式 推入到url中
                DataOutputStream ds = new DataOutputStream(
                        conn.getOutputStream());

                int length = -1;

                // Copies the file in 1 KB chunks directly into the request body.
                InputStream input = new FileInputStream(filepath);// 获得文件数据源

                int size = 1024;
                byte[] buffer = new byte[size];

                while ((length = input.read(buffer)) != -1) {
                    ds.write(buffer, 0, length);
                }
                input.close();
                ds.flush();

                // getResponseCode completes the request and waits for the status; only HTTP 200
                // reads the body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream Resinput = conn.getInputStream();

                    StringBuffer sb1 = new StringBuffer();
                    int ss;
                    // Each byte of the response is appended as one char, and the whole body is
                    // taken as the new image URL.
                    while ((ss = Resinput.read()) != -1) {
                        sb1.append((char) ss);
                    }

                    String result = sb1.toString();
                    // A non-empty body ending in "jpg" counts as success: the URL is stored, and
                    // the local cropped image is decoded here, off the UI thread, before being
                    // handed to the UI.
                    if (result != null && !"".equals(result)
                            && result.endsWith("jpg")) {
                        app.setStringValue("person_image_net_url", result);
                        final Bitmap bm = BitmapFactory.decodeFile(app
                                .getStringValue("person_image_local_url"));
                        // 界面更新须在主线程执行
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The menu avatar view is a static field of MenuFragment. After it
                                // is updated, the content fragment is recreated if the current
                                // item is home (0) or personal (1). commitAllowingStateLoss is
                                // used because this can run after the activity has saved its
                                // state.
                                MenuFragment.cImageView.setImageBitmap(bm);
                                MenuFragment.cImageView.invalidate();
                                if(mItemPos == 0){
                                    FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                                            .beginTransaction();
                                    fragmentTransaction
                                            .replace(R.id.content, new HomeFragment());
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                                if(mItemPos == 1){
                                    FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                                            .beginTransaction();
                                    fragmentTransaction
                                            .replace(R.id.content, new PersonalFragment());
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            }
                        });
                    } else {
                        showUploadFailedToast();
                    }
                    // The compressed copy is handed to DeleteTempFile on every answered request,
                    // success or not.
                    DeleteTempFile(uploadFilePath);
                    uploadFilePath = null;
                    return true;
                }
                DeleteTempFile(uploadFilePath);
                uploadFilePath = null;
                showUploadFailedToast();
                return true;

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadFilePath = null;
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content and menu layouts must be set before initData, which configures the sliding
        // menu and fills R.id.content and R.id.left_menu.
        setContentView(R.layout.frame_content);
        setBehindContentView(R.layout.frame_left_menu);

        initData();

        onCheckVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds only when the static flag has been set since the last rebuild.
        if (mUpdateView) {
            updateLeftmenuAndHomeView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            // Back from any non-home item returns to home and syncs the static drawer list
            // highlight instead of leaving.
            if (mItemPos != 0) {
                selectItem(0, getString(R.string.app_name));
                MenuFragment.mDrawerList.setItemChecked(0, true);
                MenuFragment.mDrawerList.setSelection(0);
                ret = true;
                
            } else {
                long secondTime = System.currentTimeMillis();

                // On home, two back presses within 800 ms exit. For example, a press at t=5000
                // shows the tip and records 5000; a press at 5600 (600 ms later) stops ShareSDK
                // and finishes, while a press at 6000 (1000 ms later) shows the tip again.
                if (secondTime - firstTime > 800) {
                    Toast.makeText(getApplicationContext(), getString(R.string.app_exit_tip),
                        Toast.LENGTH_SHORT).show();

                    firstTime = secondTime;
                    ret = true;
                } else {
                    ShareSDK.stopSDK(this);
                    finish();
                }
            }
            break;
        }

        // Keys not handled above, and the press that finishes, fall through to the default
        // handling.
        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            toggle();
            ret = true;
            break;

        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Swaps fragments in the main content view
     */
    @Override
    public void selectItem(int position, String title) {

        // Create a new fragment based on position
        Fragment fragment = null;
        mItemPos = position;

        switch (position) {
        case 0:
            fragment = new HomeFragment();
            break;
        case 1:
            if (!app.getStringValue("uid").equals("")) {
                fragment = new PersonalFragment();
            } else {
                Intent intent = new Intent(MainActivity.this,
                    PersonalLoginActivity.class);
                startActivity(intent);
            }
            break;
        case 2:
            if (!app.getStringValue("uid").equals("")) {
                fragment = new FavDishFragment();
            } else {
                Intent intent = new Intent(MainActivity.this,
                    PersonalLoginActivity.class);
                startActivity(intent);
            }
            break;
        case 3:
            if (!app.getStringValue("uid").equals("")) {
                fragment = new FavPeicanFragment();
            } else {
                Intent intent = new Intent(MainActivity.this,
                    PersonalLoginActivity.class);
                startActivity(intent);
            }
            break;
        case 4:
            fragment = new SetFragment();
            break;
        }

        // Insert the fragment by replacing any existing fragment
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            transaction.replace(R.id.content, fragment);
            // Each selection is added to the back stack, so the content area keeps its earlier
            // fragments there.
            transaction.addToBackStack(null);
            transaction.commit();

            // Update the title and show the content
            setTitle(title);

            mSlidingMenu.showContent();

        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    @Override
    public void doGotoLogin() {
        Intent intent = new Intent(MainActivity.this,
            PersonalLoginActivity.class);
        Bundle bd = new Bundle();
        bd.putString("m_type", "login");
        intent.putExtras(bd);
        // Started with request code 3, which onActivityResult has no branch for.
        startActivityForResult(intent, 3);
    }

    @Override
    public void doGotoRegister() {
        Intent intent = new Intent(MainActivity.this,
            PersonalRegisterActivity.class);
        startActivity(intent);
    }

    @Override
    public void doChangeAvatar() {
        // Begins the avatar chain that continues through onActivityResult.
        showModAvatarDialog();
    }
}
