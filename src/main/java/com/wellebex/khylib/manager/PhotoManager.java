/*
 * Runs photo capture, gallery picking, QR scanning and the signature pad for one Activity through
 * a shared singleton. Each starter first checks permissions on API 23 and above; if one is denied
 * it shows an explanatory dialog and returns -1, otherwise it starts an activity for result and
 * returns the request code: 9990 for the camera, 9991 for the gallery, 9992 for the QR scanner.
 * The host passes its onActivityResult arguments to getResultByData or getImageResultByData, which
 * turn the request code back into a file path, a picked image path or the scan text. fileName,
 * photoType and picPath are set when a flow starts and read when its result arrives, so the same
 * instance must serve both steps.
 */
package com.wellebex.khylib.manager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.wellebex.khylib.R;
import com.wellebex.khylib.picture.activity.CameraActivity;
import com.wellebex.khylib.picture.activity.CardCameraActivity;
import com.wellebex.khylib.picture.write.WritePadDialog;
import com.wellebex.khylib.picture.write.WritePadResult;
import com.wellebex.khylib.qrcode.CaptureActivity;
import com.wellebex.khylib.utils.FileUtils;
import com.wellebex.khylib.utils.ImagePathUtil;
import com.wellebex.khylib.utils.ImageUtil;
import com.wellebex.khylib.view.NormalDialog;

import java.io.File;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public class PhotoManager {
    public static PhotoManager instance;
    public String fileName;
    public int photoType = 0;
    public String picPath = "";
    public WritePadResult writePadResult;
    /**
     * This field is static and replaced on every initInstance call, so all flows use the Activity
     * passed most recently.
     */
    public static Activity activity;

    public static PhotoManager initInstance(Activity _activity) {
        if (instance == null) {
            instance = new PhotoManager();
        }
        activity = _activity;
        return instance;
    }


    /**
     * 显示弹出框
     */
    public final void showPermissionDialog(final String permission) {
        NormalDialog.Builder dialog = new NormalDialog.Builder(activity);
        String msg = "";
        String des = "";
        // The keys are the ones the starters below pass. An unknown key leaves msg and des empty,
        // and the switch below has no default, so OK then does nothing.
        if ("qrCode".equals(permission) || "takePic1".equals(permission)) {
            msg = "camera";
            des = "相机";
        } else if ("takePic0".equals(permission) || "takePic2".equals(permission)) {
            msg = "cameraStore";
            des = "相机和存储";
        } else if ("picLib".equals(permission)) {
            msg = "lib";
            des = "相册";
        }
        dialog.setMsg(msg);
        dialog.setDes(des);

        dialog.setOk("知 道 了");

        dialog.setType(NormalDialog.TYPE_PERMISSION);
        dialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Each key passes its own permission array to ActivityCompat.requestPermissions with a distinct number, 7700
                // to 7704, which lets the caller's result handling tell the requests apart.
                switch (permission) {
                    case "takePic0"://打开相机和文件存储空间
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7702);
                        break;

                    case "takePic1": //打开相机权限
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 7700);
                        break;

                    case "takePic2"://打开文件存储空间
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7701);
                        break;


                    case "qrCode"://打开相机权限
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 7704);
                        break;

                    case "picLib"://相册权限
                        String permissionPicture;

                        // API 33 and above asks for READ_MEDIA_IMAGES instead of
                        // READ_EXTERNAL_STORAGE, the same choice libPicture makes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionPicture = Manifest.permission.READ_MEDIA_IMAGES;
                        } else {
                            permissionPicture = Manifest.permission.READ_EXTERNAL_STORAGE;
                        }
                        ActivityCompat.requestPermissions(activity, new String[]{permissionPicture}, 7703);
                        break;
                }
            }
        });
        dialog.create().show();
    }

    /**
     * 相册
     */
    public int libPicture() {

        // Below API 23 no check is made and the picker starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permissionPicture;
            int albumPermission;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionPicture = Manifest.permission.READ_MEDIA_IMAGES;
                albumPermission = ContextCompat.checkSelfPermission(activity, permissionPicture);
            } else {
                permissionPicture = Manifest.permission.READ_EXTERNAL_STORAGE;
                albumPermission = ContextCompat.checkSelfPermission(activity, permissionPicture);
            }

            // The toast depends only on ActivityCompat.shouldShowRequestPermissionRationale for this permission and does not stop the flow; only
            // the denied result below returns early.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionPicture)) {
                Toast.makeText(activity, "相册需授权", Toast.LENGTH_SHORT).show();
            }

            // A return of -1 means no activity was started, so the caller should not wait for a
            // 9991 result.
            if (albumPermission == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("picLib");
                return -1;
            }
        }
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 9991);
        return 9991;
    }

    /**
     * 图片拍照
     */
    public int takePicture(String dirAndFile, int type) {
        // The defaults matter only on API 23 and above. There the camera value is always replaced,
        // while storage stays GRANTED on API 29 and above because it is only checked below 29, so
        // only the camera can block capture there.
        int cameraPermission = PackageManager.PERMISSION_DENIED;
        int storagePermission = PackageManager.PERMISSION_GRANTED;

        int oSVersion = Build.VERSION.SDK_INT;
        if (oSVersion >= Build.VERSION_CODES.M) {
            cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

            if (oSVersion < Build.VERSION_CODES.Q) {//Android10以及以上不需申请存储
                storagePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(activity, "存储需授权", Toast.LENGTH_SHORT).show();
                }
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
            }


            // Both denied is checked first so the user gets one combined request ("takePic0")
            // instead of two separate ones.
            if (cameraPermission == PackageManager.PERMISSION_DENIED && storagePermission == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("takePic0");
                return -1;
            }
            if (cameraPermission == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("takePic1");
                return -1;
            }
            if (storagePermission == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("takePic2");
                return -1;
            }
        }


        //先删除文件
        FileUtils.deleteFileByPath(dirAndFile);

        fileName = FileUtils.getFileNameByPath(dirAndFile);
        picPath = dirAndFile;

        Intent intent = null;
        // Type 1 opens the in-app camera, which gets the target path through the "dirAndFile"
        // extra: CameraActivity on API 24 and above, CardCameraActivity below. Other types use the
        // system capture intent.
        if (type == 1) {
            intent = new Intent();

            intent.putExtra("dirAndFile", dirAndFile);
            Class<?> container = CardCameraActivity.class;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android7.0以上 启动自定义相机
                container = CameraActivity.class;
            }
            intent.setClass(activity, container);
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(dirAndFile);
            // The parent folder is created so the camera app has a place to write the file.
            file.getParentFile().mkdirs();

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0以上 FileProvider处理
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // From API 24 a content URI from FileProvider is needed. The authority, package
                // name plus ".cfmmc.fileprovider", must match a provider declared in the app
                // manifest.
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".cfmmc.fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        activity.startActivityForResult(intent, 9990);
        return 9990;
    }

    /**
     * 图片拍照调用
     */
    public int takePicture() {
        // picPath is filled only while it is empty, so once it is set, later calls reuse it until
        // someone assigns it again; the camera button below assigns it before every call.
        if ("".equals(picPath)) {
            String dir = FileUtils.getStorageDirectory(activity.getApplicationContext()) + "/img/";
            picPath = dir + fileName + ".jpg";
        }
        // photoType picks the same branch as the type argument: 1 starts the in-app camera.
        return takePicture(picPath, photoType);
    }

    /**
     * 显示照片选择popwindow
     */
    public void photoSelectDialog(String _fileName, int _photoType) {
        //点击图片 拍照、相册
        final String dir = FileUtils.getStorageDirectory(activity.getApplicationContext()) + "/img/";
        // For "id1" the photo goes to the storage directory plus "/img/id1.jpg", the same path
        // getResultByData rebuilds for 9990.
        final String name = _fileName + ".jpg";
        fileName = _fileName;
        photoType = _photoType;

        View view = activity.getLayoutInflater().inflate(R.layout.photo_select_dialog, null);
        view.bringToFront();
        final Dialog dialog = new Dialog(activity, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset equal to the display height pushes the dialog to the bottom of the screen,
        // where it opens as a bottom sheet with the menu animation.
        wl.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);

        Button btnCamera = view.findViewById(R.id.btn_Camera);
        Button btnGallery = view.findViewById(R.id.btn_Gallery);
        Button btnWrite = view.findViewById(R.id.btn_write);
        Button btnCancel = view.findViewById(R.id.btn_Cancel);
        View photoLine = view.findViewById(R.id.photo_line);
        // Only type 2 shows the signature-pad button and its divider line; the gallery button gets
        // another background so the buttons still look joined.
        if (2 == photoType) {
            btnGallery.setBackgroundResource(R.drawable.photo_zhijiao_selector);
            photoLine.setVisibility(View.VISIBLE);
            btnWrite.setVisibility(View.VISIBLE);
            btnWrite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    WritePadDialog writePadDialog = new WritePadDialog(activity);
                    // The pad reports to the writePadResult stored through setWritePadResult, so
                    // the callback must be set before this button is tapped.
                    writePadDialog.setWritePadResult(writePadResult);
                    writePadDialog.show();
                }
            });
        }

        // The dialog is not shown if the Activity is finishing, which avoids attaching a window to
        // a closing Activity.
        if (!activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

                //调用系统照相功能
                String dirAndFile = dir + name;
                picPath = dirAndFile;
                takePicture();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                libPicture();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });
    }

    /**
     * 原图片压缩并返回
     */
    public String getImageResultByData(int requestCode, int resultCode, Intent data, int limitNum, int maxPixel, int secondMaxPixel) {
        // The result is "-1" for any request other than camera or gallery, for an empty path, for
        // a file that is missing, empty or has no ".jpg" in its lowercased name, and when
        // compression throws. Otherwise the Base64 text comes from ImageUtil.compressToBase64 with
        // the three limits.
        if (requestCode != 9990 && requestCode != 9991) {
            return "-1";
        }

        String path = getResultByData(requestCode, resultCode, data);
        if ("".equals(path)) {
            return "-1";
        }

        String result = "-1";
        try {
            File file = new File(path);
            // The name test looks for ".jpg" anywhere after lowercasing, so "IMG.JPG" passes while
            // a picked "a.png" returns "-1".
            if (file.exists() && file.length() > 0 && file.getName().toLowerCase().indexOf(".jpg") > -1) {
                result = ImageUtil.compressToBase64(file, limitNum, maxPixel, secondMaxPixel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 根据requestCode获取照片路径或扫码结果
     */
    public String getResultByData(int requestCode, int resultCode, Intent data) {

        String path = "";
        if (requestCode == 9990 || requestCode == 9991) {
            try {

                // Gallery results need the returned Intent's URI, which is turned into a file
                // path; a null Intent gives "".
                if (requestCode == 9991) {
                    if (data == null) {
                        return "";
                    }
                    Uri uri = data.getData();
                    path = ImagePathUtil.getImageAbsolutePath(activity, uri);
                } else {
                    // Camera results are the path the capture was started with, kept in picPath.
                    // resultCode is not checked here.
                    path = picPath;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 9992) {
            if (data != null) {
                // The QR text comes from the "result" extra; if that extra is missing,
                // getStringExtra gives null, not "".
                path = data.getStringExtra("result");
            }
        }
        return path;
    }

    /**
     * 二维码扫描
     */
    public int qrCode() {

        // Only the camera permission is needed to scan. A -1 return means the dialog was shown
        // instead of starting the scanner, and 9992 is the code that getResultByData reads the
        // scan text with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
            }

            if (cameraPermission == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("qrCode");
                return -1;
            }
        }

        Intent intent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(intent, 9992);
        return 9992;
    }

    public void setWritePadResult(WritePadResult _writePadResult) {
        writePadResult = _writePadResult;
    }
}
