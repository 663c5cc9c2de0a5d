/*
 * Lets the user add a member with a photo, or replace or delete an existing member's photo, by
 * sending requests through FaceClient and waiting for the reply. The intent extras choose the
 * mode: a member name switches the screen from add to edit, where the name is fixed and a delete
 * option appears. Photos come from the camera or a content picker and are kept in faceBitmap,
 * which both the upload and the local save use. Requests run on short worker threads, and each
 * reply comes back as a CloudEvent on the main thread, which saves or deletes the local JPEG,
 * closes the screen and dismisses the loading dialog. While the screen is resumed, a handler
 * repeats a cloud wakeup call every 20 seconds.
 */
package com.privaria.ai;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.ai.socket.FaceClient;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.dialogs.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddMemberActivity extends Activity implements View.OnClickListener{
    private ImageView backView;
    private Button finishButton;
    private ImageView faceImage;
    private EditText nameEdit;
    private ImageView changeImage;
    private RelativeLayout faceImageLayout;
    private TextView takePhotoText;
    private TextView selectFromAlbumText;
    private TextView deleteText;

    /**
     * deviceId and userId are used only by the periodic wakeup call; faceDirPath is the directory
     * holding one JPEG per member, named after the member's display name.
     */
    private String deviceId;
    private String userId;
    private String faceDirPath;
    /**
     * memberName has the form id_name, e.g. "7_Ann": the part before the first underscore is
     * parsed as the numeric id, and the part after the last underscore is the display name.
     * memberNames is a comma-separated list in the same form and is used only to reject duplicate
     * names.
     */
    private String memberName;
    private String memberNames;
    /**
     * Set from the saved file in edit mode or from a camera or album result; it is compressed both
     * for the upload and for the local save.
     */
    private Bitmap faceBitmap = null;


    /**
     * Stays true unless a member name was passed in, in which case the screen edits that member.
     */
    private boolean addMode = true;

    LoadingDialog loadingDialog;

    /**
     * Holds the last picked content URI or the MediaStore entry created for a camera shot;
     * resolver is set only when a result arrives.
     */
    private Uri imageUri;
    private ContentResolver resolver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        // Must run before initViews, because addMode and memberName decide how the views are set
        // up, and before the first wakeup, which reads deviceId and userId.
        loadIntentExtras();
        // The first wakeup fires after 100 ms, and handleMessage reschedules it from then on.
        handler.sendMessageDelayed(handler.obtainMessage(2,1, 0),100);
        initViews();
        //注册EventBus
        EventBus.getDefault().register(this);
    }

    private void loadIntentExtras(){
        deviceId = getIntent().getStringExtra("deviceid");
        // Falls back to an empty string when no user id has been stored.
        userId = PreferenceManager.getDefaultSharedPreferences(this).getString("userid","");
        faceDirPath = getIntent().getStringExtra("facedirpath");
        memberName = getIntent().getStringExtra("membername");
        memberNames = getIntent().getStringExtra("membernames");
        // Any non-null name, even an empty one, puts the screen into edit mode.
        if (memberName!=null){
            addMode = false;
        }
    }

    private void initViews(){
        loadingDialog = new LoadingDialog(this);
        backView = (ImageView) findViewById(R.id.back);
        finishButton = (Button) findViewById(R.id.finish);
        faceImage = (ImageView) findViewById(R.id.face_img);
        changeImage = (ImageView) findViewById(R.id.change_img);
        faceImageLayout = (RelativeLayout) findViewById(R.id.face_img_layout);
        takePhotoText = (TextView) findViewById(R.id.takephoto);
        takePhotoText.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG );
        selectFromAlbumText = (TextView) findViewById(R.id.select_from_album);
        selectFromAlbumText.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG );
        nameEdit = (EditText) findViewById(R.id.name_edit);
        // In edit mode the name field is read-only, and a tap on it reaches the name_edit case,
        // which shows a toast instead of allowing an edit.
        if (!addMode){
            deleteText = (TextView) findViewById(R.id.delete_face);
            deleteText.setOnClickListener(this);
            // Uses the last underscore-separated part, so "12_Ann_Lee" shows "Lee" and loads
            // faceDirPath/Lee.jpg.
            String[] s_member = memberName.split("_");
            String name = s_member[s_member.length-1];
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
            nameEdit.setCursorVisible(false);
            nameEdit.setFocusable(false);
            nameEdit.setFocusableInTouchMode(false);
            nameEdit.setOnClickListener(this);
            faceBitmap = BitmapFactory.decodeFile(faceDirPath + File.separator + name + ".jpg");
            // If the file is missing or cannot be decoded, a placeholder is shown and faceBitmap
            // stays null until a new photo is picked.
            if (faceBitmap==null){
                faceImage.setImageResource(R.drawable.img_header);
            }else {
                faceImage.setImageBitmap(faceBitmap);
            }
            // Edit mode starts with the existing photo showing and the pick options hidden;
            // change_img brings the options back.
            faceImageLayout.setVisibility(View.VISIBLE);
            takePhotoText.setVisibility(View.GONE);
            selectFromAlbumText.setVisibility(View.GONE);
            deleteText.setVisibility(View.VISIBLE);
        }
        backView.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        takePhotoText.setOnClickListener(this);
        selectFromAlbumText.setOnClickListener(this);
        changeImage.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Types 34 and 35 are posted by FaceClient after an add or a photo-change reply, and 36 after
     * a delete reply; the MAIN thread mode lets the handler touch views and finish the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event){
        //在主线程中回调
        if (event!=null){
            // Writes the current bitmap at full JPEG quality to faceDirPath/<name>.jpg, the same
            // path initViews reads in edit mode, and replaces any earlier file with that name.
            if (event.getType() == 34 || event.getType() == 35){
                try {
                    String name = nameEdit.getText().toString();
                    FileOutputStream outputStream = new FileOutputStream(new File(faceDirPath, name + ".jpg"));
                    faceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    finish();
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a delete reply, the local JPEG for the displayed name is removed if it exists.
            if (event.getType() == 36){
                String name = nameEdit.getText().toString();
                File file = new File(faceDirPath, name + ".jpg");
                if (file.exists()){
                    file.delete();
                }
                finish();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            // In add mode the name must be non-empty, must not match the display name of any entry
            // in memberNames, and a photo must be picked. For example, with memberNames
            // "7_Ann,12_Bob", "Bob" is rejected and "Bo" is accepted.
            case R.id.finish:
                if (addMode){
                    final String name = nameEdit.getText().toString();
                    if (name.isEmpty()){
                        VEyesApplication.showToast("名字不能为空");
                        return;
                    }else {
                        if (memberNames != null && !TextUtils.isEmpty(memberNames)) {
                            String s_members[] = memberNames.split(",");
                            for (int i = 0; i < s_members.length; i++) {
                                String s_member[] = s_members[i].split("_");
                                if (name.equals(s_member[s_member.length - 1])) {
                                    VEyesApplication.showToast("名字已存在");
                                    return;
                                }
                            }
                        }
                    }
                    if (faceBitmap == null) {
                        VEyesApplication.showToast("没有图片");
                        return;
                    }
                    // The socket write runs off the main thread; the dialog shown below stays up
                    // until the reply event dismisses it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FaceClient.getInstance().addVip(name, getFaceImageBytes());
                        }
                    },"AddVIP_thread").start();
                }else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the id before the first underscore is sent, so "7_Ann" sends 7.
                            int id = Integer.valueOf(memberName.split("_")[0]).intValue();
                            FaceClient.getInstance().modifyVipPhoto(id, getFaceImageBytes());
                        }
                    },"ModifyVIP_thread").start();
                }
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                break;
            // Deletion is done by id only; the name is used later, when the reply arrives, to
            // remove the local file.
            case R.id.delete_face:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int id = Integer.valueOf(memberName.split("_")[0]).intValue();
                        FaceClient.getInstance().deleteVip(id);
                    }
                },"DeleteVIP_thread").start();
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                break;
            case R.id.name_edit:
                VEyesApplication.showToast("暂不支持修改名称");
                return;
            case R.id.takephoto:
                // The camera is launched right away only when all permissions are held; otherwise
                // it is launched once all requested permissions are granted.
                if (hasAllPermissions()) {
                    launchCamera();
                } else {
                    requestStoragePermissions();
                }
                break;
            // Opens a content picker for any image type with request code 1; the chosen image is
            // handled in onActivityResult.
            case R.id.select_from_album:
                requestStoragePermissions();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 1);
                break;
            // Hides the current photo and shows the two pick options again; faceBitmap keeps the
            // old image until a new one arrives.
            case R.id.change_img:
                faceImageLayout.setVisibility(View.GONE);
                takePhotoText.setVisibility(View.VISIBLE);
                selectFromAlbumText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * On Android 6.0 and later, if any of the three permissions is missing, all three are
     * requested with request code 2 and the answer arrives in onRequestPermissionsResult. Below
     * 6.0 this does nothing, because those permissions are granted at install.
     */
    public void requestStoragePermissions(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            String[] permissionsString = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            List<String> deniedPermissionList = new ArrayList<>();
            deniedPermissionList.clear();
            for (int i = 0; i < permissionsString.length; i++) {
                if (checkSelfPermission(permissionsString[i]) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permissionsString[i]);
                }
            }
            if (deniedPermissionList.size() > 0) {
                requestPermissions(permissionsString, 2);
            }
        }
    }

    /**
     * Below Android 6.0 this returns true, because permissions are granted at install.
     */
    private boolean hasAllPermissions(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            String[] permissionsString = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            for (int i = 0; i < permissionsString.length; i++) {
                if (checkSelfPermission(permissionsString[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compresses at quality 80 for the upload, lower than the 100 used for the local save; returns
     * null if compression throws, for example when no bitmap is set.
     */
    private byte[] getFaceImageBytes(){
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            faceBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission request code 2 is a separate channel from the camera's activity request code
        // 2.
        if (2 == requestCode) {
            boolean hasDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasDenied = true;
                }
            }
            // The camera opens only if no permission in the result was denied.
            if (!hasDenied) {
                launchCamera();
            }
        }
    }

    /**
     * Each message 2 calls wakeup with 30 and schedules the next message 20 seconds later;
     * removeMessages first drops any pending copy, so only one chain runs.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                removeMessages(2);
                CloudUtil.getInstance().wakeup(deviceId, userId, 30);
                Message msg0 = obtainMessage(2);
                sendMessageDelayed(msg0, 20 * 1000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the chain after onPause cleared it; the check avoids starting a second chain
        // while the message from onCreate is still pending.
        if (!handler.hasMessages(2)){
            handler.sendEmptyMessageDelayed(2,20*1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the wakeup calls while the screen is not in the foreground.
        handler.removeMessages(2);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data ){

        // Request code 1 is the album and 2 is the camera.
        if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
            resolver = getContentResolver();
            try {
                Bitmap image = null;
                // A result with no data URI is treated as a camera thumbnail in the "data" extra;
                // otherwise the image is decoded from the returned content URI. Any exception is
                // logged, and the previous image stays in place.
                if (data.getData() == null) {
                    image = (Bitmap) data.getExtras().get("data");
                } else {
                    imageUri = data.getData();
                    image = BitmapFactory.decodeStream(resolver.openInputStream(imageUri));
                }
                faceBitmap = image;
                faceImage.setImageBitmap(faceBitmap);
                faceImageLayout.setVisibility(View.VISIBLE);
                takePhotoText.setVisibility(View.GONE);
                selectFromAlbumText.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void launchCamera() {
        // Creates an empty JPEG entry in MediaStore, passes its path as the capture output and
        // keeps its URI in imageUri; the result returns with request code 2.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri.getPath());
        imageUri = photoUri;
        startActivityForResult(intent, 2);

    }
}
