/*
 * Runs the screen where a teacher fills in or edits a name, subject grades, an introduction, an ID
 * photo and a teaching qualification photo. For each photo, an upload icon sets which image is
 * being picked and opens a bottom popup for camera or album. The result comes back through
 * onActivityResult, is compressed, previewed and uploaded at once, and the upload callback swaps
 * the local path for the server path. Submitting sends the name and grades first when there are
 * any; only after that succeeds are the image paths and introduction sent, and a success toast
 * closes the screen when it is dismissed. The SUPPLEMENT_VIEW_MODE extra picks the title, whether
 * a skip link shows, whether fields are prefilled, and whether a broadcast goes out on destroy.
 */
package com.zalnolor.callcallTeacher.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.ChangeUserInfoRes;
import com.zalnolor.callcallTeacher.entity.TeacherGrade;
import com.zalnolor.callcallTeacher.entity.TeacherInfo;
import com.zalnolor.callcallTeacher.entity.UserInfo;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.util.ImageCompress;
import com.zalnolor.util.NLog;
import com.zalnolor.util.PhotoUtil;
import com.zalnolor.util.SystemUtil;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplementActivity extends BSActivity {

    /**
     * Request codes let onActivityResult tell apart the camera, album and subject-selection
     * activities started from this screen.
     */
    private static final int REQUEST_IMAGE_CAMERA = 1;
    private static final int REQUEST_IMAGE_ALBUM = 2;
    private static final int REQUEST_GRADES_SELECTION = 3;

    /**
     * Intent extra key whose int value must be one of the two mode constants below; initData reads
     * it through getExtras(), so callers must always start this activity with extras.
     */
    public static String SUPPLEMENT_VIEW_MODE = "SUPPLEMENT_VIEW_MODE";
    /**
     * Sign-up mode shows the skip link and sends the sign-up broadcast in onDestroy.
     */
    public static int SIGN_UP_TO_FILL_TEACHER_INFO = 2001;
    /**
     * Modify mode prefills name, introduction and both stored images in initChangeTeacherInfoView.
     */
    public static int MODIFY_TEACHER_INFO = 2002;

    private Context mContext;
    /**
     * Output of the most recent compressImage call; dealTakePhoto and dealAlbum read it right
     * after a successful compression.
     */
    private File mCompressedFile;
    /**
     * For the camera, this is the file Uri created before capture and filled by the camera app;
     * for the album it is replaced by the picked Uri. compressImage reads whichever was set last.
     */
    private Uri mTakePictureUri;
    /**
     * Holds SIGN_UP_TO_FILL_TEACHER_INFO or MODIFY_TEACHER_INFO as passed in the intent.
     */
    private int mViewMode;
    private InputMethodManager mInputMethodManager;

    private RelativeLayout mSupplementLayout;
    private EditText mNameEditText;
    private EditText mIntroductionEditText;
    private ImageView mIDImageView;
    private ImageView mTeachingQualificationImageView;
    private ImageView mUploadIDImageView;
    private ImageView mUploadTeachingQualificationImageView;
    private LinearLayout mChooseSubjectLayout;
    private Button mSubmitButton;
    private PopupWindow mImagePickerPopupWindow;
    private RelativeLayout mImagePickerLayout;
    private View mImagePickerMaskView;
    private TextView mOpenCameraTextView;
    private TextView mChooseFromAlbumTextView;
    private TextView mCancelTextView;
    private SweetAlertDialog mLoadingDialog;

    /**
     * Null means no image is set. After a pick, this holds the local compressed file path until
     * the upload callback replaces it with the server path, or with null if the upload fails.
     */
    private String mIDImagePath = null;
    /**
     * Same lifecycle as the ID path, for the qualification image. In modify mode it starts from
     * the stored URL, so it can be an empty string rather than null.
     */
    private String mTeachingQualificationImagePath = null;
    /**
     * Filled from the trimmed introduction text at submit time and saved locally only after the
     * teacher info request succeeds.
     */
    private String mIntroduction = null;
    /**
     * JSON text of a TeacherGrade list, taken from stored preferences or the subject screen's
     * result; null means no grades, which helps decide whether uploadUserInfo sends user info at
     * all.
     */
    private String mTeacherGrades = null;
    /**
     * Decides which image the next picker result goes to: true for the ID image, false for the
     * qualification image. There is only one flag, so the icon tapped last wins.
     */
    private boolean mUploadingIDFlag = true;

    private OnClickListener mBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Only wired up in sign-up mode; it closes without saving, and onDestroy still sends the
     * sign-up broadcast.
     */
    public OnClickListener mSkipListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Touching the blank background hides the keyboard; returning true consumes the touch so it
     * goes no further.
     */
    private OnTouchListener mLayoutTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return true;
        }
    };

    /**
     * Passes the current grades JSON along; a RESULT_OK reply replaces mTeacherGrades in
     * onActivityResult.
     */
    private OnClickListener mChooseSubjectListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, SubjectActivity.class);
            intent.putExtra("TAG_TEACHER_GRADES", mTeacherGrades);
            startActivityForResult(intent, REQUEST_GRADES_SELECTION);
        }
    };

    private OnClickListener mUpLoadIDListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before the popup opens, because the picker result arrives later and has no other
            // way to know its target.
            mUploadingIDFlag = true;
            showImagePickerPopupWindow();
        }
    };

    private OnClickListener mUpLoadTeachingQualificationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mUploadingIDFlag = false;
            showImagePickerPopupWindow();
        }
    };

    private OnClickListener mSubmitListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadUserInfo();
        }
    };

    private OnClickListener mOpenCameraListener = new OnClickListener() {
        public void onClick(View v) {
            // Dismissing the popup also fires its dismiss listener, which hides the dim mask.
            mImagePickerPopupWindow.dismiss();
            openCamera();
        }
    };

    private OnClickListener mChooseFromAlbumListener = new OnClickListener() {
        public void onClick(View v) {
            mImagePickerPopupWindow.dismiss();
            openAlbum();
        }
    };

    private OnClickListener mCancelListener = new OnClickListener() {
        public void onClick(View v) {
            mImagePickerPopupWindow.dismiss();
        }
    };
    /**
     * Closes the screen only after the success toast has been dismissed, so the user sees the
     * result first.
     */
    private SuperToast.OnDismissListener mToastDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            finish();
        }
    };

    /**
     * Handles the ID image upload. Any outcome other than a parsed OK status leaves the field
     * without a server path.
     */
    private IServerInterfaceCallBack_V2 mUploadIDImageCallback = new IServerInterfaceCallBack_V2() {

        @Override
        public void onSuccess(int arg0, Header[] header, byte[] response) {
            try {
                JSONObject resObj = new JSONObject(new String(response));
                // A missing or non-integer statusCode throws here and is caught below; in that
                // case mIDImagePath keeps the local compressed path set by the pick handler.
                int statusCode = (Integer) resObj.get("statusCode");
                NLog.e("UploadIDImage", "onSuccess Callback, statusCode = " + statusCode);
                if (statusCode == CommonUtil.RESULT_CODE_OK && resObj != null) {
                    NLog.e("UploadIDImage", "Upload success, filePath = " + resObj.get("filePath"));
                    mIDImagePath = (String) resObj.get("filePath");
                    if (!mIDImagePath.equals("") && !mIDImagePath.startsWith("http://")) {
                        mIDImagePath = "http://upload.example:8062/" + mIDImagePath;
                    }
                } else {
                    NLog.e("UploadIDImage", "Upload failed");
                    mIDImagePath = null;
                    SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_upload_image_fail, SuperToastUtil.WarningToast, 2750, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                NLog.e("UploadIDImage", "JSONException msg = " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                NLog.e("UploadIDImage", "Exception msg = " + e.getMessage());
            }
        }

        // A transport failure is handled like a refused upload: no path and a warning toast.
        @Override
        public void onFailure(int arg0, Header[] header, byte[] response,
                              Throwable arg3) {
            NLog.e("SupplementActivity", "UploadIDImage onFailure arg3 = " + arg3.getMessage());
            NLog.e("UploadIDImage", "onFailure, Status: " + Integer.toString(arg0));
            mIDImagePath = null;
            SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_upload_image_fail, SuperToastUtil.WarningToast, 2750, null);
        }
    };

    /**
     * Mirrors the ID upload callback but writes mTeachingQualificationImagePath; the same parsing,
     * prefixing and failure rules apply.
     */
    private IServerInterfaceCallBack_V2 mUploadQualificationImageCallback = new IServerInterfaceCallBack_V2() {

        @Override
        public void onSuccess(int arg0, Header[] header, byte[] response) {
            try {
                JSONObject resObj = new JSONObject(new String(response));
                int statusCode = (Integer) resObj.get("statusCode");
                NLog.e("UploadQualificationImage", "onSuccess Callback, statusCode = " + statusCode);
                if (statusCode == CommonUtil.RESULT_CODE_OK && resObj != null) {
                    NLog.e("UploadQualificationImage", "Upload success, filePath = " + resObj.get("filePath"));
                    mTeachingQualificationImagePath = (String) resObj.get("filePath");
                    if (!mTeachingQualificationImagePath.equals("") && !mTeachingQualificationImagePath.startsWith("http://")) {
                        mTeachingQualificationImagePath = "http://upload.example:8062/" + mTeachingQualificationImagePath;
                    }
                } else {
                    NLog.e("UploadQualificationImage", "Upload failed");
                    mTeachingQualificationImagePath = null;
                    SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_upload_image_fail, SuperToastUtil.WarningToast, 2750, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                NLog.e("UploadQualificationImage", "JSONException msg = " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                NLog.e("UploadQualificationImage", "Exception msg = " + e.getMessage());
            }
        }

        // A transport failure clears the qualification path and warns, the same as a refused
        // upload.
        @Override
        public void onFailure(int arg0, Header[] header, byte[] response,
                              Throwable arg3) {
            NLog.e("SupplementActivity", "UploadQualificationImage onFailure arg3 = " + arg3.getMessage());
            NLog.e("UploadQualificationImage", "onFailure, Status: " + Integer.toString(arg0));
            mTeachingQualificationImagePath = null;
            SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_upload_image_fail, SuperToastUtil.WarningToast, 2750, null);
        }
    };

    /**
     * errInfo carries a numeric result code here. On OK it saves the returned user info and chains
     * into uploadTeacherInfo(true) with the loading dialog still showing; otherwise it closes the
     * dialog and warns, and teacher info is never sent.
     */
    private IServerInterfaceCallBack mChangeUserInfoCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object resObj, String errInfo) {
            switch (Integer.valueOf(errInfo)) {
                case CommonUtil.RESULT_CODE_OK:
                    ChangeUserInfoRes changeUserInfoRes = (ChangeUserInfoRes) resObj;
                    CommonUtil.saveUserInfo(mContext, changeUserInfoRes.getUserInfo());
                    uploadTeacherInfo(true);
                    break;
                default:
                    dismissLoadingDialog();
                    SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_change_userinfo_fail, SuperToastUtil.WarningToast, 2750, null);
                    break;
            }
        }
    };

    /**
     * Unlike the user-info callback, success here is signalled by a null errInfo. On success the
     * three values just sent are stored locally and the success toast finishes the activity when
     * dismissed; on failure the screen stays open for another try.
     */
    private IServerInterfaceCallBack mChangeTeacherInfoCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object resObj, String errInfo) {
            dismissLoadingDialog();
            if (errInfo == null) {
                CommonUtil.setUserInfoIdPicUrl(mContext, mIDImagePath);
                CommonUtil.setUserInfoLisensePicUrl(mContext, mTeachingQualificationImagePath);
                CommonUtil.setTeacherIntroduction(mContext, mIntroduction);
                SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_change_teacherinfo_success, SuperToastUtil.InformationToast, 2750, new OnDismissWrapper(null, mToastDismissListener));
            } else {
                SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_change_teacherinfo_fail, SuperToastUtil.WarningToast, 2750, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_supplement);
        // initData runs before initView because the title and the prefill both branch on
        // mViewMode.
        initData();
        initView();
    }

    private void initData() {
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getExtras() returns null when no extras were passed, so a missing extra makes this line
        // throw rather than fall back to a default.
        mViewMode = getIntent().getExtras().getInt(SUPPLEMENT_VIEW_MODE);
        // Seeds the grades from the saved selection, so a teacher who never opens the subject
        // screen still submits the stored grades.
        mTeacherGrades = CommonUtil.getTeacherSelectedCourse(this);
    }

    private void initView() {
        initTitleView();
        initDialog();
        initImagePickerView();
        mSupplementLayout = (RelativeLayout) findViewById(R.id.supplement_layout);
        mSupplementLayout.setOnTouchListener(mLayoutTouchListener);
        mImagePickerMaskView = findViewById(R.id.image_picker_mask_view);
        mChooseSubjectLayout = (LinearLayout) findViewById(R.id.choose_subject_layout);
        mChooseSubjectLayout.setOnClickListener(mChooseSubjectListener);
        mNameEditText = (EditText) findViewById(R.id.name_edittext);
        mIntroductionEditText = (EditText) findViewById(R.id.introduction_edittext);
        mIDImageView = (ImageView) findViewById(R.id.id_imageview);
        mTeachingQualificationImageView = (ImageView) findViewById(R.id.teaching_qualification_imageview);
        mUploadIDImageView = (ImageView) findViewById(R.id.upload_id_imageview);
        mUploadIDImageView.setOnClickListener(mUpLoadIDListener);
        mUploadTeachingQualificationImageView = (ImageView) findViewById(R.id.upload_teaching_qualification_imageview);
        mUploadTeachingQualificationImageView.setOnClickListener(mUpLoadTeachingQualificationListener);
        mSubmitButton = (Button) findViewById(R.id.supplement_button);
        mSubmitButton.setOnClickListener(mSubmitListener);
        // Prefill has to wait until the EditTexts and ImageViews above are bound.
        if (mViewMode == MODIFY_TEACHER_INFO) {
            initChangeTeacherInfoView();
        }
    }

    /**
     * Stored URLs are compared to an empty string, so a missing image leaves the path as "" rather
     * than null. For example, an empty stored ID URL still counts as set in uploadTeacherInfo,
     * which then sends teacher info even when nothing was changed.
     */
    private void initChangeTeacherInfoView() {
        mNameEditText.setText(CommonUtil.getUserInfoName(this));
        mIntroductionEditText.setText(CommonUtil.getTeacherIntroduction(this));
        mTeachingQualificationImagePath = CommonUtil.getUserInfoLisensePicUrl(this);
        if (!mTeachingQualificationImagePath.equals("")) {
            Picasso.with(mContext).load(mTeachingQualificationImagePath).into(mTeachingQualificationImageView);
        }
        mIDImagePath = CommonUtil.getUserInfoIdPicUrl(this);
        if (!mIDImagePath.equals("")) {
            Picasso.with(mContext).load(mIDImagePath).into(mIDImageView);
        }
    }

    /**
     * The title row is shared layout, so the right icon is hidden here and the right text is used
     * only as the skip link in sign-up mode.
     */
    private void initTitleView() {

        ImageView mLeftIcon = (ImageView) findViewById(R.id.left_icon);
        mLeftIcon.setBackgroundResource(R.drawable.back_btn);
        mLeftIcon.setOnClickListener(mBackListener);

        ImageView mRightIcon = (ImageView) findViewById(R.id.right_icon);
        mRightIcon.setVisibility(View.GONE);

        TextView mCenterText = (TextView) findViewById(R.id.text);
        TextView mRightText = (TextView) findViewById(R.id.right_text);
        if (mViewMode == SIGN_UP_TO_FILL_TEACHER_INFO) {
            mCenterText.setText(getResources().getString(R.string.supplement_page_title));
            mRightText.setText(getResources().getString(R.string.supplement_skip));
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setOnClickListener(mSkipListener);
        } else {
            mCenterText.setText(getResources().getString(R.string.userinfo_qualification));
        }
    }

    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_supplement));
        // Not cancelable, so the progress dialog cannot be closed by the user while a request
        // chain is in flight; only the callbacks dismiss it.
        mLoadingDialog.setCancelable(false);
    }

    @SuppressLint("InflateParams")
    private void initImagePickerView() {
        mImagePickerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.image_select_method_popup, null);
        mOpenCameraTextView = (TextView) mImagePickerLayout.findViewById(R.id.camera_select_item);
        mOpenCameraTextView.setOnClickListener(mOpenCameraListener);
        mChooseFromAlbumTextView = (TextView) mImagePickerLayout.findViewById(R.id.gallary_select_item);
        mChooseFromAlbumTextView.setOnClickListener(mChooseFromAlbumListener);
        mCancelTextView = (TextView) mImagePickerLayout.findViewById(R.id.cancel_select_item);
        mCancelTextView.setOnClickListener(mCancelListener);
        // Full width and wrap-content height, shown at the bottom in showImagePickerPopupWindow.
        mImagePickerPopupWindow = new PopupWindow(mImagePickerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mImagePickerPopupWindow.setFocusable(true);
        mImagePickerPopupWindow.setOutsideTouchable(true);
        mImagePickerPopupWindow.setTouchable(true);
        // Setting a (transparent) background drawable together with outside-touchable lets a tap
        // outside close the popup.
        mImagePickerPopupWindow.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.transparentcolor)));
        // Every way of closing the popup, whether a button or an outside tap, goes through here,
        // so the mask is always hidden again.
        mImagePickerPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mImagePickerMaskView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showImagePickerPopupWindow() {
        // Hides the keyboard first so the popup is not covered by it.
        mInputMethodManager.hideSoftInputFromWindow(mSupplementLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mImagePickerMaskView.setVisibility(View.VISIBLE);
        mImagePickerPopupWindow.showAtLocation((View) findViewById(R.id.supplement_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mImagePickerPopupWindow.update();
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra("camerasensortype", 2);
        // A timestamp file name gives each capture its own file instead of overwriting the last
        // one.
        mTakePictureUri = PhotoUtil.createImageFile(mContext, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
        // If no camera app can handle the intent, nothing starts, and mTakePictureUri still points
        // at the newly created file.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureUri);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA);
        }
    }

    private void openAlbum() {
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Nothing starts when no app can handle the pick intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_ALBUM);
        }
    }

    /**
     * Resolves the image path to read its rotation, decodes a downsampled bitmap, rotates it
     * upright and writes it to a new timestamped jpg. Any exception gives false, and the callers
     * then skip preview and upload, leaving the image paths unchanged.
     */
    private boolean compressImage() {
        boolean compressResult = false;
        String mImagePath = "";
        try {
            mImagePath = SystemUtil.getImageAbsolutePath(this, mTakePictureUri);
            int mBitmapDegree = ImageCompress.getBitmapDegree(mImagePath);
            Bitmap mBitmap = CreateThumbnail(mTakePictureUri);
            mBitmap = ImageCompress.rotateBitmapByDegree(mBitmap, mBitmapDegree);
            mCompressedFile = ImageCompress.scal(mBitmap, this, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
            compressResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compressResult;
    }

    /**
     * Opens the Uri through the content resolver, so both file and content Uris from the camera or
     * album work. Any Throwable, OutOfMemoryError included, is caught and null is returned; the
     * descriptor is closed in finally either way.
     */
    private Bitmap CreateThumbnail(Uri uri) {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            long imageSize = parcelFileDescriptor.getStatSize();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Files over 200 KiB decode with inSampleSize 4, a quarter of the width and height: a
            // 4000x3000 photo becomes 1000x750. A 150 KiB file decodes at full size.
            options.inSampleSize = imageSize > 200 * 1024 ? 4 : 1;
            bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Uses the Uri prepared in openCamera. The image path first holds the local file so the
     * preview shows at once, and the upload callback later replaces it.
     */
    private void dealTakePhoto() {
        if (compressImage()) {
            if (mUploadingIDFlag) {
                mIDImagePath = mCompressedFile.getPath();
                Picasso.with(mContext).load(mCompressedFile).into(mIDImageView);
                uploadImage(mIDImagePath, true);
            } else {
                mTeachingQualificationImagePath = mCompressedFile.getPath();
                Picasso.with(mContext).load(mCompressedFile).into(mTeachingQualificationImageView);
                uploadImage(mTeachingQualificationImagePath, false);
            }
        }
    }

    private void dealAlbum(Intent data) {
        // The picked Uri replaces the camera Uri because compressImage always reads
        // mTakePictureUri; a result with no data Uri is ignored.
        mTakePictureUri = data.getData();
        if (mTakePictureUri != null && compressImage()) {
            if (mUploadingIDFlag) {
                mIDImagePath = mCompressedFile.getPath();
                Picasso.with(mContext).load(mCompressedFile).into(mIDImageView);
                uploadImage(mIDImagePath, true);
            } else {
                mTeachingQualificationImagePath = mCompressedFile.getPath();
                Picasso.with(mContext).load(mCompressedFile).into(mTeachingQualificationImageView);
                uploadImage(mTeachingQualificationImagePath, false);
            }
        }
    }

    /**
     * Each upload gets its own FileInterfaces. The callback is chosen from the parameter, not the
     * shared flag, so tapping the other icon while an upload runs does not send its result to the
     * wrong field.
     */
    private void uploadImage(String fileName, boolean uploadingIDFlag) {
        FileInterfaces mUploadInterface = new FileInterfaces(this);
        if (uploadingIDFlag) {
            mUploadInterface.setOnRequestFinishedListener(mUploadIDImageCallback);
        } else {
            mUploadInterface.setOnRequestFinishedListener(mUploadQualificationImageCallback);
        }
        File targetFile = new File(fileName);
        mUploadInterface.uploadFile(targetFile);
    }

    /**
     * User info is sent when the trimmed name is non-empty or grades exist, and the name is sent
     * even if empty when only grades are set. With an empty name and null grades it goes straight
     * to uploadTeacherInfo(false), skipping the user-info request.
     */
    private void uploadUserInfo() {
        String userName = mNameEditText.getText().toString().trim();
        if (!userName.equalsIgnoreCase("") || mTeacherGrades != null) {
            UserInfo mUserInfo = new UserInfo();
            mUserInfo.setName(userName);
            if (mTeacherGrades != null) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<TeacherGrade>>() {
                }.getType();
                // Turns the stored JSON array into TeacherGrade objects attached to the outgoing
                // UserInfo.
                List<TeacherGrade> teacherGrades = gson.fromJson(mTeacherGrades, listType);
                TeacherInfo teacherInfo = new TeacherInfo();
                teacherInfo.setGrades(teacherGrades);
                mUserInfo.setTeacherInfo(teacherInfo);
            }
            UserInterfaces mUserInterfaces = new UserInterfaces(this);
            mUserInterfaces.setOnRequestFinishedListener(mChangeUserInfoCallback);
            // The stored nick goes with the request; the loading dialog is shown right after the
            // call is made and is dismissed by mChangeUserInfoCallback.
            mUserInterfaces.changeUserInfo(mUserInfo, CommonUtil.getNick(mContext));
            showLoadingDialog();
        } else {
            uploadTeacherInfo(false);
        }
    }

    /**
     * The flag says whether user info was just saved, which changes what happens when there is no
     * teacher data to send. With both paths null and an empty introduction, it shows the user-info
     * success toast (true) or simply finishes (false); otherwise it sends the teacher info and
     * waits for mChangeTeacherInfoCallback.
     */
    private void uploadTeacherInfo(boolean uploadUserInfoSuccess) {
        mIntroduction = mIntroductionEditText.getText().toString().trim();
        if (mIDImagePath == null && mTeachingQualificationImagePath == null && mIntroduction.equalsIgnoreCase("")) {
            if (uploadUserInfoSuccess) {
                dismissLoadingDialog();
                SuperToastUtil.showSuperCardToast(SupplementActivity.this, R.string.status_message_change_userinfo_success, SuperToastUtil.InformationToast, 2750, new OnDismissWrapper(null, mToastDismissListener));
            } else {
                finish();
            }
        } else {
            UserInterfaces mUserInterfaces = new UserInterfaces(this);
            mUserInterfaces.setOnRequestFinishedListener(mChangeTeacherInfoCallback);
            // Argument order is qualification path first, then ID path, then introduction; a null
            // path is passed on as null.
            mUserInterfaces.changeTeacherInfo(mTeachingQualificationImagePath, mIDImagePath, mIntroduction);
            // When chained from the user-info step the dialog is already showing, so the guard in
            // showLoadingDialog avoids showing it twice.
            showLoadingDialog();
        }
    }

    private void showLoadingDialog() {
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera, album or subject screen leaves every
        // field as it was.
        if (requestCode == REQUEST_IMAGE_CAMERA && resultCode == Activity.RESULT_OK) {
            dealTakePhoto();
        } else if (requestCode == REQUEST_IMAGE_ALBUM && resultCode == Activity.RESULT_OK) {
            dealAlbum(data);
        } else if (requestCode == REQUEST_GRADES_SELECTION && resultCode == Activity.RESULT_OK) {
            // Replaces the grades JSON wholesale with the subject screen's answer, which may be
            // null.
            mTeacherGrades = data.getStringExtra("TAG_TEACHER_GRADES");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent whenever a sign-up-mode screen is destroyed, whether the user submitted, skipped or
        // went back; only receivers holding CommonUtil.BROADCAST_PERMISSION get it.
        if (mViewMode == SIGN_UP_TO_FILL_TEACHER_INFO) {
            Intent intent = new Intent("SING_UP_SUCCESS_ACTION");
            sendBroadcast(intent, CommonUtil.BROADCAST_PERMISSION);
        }
    }

}
