package com.zalnolor.callcallTeacher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.OfflineAnswerMessage;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.plugins.inputLayout.InputLayout;
import com.zalnolor.plugins.inputLayout.OnOptionSelectedListener;
import com.zalnolor.plugins.inputLayout.SoundInfo;
import com.zalnolor.util.ImageCompress;
import com.zalnolor.util.PhotoUtil;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the offline question in the TAG_OFFLINE_QUESTION_ID extra. Each text, voice or image
 * sent from the input bar becomes one message of the answer (voice and image once uploaded); the
 * title's right text posts them all as one answer.
 */
public class AddOfflineAnswerActivity extends BSActivity {
    private final int REQUEST_IMAGE_CAMERA = 1;
    private final int REQUEST_IMAGE_ALBUM = 2;

    private Context mContext;
    private LinearLayout mMessageLayout;
    private InputLayout mInputLayout;
    private SweetAlertDialog mLoadingDialog;
    private Uri mPhotoUri;

    private String mOffID;
    private List<OfflineAnswerMessage> mOfflineAnswerMessageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_add_offline_answer);
        mOffID = getIntent().getStringExtra("TAG_OFFLINE_QUESTION_ID");
        initView();
    }

    private void initView() {
        ImageView backButton = (ImageView) findViewById(R.id.left_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.text);
        titleTextView.setText(getString(R.string.add_offline_answer_activity_title));
        TextView sendTextView = (TextView) findViewById(R.id.right_icon_text);
        sendTextView.setText(getString(R.string.add_offline_answer_activity_right_btn));
        sendTextView.setVisibility(View.VISIBLE);
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOfflineAnswerMessageList.isEmpty()) {
                    SuperToastUtil.showSuperCardToast(AddOfflineAnswerActivity.this, R.string.add_offline_answer_no_message_toast, SuperToastUtil.InformationToast, 2750, null);
                } else {
                    replyOfflineTopic();
                }
            }
        });

        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_replyofflinetopic));
        mLoadingDialog.setCancelable(false);

        mMessageLayout = (LinearLayout) findViewById(R.id.message_layout);
        mInputLayout = (InputLayout) findViewById(R.id.input_layout);
        mInputLayout.setOnOptionSelectedListener(mOnOptionSelectedListener);
    }

    private void replyOfflineTopic() {
        mLoadingDialog.show();
        OfflineInterfaces interfaces = new OfflineInterfaces(mContext);
        interfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
            @Override
            public void onRequestFinished(Object result, String status) {
                mLoadingDialog.dismiss();
                switch (Integer.valueOf(status)) {
                    case 900:
                        finish();
                        break;
                    default:
                        SuperToastUtil.showSuperCardToast(AddOfflineAnswerActivity.this, R.string.status_message_replyofflinetopic_fail, SuperToastUtil.WarningToast, 2750, null);
                        break;
                }
            }
        });
        interfaces.replyOfflineTopic(mOffID, mOfflineAnswerMessageList, null);
    }

    /**
     * Adds one message to the answer and shows it in the card layout the answer detail uses.
     */
    private void addMessage(String type, String msg, int time, String orientation) {
        OfflineAnswerMessage message = new OfflineAnswerMessage();
        message.setType(type);
        message.setMsg(msg);
        message.setTime(time);
        message.setOrientation(orientation);
        mOfflineAnswerMessageList.add(message);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view;
        switch (type) {
            case "voice":
                view = inflater.inflate(R.layout.card_item_detail_audio_layout, mMessageLayout, false);
                ((TextView) view.findViewById(R.id.audio_length_textview)).setText(time + getString(R.string.record_len_end));
                break;
            case "image":
                view = inflater.inflate(R.layout.card_item_detail_image_layout, mMessageLayout, false);
                Picasso.with(mContext).load("http://media.example:8062/" + msg).placeholder(R.drawable.default_offline_pic)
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
     * Uploads a voice or image file; its server path becomes the message.
     */
    private void uploadFile(File file, final String type, final int time, final String orientation) {
        FileInterfaces fileInterfaces = new FileInterfaces(mContext);
        fileInterfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack_V2() {
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                SuperToastUtil.showSuperCardToast(AddOfflineAnswerActivity.this, R.string.status_message_upload_fail, SuperToastUtil.WarningToast, 2750, null);
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    JSONObject result = new JSONObject(new String(arg2));
                    if (result.getInt("statusCode") == 900) {
                        addMessage(type, result.getString("filePath"), time, orientation);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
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
                    if (!((String) object).isEmpty()) {
                        addMessage("text", (String) object, 0, null);
                    }
                    break;
                case InputLayout.ACTION_SEND_AUDIO:
                    SoundInfo soundInfo = (SoundInfo) object;
                    uploadFile(new File(soundInfo.getFilePath()), "voice", soundInfo.getRecordTime(), null);
                    break;
                case InputLayout.ACTION_OPEN_CAMERA:
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    mPhotoUri = PhotoUtil.createImageFile(mContext, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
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
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The camera writes to mPhotoUri; the album hands back the picked image's Uri.
        Uri photoUri = requestCode == REQUEST_IMAGE_CAMERA ? mPhotoUri : data.getData();
        File scaledImageFile = ImageCompress.scal(photoUri, mContext, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
        if (scaledImageFile == null) {
            SuperToastUtil.showSuperCardToast(this, R.string.invalid_photo, SuperToastUtil.WarningToast, 2750, null);
            return;
        }
        // The scaled copy is upright, so its bounds give the orientation.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scaledImageFile.getPath(), options);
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
        mInputLayout.releaseAllImageViews();
    }
}
