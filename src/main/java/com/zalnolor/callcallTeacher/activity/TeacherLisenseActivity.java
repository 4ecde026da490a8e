/*
 * Lets a teacher replace a license picture and an ID picture, then submit both to the server.
 * Tapping either image sets mTakeLisensePic to pick the target slot and opens a bottom popup
 * offering camera or gallery. The result returns through onActivityResult to dealTakePhoto or
 * dealAlbum, which compress the image, preview it with Picasso and upload it at once through
 * uploadPictures. A successful upload stores the returned server path for that slot and marks it
 * uploaded. The title bar button submits changeTeacherInfo only when both slots were uploaded, and
 * on success caches the full URLs through CommonUtil.
 */
package com.zalnolor.callcallTeacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.ImageCompress;
import com.zalnolor.util.PhotoUtil;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.androidannotations.annotations.Click;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity
public class TeacherLisenseActivity extends Activity {
    @ViewById
    RelativeLayout titleLayout;
    /**
     * Not injected: found by id inside the title bar layout in onCreate.
     */
    TextView titleText;
    @ViewById
    ImageView take_lisense_picture_btn, lisense_picture_preview;
    @ViewById
    ImageView take_id_picture_btn, id_picture_preview;
    Button uploadButton;
    
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    static final int REQUEST_IMAGE_CAMERA = 1;
    static final int REQUEST_IMAGE_ALBUM = 2;
    /**
     * Dimming view shown while the picker popup is open and hidden by the popup's dismiss
     * listener; its visibility also stops a second popup from opening.
     */
    @ViewById
    View image_picker_popup_mask;
    private PopupWindow mImagePickerPop;
    /**
     * Compressed copy made by ImageCompress.scal; its path, not the source image's path, is what
     * gets uploaded.
     */
    private File scaledFile;
    // Kept in the instance state, with mTakeLisensePic, for a camera result that reaches a
    // recreated activity.
    @InstanceState
    Uri uri;
    /**
     * Created on the first upload and reused; its listener is replaced on every upload.
     */
    FileInterfaces mUploadInterface;
    /**
     * Progress dialog rebuilt for each upload and cancelled by the upload callback on both success
     * and failure.
     */
    SweetAlertDialog mDialog;
    
    /**
     * True while the license slot is the target, false for the ID slot; it is read again when the
     * upload response arrives, so it must still name the same slot then.
     */
    @InstanceState
    boolean mTakeLisensePic = false;
    
    /**
     * Set only by a successful upload callback; together with mLisensePictureUploaded it gates the
     * submit button.
     */
    boolean mIdPictureUploaded = false;
    /**
     * Starts as the URL from the launching intent, then is overwritten by the server filePath
     * after an upload; this is the value sent by changeTeacherInfo.
     */
    String mOriginalIdPicturePath = "";
    /**
     * Local path of the compressed picture chosen in this activity instance; non-empty means a new
     * ID picture was picked. Not saved in instance state, so recreation resets it to empty.
     */
    String mNewIdPicturePath = "";
    
    boolean mLisensePictureUploaded = false;
    String mOriginalLisensePicturePath = "";
    String mNewLisensePicturePath = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teacherlisense);
        
        ImageView backIcon = (ImageView) titleLayout.findViewById(R.id.left_icon);  //左边按钮
        backIcon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        titleText = (TextView) titleLayout.findViewById(R.id.text);
        titleText.setText(R.string.teacher_lisense_title);
        
        uploadButton = (Button) titleLayout.findViewById(R.id.right_button);
        uploadButton.setText(R.string.upload_btn_text);
        uploadButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Unless both pictures were uploaded in this session, the tap is silently ignored.
                if(mLisensePictureUploaded && mIdPictureUploaded) {
                    UserInterfaces userInterfaces = new UserInterfaces(TeacherLisenseActivity.this);
                    userInterfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
                        
                        @Override
                        public void onRequestFinished(Object result, String errInfo) {
                            if (errInfo == null) {
                                Toast.makeText(TeacherLisenseActivity.this, getString(R.string.modify_userinfo_success), Toast.LENGTH_LONG).show();
                                // The cached URL is FILE_URL_PREFIX followed by the
                                // server-relative filePath that the upload returned.
                                String pathPrefix = CommonUtil.FILE_URL_PREFIX;
                                CommonUtil.setUserInfoLisensePicUrl(TeacherLisenseActivity.this, pathPrefix + mOriginalLisensePicturePath);
                                CommonUtil.setUserInfoIdPicUrl(TeacherLisenseActivity.this, pathPrefix + mOriginalIdPicturePath);
                            } else {
                                Toast.makeText(TeacherLisenseActivity.this, getString(R.string.modify_userinfo_failed), Toast.LENGTH_LONG).show();
                                Log.e("changeTeacherInfo", errInfo);
                            }
                        }
                    });
                    // The current introduction is read from CommonUtil and sent along, so it is
                    // resent unchanged with the two new picture paths.
                    userInterfaces.changeTeacherInfo(mOriginalLisensePicturePath, mOriginalIdPicturePath, CommonUtil.getTeacherIntroduction(TeacherLisenseActivity.this));
                }
            }
        });
        // Hidden until both new pictures have been picked; dealTakePhoto and dealAlbum reveal it.
        uploadButton.setVisibility(View.GONE);
        
        // getExtras() is dereferenced directly, so the activity must be started with extras; a
        // missing key yields an empty string.
        mOriginalLisensePicturePath = getIntent().getExtras().getString("teacher_lisense_picture", "");
        mOriginalIdPicturePath = getIntent().getExtras().getString("id_picture", "");
        
        // Only a non-empty URL is loaded; otherwise the preview keeps its layout visibility.
        if(mOriginalLisensePicturePath.length() > 0)  {
            Picasso.with(this).load(mOriginalLisensePicturePath).into(lisense_picture_preview);
            lisense_picture_preview.setVisibility(View.VISIBLE);
        }
        if(mOriginalIdPicturePath.length() > 0)  {
            Picasso.with(this).load(mOriginalIdPicturePath).into(id_picture_preview);
            id_picture_preview.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Opens a connection to url on the calling thread and decodes the whole response body into a
     * Bitmap; returns null when an IOException occurs or the stream cannot be decoded.
     */
    public Bitmap returnBitMap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Shows the progress dialog, then uploads the file at path. The V2 listener turns the raw HTTP
     * result into a (filePath, errInfo) pair, and callback applies it to whichever slot
     * mTakeLisensePic names.
     */
    private void uploadPictures(String path) {
        if(mUploadInterface == null) {
            mUploadInterface = new FileInterfaces(this);
        }
        showUploadingStatus();

        final IServerInterfaceCallBack callback = new IServerInterfaceCallBack() {
            
            @Override
            public void onRequestFinished(Object result, String errInfo) {
                if (errInfo == null) {
                    if(mTakeLisensePic) {
                        // The server path replaces the intent URL, so a later submit sends the
                        // newly uploaded file.
                        mOriginalLisensePicturePath = (String) result;
                        mLisensePictureUploaded = true;
                        lisense_picture_preview.setVisibility(View.VISIBLE);
                    } else {
                        mOriginalIdPicturePath = (String) result;
                        mIdPictureUploaded = true;
                        id_picture_preview.setVisibility(View.VISIBLE);
                    }
                    mDialog.cancel();
                } else {
                    mDialog.cancel();
                    // Every error from the listener below is either "timeout" or starts with
                    // "status:", so each failure shows one of these two toasts.
                    if(errInfo.equals("timeout")) {
                        Toast.makeText(TeacherLisenseActivity.this, "网络超时", Toast.LENGTH_LONG).show();
                    } else if(errInfo.startsWith("status:")) {
                        Toast.makeText(TeacherLisenseActivity.this, "上传失败", Toast.LENGTH_LONG).show();
                        Log.e("zhu", "uploadImgFile, " + errInfo);
                    }
                }
            }
        };
        mUploadInterface.setOnRequestFinishedListener(new IServerInterfaceCallBack_V2() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    // The body must be JSON with statusCode and filePath. If statusCode equals
                    // RESULT_CODE_OK, errInfo is null; any other code, for example 500, gives
                    // "status:500". A missing statusCode throws JSONException and lands in the
                    // catch.
                    JSONObject res = new JSONObject(new String(arg2));
                    callback.onRequestFinished(res.optString("filePath"), res.getInt("statusCode") == CommonUtil.RESULT_CODE_OK ? null : "status:" + res.getInt("statusCode"));
                } catch (JSONException e) {
                    // An unparsable body is reported as "status:200; response:" plus the raw text,
                    // which shows the upload-failed toast.
                    callback.onRequestFinished(null, "status:200; response:" + new String(arg2));
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // A connect timeout is recognised by the exception's class name at the start of
                // toString(); every other failure becomes "status:" plus the HTTP code.
                callback.onRequestFinished(null, arg3.toString().startsWith("org.apache.http.conn.ConnectTimeoutException") ? "timeout" : "status:" + arg0);
            }
        });
        // The listener is set before the request starts, so the response cannot arrive without a
        // handler.
        mUploadInterface.uploadFile(new File(path));
    }
    
    private void showUploadingStatus() {
        // Not cancelable, so the user cannot dismiss the dialog while the upload is running; only
        // the callback closes it.
        mDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        mDialog.getProgressHelper().setBarColor(Color.parseColor("#21b11e"));
        mDialog.setTitleText("正在上传");
        mDialog.setCancelable(false);
        mDialog.show();
    }
    
    /**
     * Bound by method name to the view with the same id; the target slot is set before the picker
     * opens so every later step acts on the ID picture.
     */
    @Click
    public void take_id_picture_btn() {
        mTakeLisensePic = false;
        showImagePickerPopupWindows();
    }
    
    @Click
    public void take_lisense_picture_btn() {
        mTakeLisensePic = true;
        showImagePickerPopupWindows();
    }
    
    public void showImagePickerPopupWindows() {
        // While the mask is visible a popup is already showing, so repeat taps do nothing.
        if (image_picker_popup_mask.getVisibility() != View.VISIBLE) {
            image_picker_popup_mask.setVisibility(View.VISIBLE);
            RelativeLayout imagePickerLayout = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.image_select_method_popup, null);
            TextView camera = (TextView) imagePickerLayout.findViewById(R.id.camera_select_item);
            camera.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismissing first also hides the mask through the dismiss listener before the
                    // other app starts.
                    mImagePickerPop.dismiss();
                    openCamera();
                }
            });
            TextView gallary = (TextView) imagePickerLayout.findViewById(R.id.gallary_select_item);
            gallary.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mImagePickerPop.dismiss();
                    openAlbum();
                }
            });
            TextView cancel = (TextView) imagePickerLayout.findViewById(R.id.cancel_select_item);
            cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mImagePickerPop.dismiss();
                }
            });
            // Built fresh on each opening and sized full width, wrap height, anchored at the
            // bottom of the upload layout.
            mImagePickerPop = new PopupWindow(imagePickerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mImagePickerPop.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    image_picker_popup_mask.setVisibility(View.GONE);
                }
            });
            mImagePickerPop.setFocusable(true);
            mImagePickerPop.setOutsideTouchable(true);
            mImagePickerPop.setTouchable(true);
            // PopupWindow needs a background drawable for outside touches to dismiss it on older
            // platform versions; a transparent one keeps the look unchanged.
            mImagePickerPop.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.transparentcolor)));
            mImagePickerPop
                    .showAtLocation((View) findViewById(R.id.teacher_lisense_upload_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mImagePickerPop.update();
        }
    }

    
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output file gets a millisecond timestamp name under /callcall/; uri is instance
        // state so dealTakePhoto can still find it if the activity is recreated during capture.
        uri = PhotoUtil.createImageFile(this, "/callcall/",
                Long.toString(System.currentTimeMillis()), "jpg");

        // With no camera app to handle the intent, nothing starts and the tap has no effect.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA);
        }
    }
    
    private void openAlbum() {

        Intent takePictureIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_ALBUM);
        }
    }
    
    /**
     * Reads the full-size photo the camera wrote to uri and writes a compressed copy with a new
     * timestamp name; a null result means nothing is previewed, uploaded or recorded.
     */
    private void dealTakePhoto() {
        scaledFile = ImageCompress.scal(uri, this, "/callcall/",
                Long.toString(System.currentTimeMillis()), "jpg");
        if (scaledFile != null) {
            new File(uri.getPath());
            BitmapFactory.decodeFile(scaledFile.getAbsolutePath());

            // The preview and upload go to the slot chosen before the picker opened.
            if(mTakeLisensePic) {
                mNewLisensePicturePath = scaledFile.getPath();

                Picasso.with(this).load(scaledFile).into(lisense_picture_preview);

                uploadPictures(mNewLisensePicturePath);
            } else {
                mNewIdPicturePath = scaledFile.getPath();
                
                Picasso.with(this).load(scaledFile).into(id_picture_preview);
                
                uploadPictures(mNewIdPicturePath);
            }
            // The submit button appears only after both slots got a new picture in this instance;
            // previews of the original URLs don't count.
            if(mNewLisensePicturePath.length() > 0 && mNewIdPicturePath.length() > 0) {
                uploadButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Resolves the gallery content URI to a file path through the DATA column, then rebuilds a
     * file URI for ImageCompress. Without a path, ImageCompress reads the content URI itself.
     */
    private void dealAlbum(Intent data) {
        uri = data.getData();
        String[] proj = { MediaStore.Images.Media.DATA };        
        Cursor cursor = getContentResolver().query(uri, proj, null, null,        null);        
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);        
        cursor.moveToFirst();        
        // The DATA column holds a file path; the check below keeps the content URI when it comes
        // back null or empty.
        String path = cursor.getString(column_index);        
        cursor.close();
        System.out.println("path:" + path);        
        if (path != null && path.length() > 0) {
            File imageFile = new File(path);    
            uri = Uri.fromFile(imageFile);
        }
        scaledFile = ImageCompress.scal(uri, this,
                "/callcall/", Long.toString(System.currentTimeMillis()),
                "jpg");
        if (scaledFile != null) {

            if(mTakeLisensePic) {
                mNewLisensePicturePath = scaledFile.getPath();
                
                Picasso.with(this).load(scaledFile).into(lisense_picture_preview);

                uploadPictures(mNewLisensePicturePath);
            } else {
                mNewIdPicturePath = scaledFile.getPath();
                
                Picasso.with(this).load(scaledFile).into(id_picture_preview);

                uploadPictures(mNewIdPicturePath);
            }
            // Same reveal rule as in dealTakePhoto: both new paths must be set.
            if(mNewLisensePicturePath.length() > 0 && mNewIdPicturePath.length() > 0) {
                uploadButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. The camera result carries no data to read,
        // because the photo was written to uri.
        if (requestCode == REQUEST_IMAGE_CAMERA && resultCode == RESULT_OK) {
            dealTakePhoto();
        } else if(requestCode == REQUEST_IMAGE_ALBUM && resultCode == RESULT_OK) {
            // A gallery result without a URI is only logged; dealAlbum reads the same URI again
            // from data.
            uri = data.getData();
            if(uri != null) {
                System.out.println(uri.getPath());
                dealAlbum(data);

            } else {
                System.out.println("uri为空");
            }
            
        }
    }
}
