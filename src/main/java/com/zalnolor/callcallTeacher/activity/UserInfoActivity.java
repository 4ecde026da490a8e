/*
 * Lets the signed-in user edit a profile (avatar, nickname, city, gender) and opens a separate
 * screen for teaching qualifications. initData reads the stored values through CommonUtil into
 * fields, and initView copies them into the views. Choosing an avatar goes from the popup to the
 * camera or gallery, then to a square crop, then to an upload whose callback replaces mAvatarPath
 * with the server path. Submit builds a UserInfo from the fields and mAvatarPath. A new avatar
 * reaches the server only if its upload callback has already run when submit is pressed.
 */
package com.zalnolor.callcallTeacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.Address;
import com.zalnolor.callcallTeacher.entity.ChangeUserInfoRes;
import com.zalnolor.callcallTeacher.entity.UserInfo;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.crop.Crop;
import com.zalnolor.util.NLog;
import com.zalnolor.util.PhotoUtil;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.CircleImageView;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BSActivity {
    /**
     * Request code for the camera capture; onActivityResult checks it next to Crop's own pick and
     * crop request codes.
     */
    private final static int REQUEST_IMAGE_CAMERA = 1;

    /**
     * Kept in a field because the camera result is handled without reading its intent:
     * onActivityResult crops the file this Uri names.
     */
    private Uri mTakePictureUri;

    private Context mContext;

    private InputMethodManager mInputMethodManager;

    private RelativeLayout mUserInfoLayout;

    private PopupWindow mImagePickerPopupWindow;
    private RelativeLayout mImagePickerLayout;
    private View mImagePickerMaskView;
    private TextView mOpenCameraTextView;
    private TextView mChooseFromAlbumTextView;
    private TextView mCancelTextView;

    private SweetAlertDialog mLoadingDialog;

    private CircleImageView mAvatarImageView;
    private EditText mNickNameEditText;
    private EditText mCityEditText;

    private RadioButton mMaleRadioButton;
    private RadioButton mFemaleRadioButton;

    private LinearLayout mTeachingQualificationLayout;

    private Button mSubmitButton;

    private String mAvatarPath = null;

    /**
     * Computed once from the stored gender and used to set both radio buttons, so exactly one of
     * them starts checked.
     */
    private boolean mInitMaleChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework requires window features to be requested before setContentView adds any
        // content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userinfo);

        mContext = UserInfoActivity.this;

        // Must run before initView, which reads mAvatarPath and mInitMaleChecked.
        initData();
        initView();
    }

    private void initData() {
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mAvatarPath = CommonUtil.getUserInfoAvatar(UserInfoActivity.this);
        if(!mAvatarPath.equals("") && !mAvatarPath.startsWith("http://")) {
            mAvatarPath = "http://files.example:8062/" + mAvatarPath;
        }

        // Case-insensitive match against the localized male label; any other stored value,
        // including an empty one, leaves female checked.
        mInitMaleChecked = CommonUtil.getUserInfoGender(mContext).equalsIgnoreCase(getResources().getString(R.string.userinfo_gender_male));
    }

    private void initView() {
        initTitleView();
        initDialog();
        initImagePickerView();

        mUserInfoLayout = (RelativeLayout) findViewById(R.id.userinfo_layout);
        // Touching the background hides the keyboard so the form fields are not covered.
        mUserInfoLayout.setOnTouchListener(mLayoutTouchListener);

        mAvatarImageView = (CircleImageView) findViewById(R.id.avatar_image);
        mAvatarImageView.setOnClickListener(mChooseAvatarListener);

        // With an empty path the layout's own image stays; otherwise Picasso shows the default
        // avatar while loading and if loading fails.
        if (!mAvatarPath.equalsIgnoreCase("")) {
            Picasso.with(UserInfoActivity.this).load(mAvatarPath).placeholder(R.drawable.default_student_avatar).error(R.drawable.default_student_avatar).into(mAvatarImageView);
        }

        mImagePickerMaskView = findViewById(R.id.image_picker_mask_view);
        mNickNameEditText = (EditText) findViewById(R.id.nickname_edittext);
        mNickNameEditText.setText(CommonUtil.getNick(mContext));
        mCityEditText = (EditText) findViewById(R.id.city_edittext);
        mCityEditText.setText(CommonUtil.getUserInfoCity(mContext));

        mMaleRadioButton = (RadioButton) findViewById(R.id.male_radiobutton);
        mMaleRadioButton.setChecked(mInitMaleChecked);
        mFemaleRadioButton = (RadioButton) findViewById(R.id.female_radiobutton);
        mFemaleRadioButton.setChecked(!mInitMaleChecked);

        mTeachingQualificationLayout = (LinearLayout) findViewById(R.id.teaching_qualification_layout);
        mTeachingQualificationLayout.setOnClickListener(mTeachingQualificationListener);

        mSubmitButton = (Button) findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(mSubmitListener);
    }

    private void initTitleView() {
        TextView tips = (TextView) findViewById(R.id.text);
        tips.setText(R.string.userinfo_page_title);
        ImageView mBackButton = (ImageView) findViewById(R.id.left_icon);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initDialog() {
        // The dialog cannot be cancelled by the user; only mSubmitCallback closes it once the
        // change request answers.
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_modify_userinfo));
        mLoadingDialog.setCancelable(false);
    }

    @SuppressLint("InflateParams")
    private void initImagePickerView() {
        // Inflated with no parent because it becomes the PopupWindow's content rather than part of
        // this layout.
        mImagePickerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.image_select_method_popup, null);
        mOpenCameraTextView = (TextView) mImagePickerLayout.findViewById(R.id.camera_select_item);
        mOpenCameraTextView.setOnClickListener(mOpenCameraListener);
        mChooseFromAlbumTextView = (TextView) mImagePickerLayout.findViewById(R.id.gallary_select_item);
        mChooseFromAlbumTextView.setOnClickListener(mChooseFromAlbumListener);
        mCancelTextView = (TextView) mImagePickerLayout.findViewById(R.id.cancel_select_item);
        mCancelTextView.setOnClickListener(mCancelListener);

        mImagePickerPopupWindow = new PopupWindow(mImagePickerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with a background drawable set, lets a touch
        // outside the popup or the back key dismiss it.
        mImagePickerPopupWindow.setFocusable(true);
        mImagePickerPopupWindow.setOutsideTouchable(true);
        mImagePickerPopupWindow.setTouchable(true);
        mImagePickerPopupWindow.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.transparentcolor)));
        mImagePickerPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether from an item click, cancel or an outside touch,
                // so the mask shown by showImagePickerPopupWindow never stays visible.
                mImagePickerMaskView.setVisibility(View.GONE);
            }
        });

    }

    private void showLoadingDialog() {
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    private OnTouchListener mLayoutTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The keyboard is only hidden when the input method is active. Returning true consumes
            // the touch.
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return true;
        }
    };

    private OnClickListener mTeachingQualificationListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, SupplementActivity.class);
            // Opens the supplement screen in its modify mode; this activity stays underneath and
            // is shown again when that one closes.
            intent.putExtra(SupplementActivity.SUPPLEMENT_VIEW_MODE, SupplementActivity.MODIFY_TEACHER_INFO);
            startActivity(intent);
        }
    };

    private OnClickListener mSubmitListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // City and nickname are trimmed. Gender is sent as the localized label of the checked
            // button. The nickname goes as its own argument rather than inside UserInfo.
            UserInfo userInfo = new UserInfo();
            Address addr = new Address();

            addr.setCity(mCityEditText.getText().toString().trim());
            userInfo.setAvatar(mAvatarPath);
            userInfo.setAddress(addr);
            userInfo.setGender(mMaleRadioButton.isChecked() ? getResources().getString(R.string.userinfo_gender_male) : getResources().getString(R.string.userinfo_gender_female));
            String nick = mNickNameEditText.getText().toString().trim();
            UserInterfaces userInterfaces = new UserInterfaces(mContext);
            userInterfaces.setOnRequestFinishedListener(mSubmitCallback);
            userInterfaces.changeUserInfo(userInfo, nick);
            // The request is started before the dialog shows; mSubmitCallback dismisses it
            // whatever the outcome.
            showLoadingDialog();
        }
    };

    private OnClickListener mChooseAvatarListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showImagePickerPopupWindow();
        }
    };

    private OnClickListener mOpenCameraListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissing first fires the popup's dismiss listener, which hides the mask before the
            // camera opens.
            mImagePickerPopupWindow.dismiss();
            openCamera();
        }
    };


    private OnClickListener mChooseFromAlbumListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mImagePickerPopupWindow.dismiss();
            // The gallery result comes back to onActivityResult under Crop.REQUEST_PICK.
            Crop.pickImage(UserInfoActivity.this);
        }
    };

    private OnClickListener mCancelListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mImagePickerPopupWindow.dismiss();
        }
    };

    /**
     * Closes the screen only after the success toast disappears, so the confirmation is seen
     * first.
     */
    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {

        @Override
        public void onDismiss(View view) {
            finish();
        }
    };

    private IServerInterfaceCallBack_V2 mUploadAvatarCallback = new IServerInterfaceCallBack_V2() {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed upload shows the same toast as a refused one. The avatar view still shows
            // the cropped image, but mAvatarPath keeps its old value.
            NLog.e("UserInfoActivity", "uploadImageFile onFailure arg3 = " + error.getMessage());
            NLog.e("UploadAvatar", "onFailure, Status: " + Integer.toString(statusCode));
            SuperToastUtil.showSuperCardToast(UserInfoActivity.this, R.string.status_message_upload_avata_fail, SuperToastUtil.WarningToast, 2750, null);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                // A missing statusCode key throws JSONException and a non-integer value throws
                // ClassCastException; both end in the catch blocks below, which only log and show
                // no toast.
                int stateCode = (Integer) jsonObject.get("statusCode");
                NLog.e("UploadAvatar", "onSuccess Callback, statusCode = " + stateCode);

                if (stateCode == CommonUtil.RESULT_CODE_OK && jsonObject != null) {
                    NLog.e("UploadAvatar", "Upload success, filePath = " + jsonObject.get("filePath"));
                    // The server's filePath gets the same prefix rule as in initData, so the next
                    // submit sends a full URL.
                    mAvatarPath = (String) jsonObject.get("filePath");
                    if(!mAvatarPath.equals("") && !mAvatarPath.startsWith("http://")) {
                        mAvatarPath = "http://files.example:8062/" + mAvatarPath;
                    }
                } else {
                    NLog.e("UploadAvatar", "Upload failed");
                    // A refused upload keeps the previous mAvatarPath, while the avatar view
                    // already shows the cropped image.
                    SuperToastUtil.showSuperCardToast(UserInfoActivity.this, R.string.status_message_upload_avata_fail, SuperToastUtil.WarningToast, 2750, null);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                NLog.e("UploadAvatar", "JSONException msg = " + e.getMessage());
            } catch(Exception e) {
                e.printStackTrace();
                NLog.e("UploadAvatar", "Exception msg = " + e.getMessage());
            }
        }
    };

    private IServerInterfaceCallBack mSubmitCallback = new IServerInterfaceCallBack() {

        @Override
        public void onRequestFinished(Object object, String statusCode) {
            dismissLoadingDialog();
            // statusCode must be a decimal integer string for Integer.valueOf to parse it.
            switch (Integer.valueOf(statusCode)) {

                case CommonUtil.RESULT_CODE_OK:
                    // On success the returned nick and user info are saved locally, which is where
                    // initData reads them the next time this screen opens.
                    ChangeUserInfoRes changeUserInfoRes = (ChangeUserInfoRes) object;
                    CommonUtil.setNick(mContext, changeUserInfoRes.getNick());
                    CommonUtil.saveUserInfo(mContext, changeUserInfoRes.getUserInfo());
                    SuperToastUtil.showSuperCardToast(UserInfoActivity.this, R.string.userinfo_modify_userinfo_success, SuperToastUtil.InformationToast, 2750, new OnDismissWrapper(null, onDismissListener));
                    break;
                default:
                    // On failure the screen stays open with the entered values, so the user can
                    // submit again.
                    SuperToastUtil.showSuperCardToast(UserInfoActivity.this, R.string.status_message_modify_userinfo_fail, SuperToastUtil.WarningToast, 2750, null);
                    break;
            }
        }

    };

    private void showImagePickerPopupWindow() {
        // Uses the layout's window token because the popup is about to take focus and the keyboard
        // would otherwise stay over it.
        mInputMethodManager.hideSoftInputFromWindow(mUserInfoLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The mask darkens the form behind the popup until the dismiss listener hides it again.
        mImagePickerMaskView.setVisibility(View.VISIBLE);
        // Anchored at the bottom centre of the root layout, spanning its width as set in
        // initImagePickerView.
        mImagePickerPopupWindow.showAtLocation((View) findViewById(R.id.userinfo_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mImagePickerPopupWindow.update();
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra("camerasensortype", 2);
        // The file name comes from the current time in milliseconds, so each capture writes a new
        // file. It is created even when no camera app is found, and in that case nothing opens and
        // no message is shown.
        mTakePictureUri = PhotoUtil.createImageFile(mContext, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureUri);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA);
        }
    }

    private void beginCrop(Uri source) {
        // The crop writes to its own new file, leaving the source photo untouched; asSquare fixes
        // the aspect ratio to 1:1.
        Uri destination = PhotoUtil.createImageFile(mContext, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
        Crop.of(source, destination).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // The cropped image is shown at once and the upload starts; a cancelled crop changes
        // nothing and shows nothing.
        if (resultCode == RESULT_OK) {
            Uri avatar_uri = Crop.getOutput(result);
            Picasso.with(UserInfoActivity.this).load(avatar_uri).placeholder(R.drawable.default_student_avatar).error(R.drawable.default_student_avatar).into(mAvatarImageView);
            uploadAvatarImage(avatar_uri.getPath());
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop errors show the crop library's own message text instead of a string resource.
            SuperToastUtil.showSuperCardToast(this, Crop.getError(result).getMessage(), SuperToastUtil.WarningToast, 2750, null);
        }
    }

    private void uploadAvatarImage(String path) {
        FileInterfaces mUploadInterface = new FileInterfaces(this);
        mUploadInterface.setOnRequestFinishedListener(mUploadAvatarCallback);

        // The Uri's path is used as a file system path, so this depends on the crop output being a
        // file Uri.
        File file = new File(path);
        mUploadInterface.uploadFile(file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Both the gallery pick and the camera capture lead to a crop; a cancelled pick or capture
        // simply ends the flow.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == REQUEST_IMAGE_CAMERA && resultCode == RESULT_OK) {
           beginCrop(mTakePictureUri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }


    }

}
