package com.privaria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.pelvevan.veyes.R;
import com.privaria.gallery.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares photos and videos through the system share sheet, with FileProvider URIs for the app's
 * files.
 */
public class ShareHelper {
    private static final String TAG = "VEyes_ShareHelper";
    /**
     * FileProvider.getUriForFile needs this to match a provider authority declared for the app,
     * and the file to lie under one of that provider's configured paths.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.pelvevan.veyes.fileprovider";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static ShareHelper instance;

    public interface ShareCallback {
        void onPublishPermissionNeeded();
    }

    public static synchronized ShareHelper getInstance() {
        if (instance == null) {
            instance = new ShareHelper();
        }
        return instance;
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Gives the same result as getUriForFile.
     */
    public static Uri getFileUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    public void share(Activity activity, Uri uri) {
        shareUri(activity, uri);
    }

    public void shareUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(context, uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI; without this grant it can't open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent);
    }

    /**
     * Shares the local files; toWeixin: straight to WeChat when it is installed. Every caller
     * passes false as the first flag, whose other meaning the code doesn't show; it changes
     * nothing here.
     */
    public void shareFiles(Context context, List<FileInfo> files, boolean flag, boolean toWeixin) {
        if (files == null || files.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = null;
        for (FileInfo file : files) {
            // Every local path goes through FileProvider, so each file must lie under the
            // provider's configured paths.
            Uri uri = getUriForFile(context, new File(file.getLocalPath()));
            String fileType = mimeType(context, uri);
            type = type == null || type.equals(fileType) ? fileType : "*/*";
            uris.add(uri);
        }
        Intent intent;
        // A single URI is sent as one EXTRA_STREAM; several go as a list with
        // ACTION_SEND_MULTIPLE, the action that carries multiple streams.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When toWeixin is false or WeChat has no matching activity, the chooser is shown instead.
        // startInPackage has already cleared the package, so the chooser isn't limited to WeChat.
        if (toWeixin && startInPackage(context, intent, WEIXIN_PACKAGE)) {
            return;
        }
        startChooser(context, intent);
    }

    /**
     * Hands the file to the Facebook app when it is installed; without it the share can't
     * happen, which is reported as cancelled.
     */
    public void shareToFacebook(Context context, Uri uri, CallbackManager callbackManager,
                                FacebookCallback callback, ShareCallback shareCallback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(context, uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The only outcome reported is onCancel when the Facebook app can't take the intent; a
        // successful hand-off reports nothing.
        if (!startInPackage(context, intent, FACEBOOK_PACKAGE) && callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Publishing permission is asked through Facebook login, which this build doesn't have.
     */
    public void requestPublishPermission(Context context) {
        Log.w(TAG, "requestPublishPermission: no Facebook login available");
    }

    private boolean startInPackage(Context context, Intent intent, String packageName) {
        // resolveActivity tests whether the package has an activity for this intent. On no match
        // the package is cleared again so the caller can reuse the same intent, for example in the
        // chooser.
        intent.setPackage(packageName);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            start(context, intent);
            return true;
        }
        intent.setPackage(null);
        return false;
    }

    private void startChooser(Context context, Intent intent) {
        start(context, Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    private void start(Context context, Intent intent) {
        // Starting an activity from a context that isn't an Activity needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to share with", e);
        }
    }

    private String mimeType(Context context, Uri uri) {
        String type;
        if ("content".equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type == null ? "*/*" : type;
    }
}
