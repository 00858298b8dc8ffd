/*
 * Launches picture capture, album picking and QR scanning for a host Activity, then turns the
 * results into a file path, a scan string or a compressed base64 image. A static singleton keeps
 * the Activity given to initInstance, and every method reads it, so initInstance must run first.
 * On Android 6.0 and later each launch method checks the runtime permission; if it is denied, it
 * shows a dialog whose button requests the permission and returns -1. Otherwise it starts an
 * activity with request code 9990 (camera), 9991 (album) or 9992 (scan) and returns that code. The
 * host's onActivityResult passes the code back to getResultByData or getImageResultByData, which
 * rebuild the camera path from the fileName set at launch.
 */
package com.meldatra.app_future_login;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.wellebex.khylib.picture.activity.CameraActivity;
import com.wellebex.khylib.picture.activity.CardCameraActivity;
import com.wellebex.khylib.picture.write.WritePadResult;
import com.wellebex.khylib.qrcode.CaptureActivity;
import com.wellebex.khylib.utils.FileUtils;
import com.wellebex.khylib.utils.ImagePathUtil;
import com.wellebex.khylib.utils.ImageUtil;
import com.wellebex.khylib.view.NormalDialog;

import java.io.File;

import permission.PermissionHelper;

import permissioncheck.PermissionChecker;

public class PhotoManagerEx {

    /**
     * Static and replaced on every initInstance call, so startActivityForResult always targets the
     * Activity attached most recently.
     */
    public static Activity activity;

    /**
     * Set by takePicture(path, type) from the path, or by photoSelectDialog as dirName plus
     * ".jpg"; takePicture() and getResultByData each build a path under the external img directory
     * from it with ".jpg" appended.
     */
    public String fileName;

    /**
     * Empty means not yet built; takePicture() fills it once and reuses it on every later call.
     */
    public String picturePath = "";

    public int pictureType = 0;

    public static PhotoManagerEx instance;

    /**
     * Returns null until initInstance has been called once.
     */
    public static PhotoManagerEx getInstance() {
        return instance;
    }

    public static PhotoManagerEx initInstance(Activity activity) {
        if (instance == null) {
            instance = new PhotoManagerEx();
        }
        PhotoManagerEx.activity = activity;
        return instance;
    }

    public WritePadResult writePadResult;

    /**
     * 拍照
     * @param filePath 目录+文件名
     * @param type 1 使用内置相机，其他使用系统相机
     * @return 请求码，未授权时返回-1
     */
    public int takePicture(String filePath, int type) {
        // The SDK level is read once and decides both the permission check and which camera
        // activity or URI form is used below.
        int buildCode = Build.VERSION.SDK_INT;
        if (buildCode >= Build.VERSION_CODES.M) {
            //Android 6.0申请权限
            int permissionResult = PermissionChecker.check(activity, Manifest.permission.CAMERA);
            // The toast depends only on the rationale flag, so it can appear whether or not the
            // check above found the permission denied.
            if (PermissionHelper.shouldShowRationale(activity, Manifest.permission.CAMERA)) {
                Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
            }
            // Only CAMERA is checked here; the "takePic1" dialog requests it with code 7700, and
            // the caller has to call takePicture again once it is granted.
            if (permissionResult == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("takePic1");
                return -1;//证明没成功拍照
            }
        }
        // Removing any old file lets the existence check in getImageResultByData yield "-1" after
        // a cancelled capture, instead of an earlier image at the same path.
        FileUtils.deleteFileByPath(filePath);
        fileName = FileUtils.getFileNameByPath(filePath);
        // Type 1 passes the target path to the built-in camera in the "dirAndFile" extra, using
        // CameraActivity from Android 7.0 and CardCameraActivity below that.
        if (type == 1) {
            Intent takePhotoIntent = new Intent();
            takePhotoIntent.putExtra("dirAndFile", filePath);
            if (buildCode >= Build.VERSION_CODES.N) {
                takePhotoIntent.setClass(activity, CameraActivity.class);
            } else {
                takePhotoIntent.setClass(activity, CardCameraActivity.class);
            }
            activity.startActivityForResult(takePhotoIntent, 9990);
        } else {
            Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            File dirAndFile = new File(filePath);
            dirAndFile.getParentFile().mkdirs();
            Uri imageUri;
            if (buildCode >= Build.VERSION_CODES.N) {
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
                imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".cfmmc.fileprovider", dirAndFile);//通过FileProvider创建一个content类型的Uri
            } else {
                imageUri = Uri.fromFile(dirAndFile);
            }
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//将拍取的照片保存到指定URI
            activity.startActivityForResult(takePhotoIntent, 9990);
        }
        // The code is returned at once; the image itself arrives later through onActivityResult.
        return 9990;
    }

    /**
     * Stores the name and camera type and shows the bottom sheet with the full target path; the
     * Activity must be an AppCompatActivity, or the cast throws ClassCastException.
     */
    public void photoSelectDialog(String dirName, int type) {
        String filePath = FileUtils.getExternalDirectory(activity.getApplicationContext()) + "/img/";
        fileName = dirName + ".jpg";
        pictureType = type;
        PhotoBottomDialog.newInstance(fileName, type, filePath + fileName).show(((AppCompatActivity) activity).getSupportFragmentManager());
    }

    /**
     * Maps the key to the dialog's message and description; an unknown key leaves both empty and
     * makes the OK button request nothing.
     */
    public final void showPermissionDialog(final String permissionType) {
        NormalDialog.Builder builder = new NormalDialog.Builder(activity);
        String msg = "";
        String des = "";
        if ("qrCode".equals(permissionType)) {
            msg = "camera";
            des = "相机";
        } else if ("takePic1".equals(permissionType)) {
            msg = "camera";
            des = "相机";
        } else if ("takePic0".equals(permissionType) || "takePic2".equals(permissionType)) {
            msg = "cameraStore";
            des = "相机和存储";
        } else if ("picLib".equals(permissionType)) {
            msg = "lib";
            des = "相册";
        }
        builder.setMsg(msg);
        builder.setDes(des);
        builder.setOk("知 道 了");
        builder.setType(NormalDialog.TYPE_PERMISSION);
        builder.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request codes are 7704 scan, 7700 camera, 7702 camera plus storage, 7701 storage
                // only and 7703 album; the host tells results apart by these. A null
                // permissionType throws NullPointerException here, because a switch on a null
                // string does.
                switch (permissionType) {
                    case "qrCode":
                        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 7704);  //扫一扫
                        break;
                    case "takePic1":

                        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 7700);
                        break;
                    case "takePic0":
                        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7702);
                        break;
                    // "takePic2" shares the camera-and-storage text with "takePic0" but asks only
                    // for storage.
                    case "takePic2":
                        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7701);
                        break;
                    case "picLib":
                        PermissionHelper.requestPermissions(activity, new String[]{albumPermission()}, 7703);
                        break;
                }
            }
        });
        NormalDialog dialog = builder.create();
        dialog.show();
    }

    public void setWritePadResult(WritePadResult writePadResult) {
        this.writePadResult = writePadResult;
    }

    /**
     * For example, with fileName "idFront" the first call builds ".../img/idFront.jpg"; later
     * calls reuse that path even if fileName has changed.
     */
    public int takePicture() {
        if ("".equals(picturePath)) {
            String filepath = FileUtils.getExternalDirectory(activity.getApplicationContext()) + "/img/";
            picturePath = filepath + fileName + ".jpg";
        }
        return takePicture(picturePath, pictureType);
    }

    /**
     * 拍照或相册图片 压缩后获取base64
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @param idCardHeight
     * @param idCardWidth
     * @param mQuality
     * @return base64结果，失败时返回"-1"
     */
    public String getImageResultByData(int requestCode, int resultCode, Intent data,
                                       int idCardHeight, int idCardWidth, int mQuality) {
        // The string "-1" is the failure value, kept unless compression succeeds.
        String backResult = "-1";
        // Only camera and album results are compressed; a scan result (9992) returns "-1".
        if (requestCode == 9990 || requestCode == 9991) {
            String picPath = getResultByData(requestCode, resultCode, data);
            if (!"".equals(picPath)) {
                try {
                    File imageFile = new File(picPath);
                    // A cancelled camera capture leaves no file, so this check turns it into "-1".
                    if (imageFile.exists() && imageFile.length() > 0) {
                        String imageName = imageFile.getName().toLowerCase();
                        // The name is lowercased, so "IMG.JPG" is accepted, while a ".png" picked
                        // from the album returns "-1".
                        int index = imageName.indexOf(".jpg");
                        if (index > -1) {
                            backResult = ImageUtil.compressToBase64(imageFile, idCardHeight, idCardWidth, mQuality);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from compression, leaves the result at "-1".
                    e.printStackTrace();
                }
            }
        }
        return backResult;
    }

    /**
     * 获取拍照、相册图片路径或二维码结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public String getResultByData(int requestCode, int resultCode, Intent data) {
        // resultCode is not read. Album results resolve the returned content URI to an absolute
        // path. Camera results ignore data and rebuild the path from fileName, since the system
        // camera writing to EXTRA_OUTPUT supplies no data URI.
        if (requestCode == 9990 || requestCode == 9991) {
            if (requestCode == 9991) {
                // data is null when picking is cancelled.
                if (data == null) return "";
                Uri uri = data.getData();
                try {
                    return ImagePathUtil.getImageAbsolutePath(activity, uri);
                } catch (Exception e) {
                    // On failure control falls through to the final return of "".
                    e.printStackTrace();
                }
            } else {
                try {
                    return FileUtils.getExternalDirectory(activity.getApplicationContext()) + "/img/" + fileName + ".jpg";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 9992) {
            if (data == null) return "";
            // The scanned text is read from the "result" extra; getStringExtra returns null if
            // that extra is absent.
            return data.getStringExtra("result");
        }
        return "";
    }

    /**
     * 扫描
     */
    public int qrCode() {
        // Same permission sequence as takePicture, using the "qrCode" dialog and request code
        // 7704.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0申请权限
            int permissionResult = PermissionChecker.check(activity, Manifest.permission.CAMERA);
            if (PermissionHelper.shouldShowRationale(activity, Manifest.permission.CAMERA)) {
                Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
            }
            if (permissionResult == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("qrCode");
                return -1;
            }
        }
        Intent qrCodeIntent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(qrCodeIntent, 9992);
        return 9992;
    }

    /** READ_MEDIA_IMAGES exists from Android 13; before it the album needs READ_EXTERNAL_STORAGE. */
    private static String albumPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * 相册
     */
    public int libPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0申请权限
            String permissionPicture = albumPermission();
            // Only the read permission that fits this Android version is checked.
            int permissionResult = PermissionChecker.check(activity, permissionPicture);
            if (PermissionHelper.shouldShowRationale(activity, permissionPicture)) {
                Toast.makeText(activity, "相册需授权", Toast.LENGTH_SHORT).show();
            }
            if (permissionResult == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog("picLib");
                return -1;
            }
        }
        // ACTION_PICK on the external images collection returns a content URI, which
        // getResultByData resolves under code 9991.
        Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
        albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(albumIntent, 9991);
        return 9991;
    }

}
