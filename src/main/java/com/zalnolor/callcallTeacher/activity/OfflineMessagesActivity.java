/*
 * Turns what the user sends from an InputLayout into message cards and hands each one to the
 * subclass. Text goes straight to showMessage. Audio and images are first uploaded through
 * FileInterfaces, and only a reply with RESULT_CODE_OK and a filePath reaches showMessage, which
 * calls addMessage and then inflates a card for the type. Images come from the camera or the album
 * through startActivityForResult; they are scaled into a new file, and its bounds give the
 * orientation before upload. Subclasses must call initMessageView after setContentView, because
 * the listener, back-key handling and onDestroy use the views it looks up.
 */
package com.zalnolor.callcallTeacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.plugins.inputLayout.InputLayout;
import com.zalnolor.plugins.inputLayout.OnOptionSelectedListener;
import com.zalnolor.plugins.inputLayout.SoundInfo;
import com.zalnolor.util.ImageCompress;
import com.zalnolor.util.PhotoUtil;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;

/**
 * Base of the screens that write an offline question or answer as a list of messages. Each text,
 * voice or image sent from the input bar becomes one message (voice and image once uploaded, with
 * their server path as the message); it is shown in the card layout the detail screens use and
 * handed to addMessage.
 */
public abstract class OfflineMessagesActivity extends BSActivity {
    /**
     * Request codes for image results; a subclass that starts other activities for a result needs
     * other codes and must pass unknown ones up to this class.
     */
    private final int REQUEST_IMAGE_CAMERA = 1;
    private final int REQUEST_IMAGE_ALBUM = 2;

    private LinearLayout mMessageLayout;
    private InputLayout mInputLayout;
    /**
     * File the camera is told to write to; kept in a field so onActivityResult can read the photo
     * back.
     */
    private Uri mPhotoUri;

    /**
     * Keeps one message: type text, voice or image; msg the text or the file's server path; time
     * the voice length in seconds; orientation the image's.
     */
    protected abstract void addMessage(String type, String msg, int time, String orientation);

    /**
     * Called after setContentView, whose layout holds message_layout and input_layout.
     */
    protected void initMessageView() {
        mMessageLayout = (LinearLayout) findViewById(R.id.message_layout);
        mInputLayout = (InputLayout) findViewById(R.id.input_layout);
        mInputLayout.setOnOptionSelectedListener(mOnOptionSelectedListener);
    }

    /**
     * Records the message first, then appends its card: a voice card shows the length, an image
     * card loads the uploaded path from the media server, and any other type, text included, shows
     * msg as plain text.
     */
    private void showMessage(String type, String msg, int time, String orientation) {
        addMessage(type, msg, time, orientation);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view;
        switch (type) {
            case "voice":
                view = inflater.inflate(R.layout.card_item_detail_audio_layout, mMessageLayout, false);
                ((TextView) view.findViewById(R.id.audio_length_textview)).setText(time + getString(R.string.record_len_end));
                break;
            case "image":
                view = inflater.inflate(R.layout.card_item_detail_image_layout, mMessageLayout, false);
                Picasso.with(this).load("http://media.example:8062/" + msg).placeholder(R.drawable.default_offline_pic)
                        .error(R.drawable.default_offline_pic).into((ImageView) view.findViewById(R.id.image_imageview));
                break;
            default:
                view = inflater.inflate(R.layout.card_item_detail_text_layout, mMessageLayout, false);
                ((TextView) view.findViewById(R.id.text_textview)).setText(msg);
                break;
        }
        mMessageLayout.addView(view);
    }

    /**
     * Uploads one file; type, time and orientation are captured by this upload's own listener and
     * reach showMessage only after a successful reply.
     */
    private void uploadFile(File file, final String type, final int time, final String orientation) {
        FileInterfaces fileInterfaces = new FileInterfaces(this);
        fileInterfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack_V2() {
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                SuperToastUtil.showSuperCardToast(OfflineMessagesActivity.this, R.string.status_message_upload_fail, SuperToastUtil.WarningToast, 2750, null);
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    // The body is read as a JSON object with statusCode and filePath; a parse
                    // error or a missing key lands in the catch.
                    JSONObject result = new JSONObject(new String(arg2));
                    if (result.getInt("statusCode") == CommonUtil.RESULT_CODE_OK) {
                        showMessage(type, result.getString("filePath"), time, orientation);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-OK status and a parse error both end in the same failure toast, and
                // nothing is added to the message list.
                onFailure(arg0, arg1, arg2, null);
            }
        });
        fileInterfaces.uploadFile(file);
    }

    private OnOptionSelectedListener mOnOptionSelectedListener = new OnOptionSelectedListener() {
        @Override
        public void onOptionSelected(int action, Object object, OnOptionSelectedListener.DataCallback callback) {
            switch (action) {
                case InputLayout.ACTION_SEND_TEXT:
                    // Empty text is dropped; text of only spaces is not trimmed and is kept.
                    if (!((String) object).isEmpty()) {
                        showMessage("text", (String) object, 0, null);
                    }
                    break;
                case InputLayout.ACTION_SEND_AUDIO:
                    SoundInfo soundInfo = (SoundInfo) object;
                    // The recording's length in seconds goes along as time.
                    uploadFile(new File(soundInfo.getFilePath()), "voice", soundInfo.getRecordTime(), null);
                    break;
                case InputLayout.ACTION_OPEN_CAMERA:
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each photo gets a new file named after the current time in milliseconds.
                    mPhotoUri = PhotoUtil.createImageFile(OfflineMessagesActivity.this, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
                    // If no app can handle the camera intent, nothing is started, though mPhotoUri
                    // has already been replaced.
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                        startActivityForResult(cameraIntent, REQUEST_IMAGE_CAMERA);
                    }
                    break;
                case InputLayout.ACTION_IMAGE_PICKER:
                    Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (albumIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(albumIntent, REQUEST_IMAGE_ALBUM);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and request codes that belong to subclasses are ignored here.
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_IMAGE_CAMERA && requestCode != REQUEST_IMAGE_ALBUM)) {
            return;
        }
        // The camera writes to mPhotoUri; the album hands back the picked image's Uri.
        Uri photoUri = requestCode == REQUEST_IMAGE_CAMERA ? mPhotoUri : data.getData();
        // Scaling writes a new file, again named by the time; a null result is treated as an
        // unusable photo.
        File scaledImageFile = ImageCompress.scal(photoUri, this, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
        if (scaledImageFile == null) {
            SuperToastUtil.showSuperCardToast(this, R.string.invalid_photo, SuperToastUtil.WarningToast, 2750, null);
            return;
        }
        // The scaled copy is upright, so its bounds give the orientation.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, so no bitmap is allocated for this check.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scaledImageFile.getPath(), options);
        // Wider than tall is horizontal; a square image such as 800 by 800 counts as portrait.
        uploadFile(scaledImageFile, "image", 0, options.outWidth > options.outHeight ? "horizontal" : "portrait");
    }

    @Override
    public void onBackPressed() {
        // Back first closes the input bar's option panel.
        if (!mInputLayout.handleBackKey()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the input bar release its image views once the screen is destroyed.
        mInputLayout.releaseAllImageViews();
    }
}
