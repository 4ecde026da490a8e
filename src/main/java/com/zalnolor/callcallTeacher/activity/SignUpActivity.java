/*
 * Runs a teacher sign-up screen that checks nickname, password, phone and SMS code fields in turn,
 * then calls signupV2 while a non-cancelable loading dialog is shown. An avatar is optional: the
 * picker popup leads to the camera or album, onActivityResult sends the image through a square
 * crop, and the cropped file is uploaded so the returned path fills mAvatarPath before sign-up
 * sends it. Requesting a code disables its button and starts a countdown in mCountDownHandler. On
 * success the login data is stored through CommonUtil, and when the success toast closes
 * SupplementActivity starts and this screen finishes.
 */
package com.zalnolor.callcallTeacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.LoginRes;
import com.zalnolor.callcallTeacher.entity.TeacherGrade;
import com.zalnolor.callcallTeacher.entity.TeacherInfo;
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
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BSActivity {

	// Activity Context
	private Context mContext;

	/**
	 * Request code for the camera intent; onActivityResult checks it alongside the crop library's
	 * pick and crop request codes.
	 */
	private static final int REQUEST_IMAGE_CAMERA = 1;

	/**
	 * Set in initData during onCreate; every listener that hides the keyboard relies on it being
	 * non-null.
	 */
	private InputMethodManager mInputMethodManager;

	// XML Components
	private RelativeLayout mSignUpLayout, mImagePickerLayout;
	/**
	 * Shown just before the picker popup opens and hidden again by the popup's dismiss listener,
	 * so every way of closing the popup also clears it.
	 */
	private View mImagePickerMaskView;
	private EditText mNickNameEditText;
	private EditText mPasswordEditText;
	private EditText mConfirmPasswordEditText;
	private EditText mPhoneNumberEditText;
	private EditText mVerificationCodeEditText;
	private CircleImageView mAvatarImageView;
	private TextView mAgreementTextView;
	private TextView mOpenCameraTextView;
	private TextView mChooseFromAlbumTextView;
	private TextView mCancelTextView;
	private Button mGetVerificationCodeButton;
	private Button mSignUpButton;

	// Dialog
	private SweetAlertDialog mLoadingDialog;
	// Image picker popup
	private PopupWindow mImagePickerPopupWindow;

	/**
	 * Stays null until an avatar upload succeeds, and is passed unchanged to signupV2, so signing
	 * up without choosing a picture sends null.
	 */
	private String mAvatarPath = null;
	/**
	 * File Uri the camera writes into; it is kept in the saved state so it survives the activity
	 * being recreated while the camera is open.
	 */
	private Uri mTakePictureUri;

	// Event Listener
	// Hide the KeyBoard
	private View.OnTouchListener mLayoutTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (mInputMethodManager.isActive()) {
				mInputMethodManager.hideSoftInputFromWindow(
						view.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// Returning true consumes the touch, so taps on the background layout only dismiss the
			// keyboard.
			return true;
		}
	};

	// Select a Img from the Album or Camera
	private android.view.View.OnClickListener mChooseAvatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showImagePickerPopupWindow();
		}
	};

	// Get Verify Code
	private android.view.View.OnClickListener mGetVerificationCodeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mInputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			String mPhoneNumberStr = mPhoneNumberEditText.getEditableText()
					.toString();
			// Only an empty field is rejected here; the text is not trimmed, unlike in the sign-up
			// listener, so a value made of spaces is sent.
			if (mPhoneNumberStr != null && !mPhoneNumberStr.equalsIgnoreCase("")) {
				// The button is disabled and the countdown starts before the request is made, so
				// it keeps counting whatever the server answers.
				disableGetVerifyCode();
				UserInterfaces mUserInterfaces = new UserInterfaces(mContext);
				mUserInterfaces
						.setOnRequestFinishedListener(mGetVerificationCodeCallback);
				mUserInterfaces.getSMSCodeV2(mPhoneNumberStr, false);
			} else {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_input_phone_number_hint,
						SuperToastUtil.WarningToast,
						2750, null);
			}
		}
	};

	// Sign Up for a new user
	private android.view.View.OnClickListener mSignUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mInputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			// Fields are checked in a fixed order and the first failure shows one warning and
			// returns, so the user sees at most one problem per tap.
			String mNickNameStr = mNickNameEditText.getText().toString()
					.trim();
			if (mNickNameStr == null || mNickNameStr.equalsIgnoreCase("")) {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_input_nickname_hint,
						SuperToastUtil.WarningToast,
						2750, null);
				return;
			}

			String mPasswordStr = mPasswordEditText.getText().toString().trim();
			if (mPasswordStr == null || mPasswordStr.equalsIgnoreCase("")) {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_input_password_hint,
						SuperToastUtil.WarningToast,
						2750, null);
				return;
			}
			// Length is measured after trimming and must be 6 to 12 inclusive; for example "abc12"
			// (5 characters) is rejected while "abcdef" (6) passes.
			if (mPasswordStr.length() < 6 || mPasswordStr.length() > 12) {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_password_length_no_match,
						SuperToastUtil.WarningToast,
						2750, null);
				return;
			}

			String mConfirmPasswordStr = mConfirmPasswordEditText.getText()
					.toString().trim();
			if (mConfirmPasswordStr == null
					|| mConfirmPasswordStr.equalsIgnoreCase("")) {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_confirm_password_hint,
						SuperToastUtil.WarningToast,
						2750, null);
				return;
			}
			// Both values were trimmed, so trailing spaces typed in only one of the fields do not
			// cause a mismatch.
			if (!mPasswordStr.equals(mConfirmPasswordStr)) {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_password_no_match_hint,
						SuperToastUtil.WarningToast,
						2750, null);
				return;
			}

			String mPhoneNumberStr = mPhoneNumberEditText.getText().toString()
					.trim();
			if (mPhoneNumberStr == null
					|| mPhoneNumberStr.equalsIgnoreCase("")) {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_input_phone_number_hint,
						SuperToastUtil.WarningToast,
						2750, null);
				return;
			}

			String mVerificationCodeStr = mVerificationCodeEditText.getText()
					.toString().trim();
			if (mVerificationCodeStr == null
					|| mVerificationCodeStr.equalsIgnoreCase("")) {
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_input_verify_code_hint,
						SuperToastUtil.WarningToast,
						2750, null);
				return;
			}

			// call api.
			UserInterfaces mUserInterfaces = new UserInterfaces(mContext);
			// A fresh UserInterfaces is made per request, and its listener must be set before
			// signupV2 is called so the result reaches mSignUpCallback.
			mUserInterfaces.setOnRequestFinishedListener(mSignUpCallback);
			mUserInterfaces.signupV2(mPhoneNumberStr, mVerificationCodeStr,
					mNickNameStr, mAvatarPath, mPasswordStr);
			// The dialog cannot be cancelled, so only mSignUpCallback closes it.
			showLoadingDialog();
		}
	};

	private android.view.View.OnClickListener mAgreementListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};

	private android.view.View.OnClickListener mOpenCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissing first also fires the popup's dismiss listener, which hides the mask
			// before the camera opens.
			mImagePickerPopupWindow.dismiss();
			openCamera();
		}
	};

	private android.view.View.OnClickListener mChooseFromAlbumListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mImagePickerPopupWindow.dismiss();
			// The picked image comes back in onActivityResult under Crop.REQUEST_PICK.
			Crop.pickImage(SignUpActivity.this);
		}
	};

	private android.view.View.OnClickListener mCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mImagePickerPopupWindow.dismiss();
		}
	};

	private SuperToast.OnDismissListener mToastDismissListener = new SuperToast.OnDismissListener() {
		@Override
		public void onDismiss(View view) {
			// Runs only after the success toast closes, because this listener is attached only to
			// that toast; the extra tells SupplementActivity it was opened straight after sign-up.
			Intent mNextIntent = new Intent(mContext, SupplementActivity.class);
			mNextIntent.putExtra(
					SupplementActivity.SUPPLEMENT_VIEW_MODE,
					SupplementActivity.SIGN_UP_TO_FILL_TEACHER_INFO);
			startActivity(mNextIntent);
			finish();
		}
	};

	// Server API Callback
	private IServerInterfaceCallBack mSignUpCallback = new IServerInterfaceCallBack() {
		@Override
		public void onRequestFinished(Object client, String statusMessage) {
			// dismiss loading dialog first.
			dismissLoadingDialog();

			// The status string is parsed as an integer result code and compared with CommonUtil
			// constants; text that is not a number makes Integer.valueOf throw.
			switch (Integer.valueOf(statusMessage)) {
			case CommonUtil.RESULT_CODE_SMS_INVALID_VERIFICATION_CODE:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_603,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			case CommonUtil.RESULT_CODE_OK:
				// On a successful result the client object is the parsed login response.
				LoginRes loginRes = (LoginRes) client;
				// save basic userInfo.
				CommonUtil.setPhone(mContext, loginRes.getPhone());
				CommonUtil.setUserId(mContext, loginRes.getUserID());
				CommonUtil.setAuthSign(mContext, loginRes.getAuthSign());
				CommonUtil.setNick(mContext, loginRes.getNick());
				CommonUtil.setUserInfoAvatar(mContext, loginRes.getUserInfo()
						.getAvatar());
				CommonUtil.saveUserInfo(mContext, loginRes.getUserInfo());

				// Get teacher DetailInfo.
				Gson mGson = new Gson();
				// The TypeToken keeps the generic element type so Gson serialises the grade list
				// as List<TeacherGrade>.
				Type mType = new TypeToken<List<TeacherGrade>>() {
				}.getType();
				TeacherInfo mTeacherInfo = loginRes.getUserInfo()
						.getTeacherInfo();
				// Course and picture preferences are written only when teacher details are
				// present; otherwise whatever was stored before remains.
				if (mTeacherInfo != null) {
					String mSelectedCourse = mGson.toJson(
							mTeacherInfo.getGrades(), mType);
					CommonUtil.setTeacherSelectedCourse(mContext,
							mSelectedCourse);
					CommonUtil.setUserInfoIdPicUrl(mContext,
							mTeacherInfo.getIdPic());
					CommonUtil.setUserInfoLisensePicUrl(mContext,
							mTeacherInfo.getCertificatePic());
				}
				// The dismiss wrapper links this toast to mToastDismissListener, which moves on to
				// the next screen.
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.signup_signup_success,
						SuperToastUtil.InformationToast,
						2750, new OnDismissWrapper(null,
								mToastDismissListener));
				break;
			case CommonUtil.RESULT_CODE_USER_HAS_EXISTED:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_901,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			default:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_other,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			}
		}
	};

	/**
	 * Reports why a code request failed; the countdown already started in disableGetVerifyCode is
	 * left running in every case.
	 */
	private IServerInterfaceCallBack mGetVerificationCodeCallback = new IServerInterfaceCallBack() {
		@Override
		public void onRequestFinished(Object client, String statusMessage) {
			switch (Integer.valueOf(statusMessage)) {
			case CommonUtil.RESULT_CODE_SMS_SEND_TOO_FREQUENT:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_601,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			case CommonUtil.RESULT_CODE_SMS_SEND_FAIL:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_602,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			case CommonUtil.RESULT_CODE_USER_HAS_EXISTED:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_901,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			case CommonUtil.RESULT_CODE_SMS_INVALID_PHONENUMER:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_127,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			// Nothing is shown on success; the running countdown already tells the user the code
			// was sent.
			case CommonUtil.RESULT_CODE_OK:
				break;
			default:
				SuperToastUtil.showSuperCardToast(SignUpActivity.this,
						R.string.status_message_other,
						SuperToastUtil.WarningToast,
						2750, null);
				break;
			}
		}
	};

	/**
	 * Handles the raw upload response: it reads statusCode and filePath from the JSON body, stores
	 * the path for sign-up and shows the picture in the avatar view.
	 */
	private IServerInterfaceCallBack_V2 mUploadAvatarCallback = new IServerInterfaceCallBack_V2() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			JSONObject jsonObject;
			try {
				// The bytes are decoded with the platform default charset.
				jsonObject = new JSONObject(new String(responseBody));
						// The value must be an Integer; any other type throws ClassCastException,
						// which the general catch below logs.
						int myStatusCode = (Integer) jsonObject.get("statusCode");
						NLog.e("UploadAvatar", "onSuccess Callback, statusCode = " + myStatusCode);
						if (myStatusCode == CommonUtil.RESULT_CODE_OK 
								&& jsonObject != null) {
							NLog.e("UploadAvatar", "Upload success, filePath = "
									+ jsonObject.get("filePath"));
							
							mAvatarPath = (String) jsonObject.get("filePath");
							if(!mAvatarPath.equals("") && !mAvatarPath.startsWith("http://")) {
								mAvatarPath = "http://uploads.example:8062/" + mAvatarPath;
							}

							// Picasso shows the default avatar icon while loading and if the load
							// fails.
							Picasso.with(mContext).load(mAvatarPath)
									.placeholder(R.drawable.sign_up_avata_icon)
									.error(R.drawable.sign_up_avata_icon).into(mAvatarImageView);
						} else {
							NLog.e("UploadAvatar", "Upload Avtar failed");
							SuperToastUtil.showSuperCardToast(SignUpActivity.this,
									R.string.status_message_upload_avata_fail,
									SuperToastUtil.WarningToast,
									2750, null);
						}

			} catch (JSONException e) {
				e.printStackTrace();
				NLog.e("UploadAvatar", "JSONException msg = " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				NLog.e("UploadAvatar", "Exception msg = " + e.getMessage());
			}
		}

		// Only logs; mAvatarPath keeps its previous value, so sign-up uses the last successful
		// upload or null.
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			NLog.e("SignUpActivity", "UploadAvatar onFailure arg3 = "
					+ error.getMessage());
			NLog.e("UploadAvatar", "onFailure, Status: "+Integer.toString(statusCode));
		}

	};

	// Counts the verify code button down once per second
	private Handler mCountDownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// For example, if the block time were 3: disableGetVerifyCode shows "3" and posts 2,
			// then this shows "2" and posts 1, then shows "1" and posts 0, and the 0 message
			// restores the label and clickability about 3 seconds after the tap.
			int mTimerCount = msg.what;
			if (mTimerCount > 0) {
				String mVerifyTimeStr = Integer.toString(mTimerCount)
						+ getString(R.string.block_string_end);
				mGetVerificationCodeButton.setText(mVerifyTimeStr);
				mTimerCount--;
				sendEmptyMessageDelayed(mTimerCount, 1000);
			} else {
				mGetVerificationCodeButton.setText(R.string.getcode);
				mGetVerificationCodeButton.setClickable(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// mContext must be set before initView, because initDialog builds the dialog with it.
		mContext = this;
		// A camera shot may return to a recreated activity, so its file is kept in the state.
		if (savedInstanceState != null) {
			mTakePictureUri = savedInstanceState.getParcelable("TAG_TAKE_PICTURE_URI");
		}

		setContentView(R.layout.activity_signup);

		initData();
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate.
		outState.putParcelable("TAG_TAKE_PICTURE_URI", mTakePictureUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown stops with the screen.
		mCountDownHandler.removeCallbacksAndMessages(null);
	}

	private void initData() {
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void initView() {
		initTitleView();
		initDialog();
		// The popup is built before the mask view is looked up, but its dismiss listener reads
		// mImagePickerMaskView only when it runs, by which time it is set.
		initImagePickerView();

		mSignUpLayout = (RelativeLayout) findViewById(R.id.signup_layout);
		mSignUpLayout.setOnTouchListener(mLayoutTouchListener);

		mAvatarImageView = (CircleImageView) findViewById(R.id.avatar_image);
		mAvatarImageView.setOnClickListener(mChooseAvatarListener);

		mImagePickerMaskView = findViewById(R.id.image_picker_mask_view);

		mNickNameEditText = (EditText) findViewById(R.id.nickname_edittext);
		mPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		mConfirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_edittext);
		mPhoneNumberEditText = (EditText) findViewById(R.id.phone_number_edittext);
		mVerificationCodeEditText = (EditText) findViewById(R.id.verify_code_edittext);

		mAgreementTextView = (TextView) findViewById(R.id.agreement_textview);
		mAgreementTextView.setOnClickListener(mAgreementListener);

		mGetVerificationCodeButton = (Button) findViewById(R.id.get_verify_code_button);
		mGetVerificationCodeButton
				.setOnClickListener(mGetVerificationCodeListener);

		mSignUpButton = (Button) findViewById(R.id.signup_button);
		mSignUpButton.setOnClickListener(mSignUpListener);
	}

	private void initTitleView() {
		TextView mTitleTextView = (TextView) findViewById(R.id.text);
		mTitleTextView.setText(getResources()
				.getString(R.string.signup_page_title));

		ImageView mBackButton = (ImageView) findViewById(R.id.left_icon);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void initDialog() {
		mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
		mLoadingDialog.getProgressHelper().setBarColor(
				Color.parseColor(getResources().getString(
						R.string.app_blue_color)));
		mLoadingDialog.setTitleText(getResources().getString(
				R.string.dialog_message_signup));
		// Not cancelable, so the user cannot close it while the sign-up request is running;
		// mSignUpCallback closes it.
		mLoadingDialog.setCancelable(false);
	}

	@SuppressLint("InflateParams")
	private void initImagePickerView() {
		mImagePickerLayout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.image_select_method_popup, null);
		mOpenCameraTextView = (TextView) mImagePickerLayout
				.findViewById(R.id.camera_select_item);
		mOpenCameraTextView.setOnClickListener(mOpenCameraListener);
		mChooseFromAlbumTextView = (TextView) mImagePickerLayout
				.findViewById(R.id.gallary_select_item);
		mChooseFromAlbumTextView.setOnClickListener(mChooseFromAlbumListener);
		mCancelTextView = (TextView) mImagePickerLayout
				.findViewById(R.id.cancel_select_item);
		mCancelTextView.setOnClickListener(mCancelListener);
		mImagePickerPopupWindow = new PopupWindow(mImagePickerLayout,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable, with a background drawable set, lets a touch
		// outside the popup close it, which then hides the mask.
		mImagePickerPopupWindow.setFocusable(true);
		mImagePickerPopupWindow.setOutsideTouchable(true);
		mImagePickerPopupWindow.setTouchable(true);
		mImagePickerPopupWindow.setBackgroundDrawable(new PaintDrawable(
				getResources().getColor(R.color.transparentcolor)));
		mImagePickerPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mImagePickerMaskView.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void showLoadingDialog() {
		mLoadingDialog.show();
	}

	private void dismissLoadingDialog() {
		mLoadingDialog.dismiss();
	}

	/**
	 * Hides the keyboard, shows the dimming mask, then places the picker at the bottom centre of
	 * the sign-up layout.
	 */
	private void showImagePickerPopupWindow() {
		mInputMethodManager.hideSoftInputFromWindow(
				getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		mImagePickerMaskView.setVisibility(View.VISIBLE);
		mImagePickerPopupWindow.showAtLocation(
				(View) findViewById(R.id.signup_layout),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		mImagePickerPopupWindow.update();
	}

	private void openCamera() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra("camerasensortype", 2);
		// The output Uri is made before the camera check, so it is set even when no camera app is
		// found and nothing is launched.
		mTakePictureUri = PhotoUtil.createImageFile(mContext, "/callcall/",
				Long.toString(System.currentTimeMillis()), "jpg");
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					mTakePictureUri);
			// With EXTRA_OUTPUT set, the picture is written to mTakePictureUri, which is why
			// onActivityResult crops that saved Uri.
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA);
		}
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file, so each new crop replaces the previous one.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "avatar.jpg"));
		// The crop result returns to onActivityResult under Crop.REQUEST_CROP.
		Crop.of(source, destination).asSquare().start(SignUpActivity.this);
	}

	/**
	 * A cancelled crop, neither RESULT_OK nor Crop.RESULT_ERROR, does nothing and the avatar stays
	 * as it was.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			Uri avatar_uri = Crop.getOutput(result);

			uploadAvatarImage(avatar_uri.getPath());

		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(mContext, Crop.getError(result).getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the upload; the response arrives in mUploadAvatarCallback, which updates mAvatarPath
	 * and the avatar view.
	 */
	private void uploadAvatarImage(String path) {
		FileInterfaces mUploadInterface = new FileInterfaces(SignUpActivity.this);
		mUploadInterface
				.setOnRequestFinishedListener(mUploadAvatarCallback);
		File file = new File(path);
		mUploadInterface.uploadFile(file);
	}

	private void disableGetVerifyCode() {
		// Made unclickable here and made clickable again only when the countdown handler receives
		// 0.
		mGetVerificationCodeButton.setClickable(false);
		String mVerifyTimeStr = Integer.toString(CommonUtil.VERIFY_CODE_BLOCK_TIME)
				+ getString(R.string.block_string_end);
		mGetVerificationCodeButton.setText(mVerifyTimeStr);
		// The button already shows the full block time, so the first message carries one less and
		// arrives a second later.
		mCountDownHandler.sendEmptyMessageDelayed(CommonUtil.VERIFY_CODE_BLOCK_TIME - 1, 1000);
	}

	/**
	 * Routes results through the chain pick or camera, then crop, then upload: a picked image is
	 * cropped from the returned data Uri, a camera shot from the saved file Uri, and every crop
	 * result goes to handleCrop whatever its result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			beginCrop(result.getData());
		} else if (requestCode == REQUEST_IMAGE_CAMERA
				&& resultCode == RESULT_OK) {
			beginCrop(mTakePictureUri);
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, result);
		}
	}
}
