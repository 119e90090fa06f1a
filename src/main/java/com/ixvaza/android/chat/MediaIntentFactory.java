package com.ixvaza.android.chat;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.util.DeviceUtils;
import com.ixvaza.android.util.PermissionUtil;
import com.ixvaza.android.util.StorageUtil;

import java.io.File;
import java.util.List;

/**
 * Utility class that provides static methods to create media (photo, video) related intents.
 * 媒体（照片，视频）的意图
 */
public class MediaIntentFactory {
  /**
   * Create a {@link Intent} to be used to start a camera activity to capture
   * image.
   * 获取相机照片的意图
   *
   * @param ctx Current Android context.
   * @param noMediaStorePermissionNeeded Indicator for whether a content URI is to be used for the output file.
   * @return A pair containing the capture image intent and the image file to be
   * used for saving captured image if needed,
   * <p>
   * null if unable to create a valid intent for image capture.
   */
  public static Pair<Intent, File> createImageCaptureIntent(Context ctx, boolean noMediaStorePermissionNeeded) {
    // Return null if no any application can handle the intent
    if (!DeviceUtils.canHandleIntent(ctx, MediaStore.ACTION_IMAGE_CAPTURE)) {
      return null;
    }

    // Construct a file needed if required to save full-size captured image.
    File fullSizeImgFile = null;
    // With no storage location there is no file to capture into, and a pair of two nulls is
    // returned; callers must tell this apart from a null return, which means no camera app.
    File imgStorageDir = StorageUtil.getMediaStorageLocation(ctx, "image");
    if (imgStorageDir != null) { //图片放置的文件位置
      String imgFileName = StorageUtil.createImageFileName(); //图片名称
      if (DalApplication.DEBUG) {
        String debugMsg = "File name to be used for captured image: " + imgFileName;
      }
      fullSizeImgFile = new File(imgStorageDir, imgFileName);
      if (DalApplication.DEBUG) {
        String debugMsg = "File to be used for captured image: " + fullSizeImgFile;
      }
    } else {
      return new Pair<Intent, File>(null, null);
    }

    // Initialize with default MediaStore.ACTION_IMAGE_CAPTURE intent.
    Intent captureImgIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    Uri fullSizeImgUri;
    // A content URI is needed when targeting API 23 or higher, or when the file sits in
    // app-private internal storage that a file URI cannot expose to the camera app.
    boolean captureMediaNeedsWriteStorage = (PermissionUtil.getTargetSdkVersion(ctx) >= 23)
        || (StorageUtil.isInPrivateInternalStorage(ctx, imgStorageDir.getPath()));

    // Add the URI where the captured picture or video is to be saved, if required.
    if (captureMediaNeedsWriteStorage && noMediaStorePermissionNeeded) {
      fullSizeImgUri = FileProvider.getUriForFile(ctx, "com.ixvaza.android.fileprovider", fullSizeImgFile);

      // From Lollipop on, the intent flag alone grants the camera app write access to the
      // EXTRA_OUTPUT URI.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Grant write access to the FileProvider URI through the intent flag.
        if (DalApplication.DEBUG) {
          String debugMsg = "Use content URI for image capture case 1, API level " + Build.VERSION.SDK_INT;
        }
        captureImgIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        // Pass the FileProvider URI as clip data as well and grant write access.
        if (DalApplication.DEBUG) {
          String debugMsg = "Use content URI for image capture case 2, API level " + Build.VERSION.SDK_INT;
        }
        // On Jelly Bean MR1 up to Lollipop, the flag only covers URIs carried in clip data, so the
        // URI is also set there.
        ClipData captureImgUriClipData = ClipData.newUri(ctx.getContentResolver(), "A photo", fullSizeImgUri);
        captureImgIntent.setClipData(captureImgUriClipData);
        captureImgIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else {
        // Grant URI access explicitly to every activity that can handle the intent.
        if (DalApplication.DEBUG) {
          String debugMsg = "Use content URI for image capture case 3, API level " + Build.VERSION.SDK_INT;
        }
        // On older releases the grant must go to each package that can handle the intent, with
        // both read and write access.
        List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(captureImgIntent,
            PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          if (DalApplication.DEBUG) {
            String debugMsg = "Use content URI for image capture case 3, packageName: " + packageName;
          }
          ctx.grantUriPermission(packageName, fullSizeImgUri,
              Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }
    } else {
      // Return a 'file://' Uri for the captured image file.
      fullSizeImgUri = Uri.fromFile(fullSizeImgFile);
    }

    if (DalApplication.DEBUG) {
      String debugMsg = "URI to be used for captured image: " + fullSizeImgUri;
    }
    // 把uri添加到intent当中
    captureImgIntent.putExtra(MediaStore.EXTRA_OUTPUT, fullSizeImgUri);

    // The file is returned with the intent so the caller can locate the captured image after the
    // camera finishes.
    return new Pair<Intent, File>(captureImgIntent, fullSizeImgFile);
  }

  /**
   * Create a {@link Intent} to be used to start a picker activity to pick
   * an image.
   *
   * @return An intent for picking a local image.
   */
  public static Intent createImagePickIntent() {
    // Opens a content picker limited to images, with EXTRA_LOCAL_ONLY restricting it to local
    // items.
    Intent getImgIntent = new Intent(Intent.ACTION_GET_CONTENT); //获取内容
    getImgIntent.setType("image/*"); // Image type

    //仅仅限制获取本地的图片
    getImgIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    return getImgIntent;
  }

  /**
   * Create a {@link Intent} to be used to start a camera activity to capture
   * a video.
   *
   * @return An Intent to be used to start a camera activity
   * to capture a video.
   */
  private static Pair<Intent, File> createVideoCaptureIntent(Context ctx, boolean noMediaStorePermissionNeeded) {
    Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    // 15728640 bytes is 15 × 1024 × 1024, so the recording is capped at 15 MB.
    captureVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15728640L); // 15 MB

    // Below Honeycomb no output file is set and the camera app chooses where to save.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return new Pair<Intent, File>(captureVideoIntent, null);
    } else {
      File videoFile = null;
      File videoStorageDir = StorageUtil.getMediaStorageLocation(ctx, "video");

      // A null file in the result means the camera app chooses the save location; the intent is
      // still usable.
      if (videoStorageDir == null) {
        // Return null for file used to store captured video.
        return new Pair<Intent, File>(captureVideoIntent, null);
      }

      // A file URI cannot be used for private internal storage.
      if (!noMediaStorePermissionNeeded && StorageUtil.isInPrivateInternalStorage(ctx, videoStorageDir.getPath())) {
        // Return null for file used to store captured video.
        return new Pair<Intent, File>(captureVideoIntent, null);
      }

      // Construct video file.
      String videoFileName = StorageUtil.createVideoFileName();
      if (DalApplication.DEBUG) {
        String debugMsg = "File name to be used if capturing video: " + videoFileName;
      }
      videoFile = new File(videoStorageDir, videoFileName);
      if (DalApplication.DEBUG) {
        String debugMsg = "File to be used for captured video: " + videoFile;
      }

      // Add the URI where the captured picture or video is to be saved, if required.
      Uri fullSizeVideoUri;

      // A content URI through the FileProvider is used here; otherwise a file URI.
      if (noMediaStorePermissionNeeded) {
        fullSizeVideoUri = FileProvider.getUriForFile(ctx, "com.ixvaza.android.fileprovider", videoFile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // Grant write access to the FileProvider URI through the intent flag.
          if (DalApplication.DEBUG) {
            String debugMsg = "Use content URI for video capture case 1, API level " + Build.VERSION.SDK_INT;
          }
          captureVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          // Pass the FileProvider URI as clip data as well and grant write access.
          if (DalApplication.DEBUG) {
            String debugMsg = "Use content URI for video capture case 2, API level " + Build.VERSION.SDK_INT;
          }
          ClipData captureVideoUriClipData = ClipData.newUri(ctx.getContentResolver(), "A video", fullSizeVideoUri);
          captureVideoIntent.setClipData(captureVideoUriClipData);
          captureVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
          // Grant URI access explicitly to every activity that can handle the intent.
          if (DalApplication.DEBUG) {
            String debugMsg = "Use content URI for video capture case 3, API level " + Build.VERSION.SDK_INT;
          }
          List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(captureVideoIntent,
              PackageManager.MATCH_DEFAULT_ONLY);
          for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (DalApplication.DEBUG) {
              String debugMsg = "Use content URI for video capture case 3, packageName: " + packageName;
            }
            ctx.grantUriPermission(packageName, fullSizeVideoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
        }
      } else {
        // Return a 'file://' Uri for the captured video file.
        fullSizeVideoUri = Uri.fromFile(videoFile);
      }

      if (DalApplication.DEBUG) {
        String debugMsg = "URI to be used for captured video: " + fullSizeVideoUri;
      }
      captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fullSizeVideoUri);

      return new Pair<Intent, File>(captureVideoIntent, videoFile);
    }
  }

  /**
   * Create a {@link Intent} chooser for picking and capturing a video.
   *
   * @param ctx Current Android context.
   * @param noMediaStorePermissionNeeded Indicator for whether a content URI is to be used for the output file.
   * @return A pair containing the intent chooser to be used to start a camera activity to capture a video,
   * as well as a video file for storing the recorded video if needed.
   */
  public static Pair<Intent, File> createVideoChooserIntent(Context ctx, boolean noMediaStorePermissionNeeded) {
    //获取视频文件
    Intent getVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
    getVideoIntent.setType("video/*"); // Video type

    // The picker is the main target and the camera capture is offered as an extra choice.
    Intent chooser = Intent.createChooser(getVideoIntent, "Select Source");
    File videoFile = null;

    // Attach the capture video intent if possible.
    if (DeviceUtils.canHandleIntent(ctx, MediaStore.ACTION_VIDEO_CAPTURE)) {
      // The caller's choice decides whether the capture intent uses a content URI or a file URI.
      Pair<Intent, File> videoCaptureIntent = createVideoCaptureIntent(ctx, noMediaStorePermissionNeeded);
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{videoCaptureIntent.first});
      videoFile = videoCaptureIntent.second;
    }

    return new Pair<Intent, File>(chooser, videoFile);
  }
}
