/*
 * Runs the teacher app's main screen: a two-second splash, three tab fragments switched by hiding
 * and showing them, and a side drawer with an account header. Sign-in state arrives either from
 * the auto-login response or from broadcasts sent by the guide, sign-in and set-password screens.
 * The success paths end in updateUserProfile and startMQTTService. startMQTTService reports the
 * push token, connects MQTT and registers this activity as an observer, so update() receives
 * pushed messages. update() keeps a list of order IDs with unread messages, leaving out the order
 * currently open, and rebroadcasts the list whenever it changes or is requested.
 */
package com.zalnolor.callcallTeacher.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.content.mina.Content;
import com.zalnolor.callcallTeacher.entity.LoginRes;
import com.zalnolor.callcallTeacher.entity.TeacherGrade;
import com.zalnolor.callcallTeacher.entity.TeacherInfo;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.ReportTokenHttpInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.umeng.UmengStatistics;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.mqtt.MQTTManager;
import com.zalnolor.plugins.navigation.AnswerFragment;
import com.zalnolor.plugins.navigation.BottomTabView;
import com.zalnolor.plugins.navigation.DiscoverFragment;
import com.zalnolor.plugins.navigation.INavigator;
import com.zalnolor.plugins.navigation.ShoutoutFragment;
import com.zalnolor.plugins.navigation.TopTitleView;
import com.zalnolor.util.BitmapUtil;
import com.zalnolor.util.NLog;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.umeng.message.PushAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BSActivity implements Observer {
    private LinearLayout mMainView;
	private TopTitleView mTopTitleView;
	private BottomTabView mBottomTabView;
	private ImageView mSplashView;
	private FragmentManager mFragmentManager;
	private Context mContext;
    private SweetAlertDialog mLoadingDialog;
	/**
	 * Time of the last back press that showed the exit prompt; starting at 0 means the first press
	 * always shows the prompt, because now minus 0 exceeds 2000.
	 */
	private long mExitTime = 0;
	private MQTTManager mMQTTManager;
	private IntentFilter mIntentFilter;

	// add fragments here
	private ShoutoutFragment mShoutoutFragment;
	private AnswerFragment mAnswerFragment;
	private DiscoverFragment mDiscoverFragment;

	/**
	 * Set only by the auto-login callback; the splash handler reads it so that a response arriving
	 * within the two-second splash does not leave a loading dialog showing with nothing to dismiss
	 * it.
	 */
	private boolean mAutoLoginRequestFinished = false;
	/**
	 * Order IDs with unread messages; update() checks contains before adding, so IDs are unique,
	 * and it never adds the order held in mOngoingOrderID.
	 */
	private ArrayList<String> mNewMessgeOrderIDList = new ArrayList<String>();
	/**
	 * Null until a SET_ONGOING_ORDER_ID_ACTION broadcast arrives; messages for this order are not
	 * counted as unread.
	 */
	private String mOngoingOrderID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.activity_main);

		// Order matters: initData supplies mFragmentManager and the MQTT manager, initView builds
		// the dialog and tab views, and initMaterialDrawer builds mHeaderResult. tabNavigation and
		// the auto-login callback use all of these.
		initData();
		initView();
        initMaterialDrawer(savedInstanceState);
		showSplashPage();
		initShortcut();
        if(CommonUtil.isSignIn(this))
        {
            autoLogin();
        }
		// The first call creates the shoutout fragment and adds it under this tag; later calls
		// only show it.
		tabNavigation("TAB_TAG_SHOUTOUT");
	}

	/**
	 * Forwards to the shoutout fragment only if it has been created; before the first visit to
	 * that tab the call does nothing.
	 */
	public void removeUnavaliableOrder(String orderId)
	{
		if(mShoutoutFragment != null)
		{
			mShoutoutFragment.deleteUnavaliableOrder(orderId);
		}
	}

	/**
	 * Hides every created fragment, then adds the requested one on its first visit or shows the
	 * existing instance, so each tab keeps its state. Tags compare case-insensitively. An unknown
	 * tag updates the title but leaves every fragment hidden.
	 */
	private void tabNavigation(String tag) {
		mTopTitleView.updateTabs(tag);
		FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();
		hideFragments(fragmentTransaction);
		if ("TAB_TAG_SHOUTOUT".equalsIgnoreCase(tag)) {
			if (mShoutoutFragment == null) {
				mShoutoutFragment = new ShoutoutFragment();
				fragmentTransaction.add(R.id.content_view, mShoutoutFragment,
						tag);
			} else {
				fragmentTransaction.show(mShoutoutFragment);
			}
		} else if ("TAB_TAG_ANSWER".equalsIgnoreCase(tag)) {
			if (mAnswerFragment == null) {
				mAnswerFragment = new AnswerFragment();
				fragmentTransaction
						.add(R.id.content_view, mAnswerFragment, tag);
			} else {
				fragmentTransaction.show(mAnswerFragment);
			}
		} else if ("TAB_TAG_DISCOVER".equalsIgnoreCase(tag)) {
			if (mDiscoverFragment == null) {
				mDiscoverFragment = new DiscoverFragment();
				fragmentTransaction.add(R.id.content_view, mDiscoverFragment,
						tag);
			} else {
				fragmentTransaction.show(mDiscoverFragment);
			}
		}
		fragmentTransaction.commit();
	}

	/**
	 * Null checks skip tabs never opened, which have no fragment in the manager to hide.
	 */
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		if (mShoutoutFragment != null) {
			fragmentTransaction.hide(mShoutoutFragment);
		}
		if (mAnswerFragment != null) {
			fragmentTransaction.hide(mAnswerFragment);
		}
		if (mDiscoverFragment != null) {
			fragmentTransaction.hide(mDiscoverFragment);
		}
	}

    /**
     * Hides the main view at once, then after 2000 ms picks a route. First run opens the guide.
     * Signed out opens sign-in. Signed in reveals the main view, and adds the loading dialog if
     * the auto-login reply has not yet come.
     */
    private void showSplashPage() {
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if(CommonUtil.isFirstLogin(mContext))
                {
                    Intent newFeatureRemindIntent = new Intent(
                            mContext,
                            NewFeatureRemindActivity.class);
                    startActivity(newFeatureRemindIntent);
                }
                else if(!CommonUtil.isSignIn(mContext))
                {
                    Intent signInIntent = new Intent(mContext,
                            SignInNewActivity.class);
                    startActivity(signInIntent);
                }
                else
                {
                    hideSplashPage();
                    if(!mAutoLoginRequestFinished){
                        showLoadingDialog();
                    }

                }

                // Runs in every branch; in the guide and sign-in branches the splash view stays
                // visible with its image cleared, until a success broadcast calls hideSplashPage.
                releaseImageView(mSplashView);
            }
        };
        // The Handler was created on the main thread in onCreate, so handleMessage runs on the UI
        // thread two seconds later.
        handler.sendEmptyMessageDelayed(0, 2000);
        mMainView.setVisibility(View.INVISIBLE);
    }

    /**
     * Clearing the drawable's callback detaches it from the view before both the image and the
     * background are removed, releasing the splash bitmap.
     */
    private void releaseImageView(ImageView image){
        Drawable drawable = image.getDrawable();
        if(drawable != null)
            drawable.setCallback(null);
        image.setImageDrawable(null);
        image.setBackgroundResource(0);
    }

    private void hideSplashPage() {
        mMainView.setVisibility(View.VISIBLE);
        mSplashView.setVisibility(View.GONE);
    }

	/**
	 * Only the release of the back key is consumed. An open drawer is closed first; otherwise two
	 * releases within 2000 ms finish the activity. Example: prompt at t=10000, release at 11500
	 * gives 1500 ≤ 2000 and finishes; a release at 12500 instead shows the prompt again and resets
	 * the time.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (mMaterialDrawer.isDrawerOpen()) {
                mMaterialDrawer.closeDrawer();
			} else if (System.currentTimeMillis() - mExitTime > 2000L) {
				SuperToastUtil.showSuperCardToast(this,
						R.string.signout_prompt,
                        SuperToastUtil.InformationToast, 2000,
						null);
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

    /**
     * Sends the auto-login request; the callback parses strInfo as an integer result code and
     * always dismisses the loading dialog first, whether or not it was shown.
     */
    private void autoLogin(){
        UserInterfaces userInterfaces = new UserInterfaces(this);
        userInterfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack(){

            @Override
            public void onRequestFinished(Object object, String strInfo) {
                mAutoLoginRequestFinished = true;
                dismissLoadingDialog();
                switch(Integer.valueOf(strInfo))
                {
                    // On success the phone, auth sign, nick and user info are stored before
                    // updateUserProfile, which reads the nick back from storage.
                    case CommonUtil.RESULT_CODE_OK:
                    {
                        LoginRes loginRes = (LoginRes) object;
                        CommonUtil.setPhone(mContext, loginRes.getPhone());
                        CommonUtil.setAuthSign(mContext, loginRes.getAuthSign());
                        CommonUtil.setNick(mContext, loginRes.getNick());
                        CommonUtil.saveUserInfo(mContext, loginRes.getUserInfo());
                        updateUserProfile();

                        Gson gson = new Gson();
                        // The TypeToken keeps the generic element type, so Gson serializes the
                        // grades as a list of TeacherGrade.
                        Type type = new TypeToken<List<TeacherGrade>>() {
                        }.getType();
                        TeacherInfo teacherInfo = loginRes.getUserInfo().getTeacherInfo();
                        // Course and introduction are written only when teacher info is present;
                        // otherwise earlier stored values remain.
                        if (teacherInfo != null) {
                            String teacherSelectedCourse = gson.toJson(loginRes.getUserInfo().getTeacherInfo().getGrades(), type);
                            CommonUtil.setTeacherSelectedCourse(mContext, teacherSelectedCourse);
                            CommonUtil.setTeacherIntroduction(mContext, teacherInfo.getVerifyDesc());
                        }
                        // Stored picture paths are relative, so each non-null path is prefixed
                        // with the server base before it is saved; null paths leave the stored URL
                        // untouched.
                        String uploadedPathPrefix = "http://app-server.example:8062/";
                        String lisensePath = loginRes.getUserInfo().getTeacherLisensePicture();
                        if (lisensePath != null) {
                            CommonUtil.setUserInfoLisensePicUrl(mContext, uploadedPathPrefix + lisensePath);
                        }
                        String idPath = loginRes.getUserInfo().getIdPicture();
                        if (idPath != null) {
                            CommonUtil.setUserInfoIdPicUrl(mContext, uploadedPathPrefix + idPath);
                        }

                        // Without a password the MQTT connection waits; the set-password screen
                        // later sends SET_PASSWORD_SUCCESS_ACTION, whose handler starts it.
                        if(loginRes.getHasPassword()){
                            startMQTTService();
                        }else{
                            Intent setPasswordIntent = new Intent(mContext, SetPasswordActivity.class);
                            startActivity(setPasswordIntent);
                        }

                        // Only a fragment already created is switched online; one created later is
                        // not touched here.
                        if(mShoutoutFragment != null)
                        {
                            mShoutoutFragment.updateViewMode(ShoutoutFragment.ViewMode.ONLINE);
                        }
                    }
                    break;
                    // Any other code shows the failure toast and opens sign-in, leaving this
                    // activity underneath.
                    default:
                        Toast.makeText(mContext, getResources().getString(R.string.main_page_login_failed), Toast.LENGTH_LONG).show();
                        Intent signInIntent = new Intent(MainActivity.this, SignInNewActivity.class);
                        startActivity(signInIntent);
                        break;
                }
            }});
        userInterfaces.autologin();
    }

	/**
	 * show loading dialog
	 */
	private void showLoadingDialog() {
		mLoadingDialog.show();
	}

	/**
	 * dismiss loading dialog
	 */
	private void dismissLoadingDialog() {
		mLoadingDialog.dismiss();
	}

	/**
	 * Token report and connect are started here, and registering as an observer routes pushed
	 * messages into update(); several broadcast branches call this after sign-in.
	 */
	public void startMQTTService() {
	    reportToken();
	    mMQTTManager.connectOnMqttThread();
		mMQTTManager.addObserver(this);
	}

    /**
     * The response is ignored: the listener body is empty.
     */
    private void reportToken(){
        ReportTokenHttpInterfaces reportTokenInterface = new ReportTokenHttpInterfaces(this);
        reportTokenInterface.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
            @Override
            public void onRequestFinished(Object object, String strInfo) {

            }
        });
        reportTokenInterface.reportToken();
    }
	/**
	 * Enables push, keeps the fragment manager, and registers for the nine actions handled in
	 * mReceiver. The shared MQTT manager is initialised before any sign-in path can call
	 * startMQTTService.
	 */
	private void initData() {
		UmengStatistics.silentUpdate(this);
		UmengStatistics.setDebugMode(NLog.getUI_DEBUG());
		PushAgent mPushAgent = PushAgent.getInstance(mContext);
		mPushAgent.enable();

		mFragmentManager = getFragmentManager();
		mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("SHOW_OR_HIDE_MENU_ACTION");
		mIntentFilter.addAction("APP_GUIDE_PAGE_DESTROY_ACTION");
		mIntentFilter.addAction("SING_UP_SUCCESS_ACTION");
        mIntentFilter.addAction("SIGN_IN_SMS_SUCCESS_ACTION");
		mIntentFilter.addAction("SING_IN_PASSWORD_SUCCESS_ACTION");
		mIntentFilter.addAction("SING_IN_PASSWORD_DESTROY_ACTION");
        mIntentFilter.addAction("SET_PASSWORD_SUCCESS_ACTION");
		mIntentFilter.addAction("SET_ONGOING_ORDER_ID_ACTION");
        mIntentFilter.addAction("GET_UNCONFIRMED_ORDER_ID_LIST_ACTION");
		// Passing a permission means only senders holding it are delivered; the null handler runs
		// onReceive on the main thread. onDestroy unregisters it.
		registerReceiver(mReceiver, mIntentFilter, CommonUtil.BROADCAST_PERMISSION, null);

		mMQTTManager = MQTTManager.getInstance();
		mMQTTManager.init(this);
	}

	/**
	 * The dialog is built before any view lookup so the splash handler and auto-login callback can
	 * show or dismiss it.
	 */
	private void initView() {
        initDialog();
		mSplashView = (ImageView) findViewById(R.id.welcomeView);
		mMainView = (LinearLayout) findViewById(R.id.main_view);
		mTopTitleView = (TopTitleView) findViewById(R.id.top_title_view);
		mBottomTabView = (BottomTabView) findViewById(R.id.bottom_tab_view);
		mBottomTabView.setOnNavigateListener(mBottomTabListener);
	}

    /**
     * Not cancelable, so the user cannot dismiss the loading state; only dismissLoadingDialog
     * closes it. The bar color is parsed from a string resource.
     */
    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(mContext,SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_signin));
        mLoadingDialog.setCancelable(false);
    }

    /**
     * Runs at most once per stored flag: addShortcut sets the flag whether or not it installs
     * anything.
     */
    private void initShortcut(){
        if(!CommonUtil.getShortcut()){
            addShortcut();
        }
    }

	/**
	 * Sends the launcher install broadcast with duplicate set to false, naming the app and
	 * pointing at this activity as the launcher entry, unless the launcher already lists a
	 * shortcut with the app's name.
	 */
	private void addShortcut() {
		if (!isExistShortCut()) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");

			shortcut.putExtra("duplicate", false);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, MainActivity.class);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

			sendBroadcast(shortcut);
		}
        CommonUtil.setShortcut(true);
	}

	/**
	 * Queries the launcher favorites provider for an entry titled with the app name. A null
	 * cursor, when the provider is absent or unreadable, counts as not installed. The cursor is
	 * closed whenever it is non-null.
	 */
	public boolean isExistShortCut() {
		boolean isInstallShortcut = false;
		final ContentResolver cr = getContentResolver();
		final String AUTHORITY = "com.android.launcher2.settings";
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
		Cursor cursor = cr.query(CONTENT_URI, new String[] { "title",
				"iconResource" }, "title=?",
				new String[] { getString(R.string.app_name) }, null);
		if (cursor != null && cursor.getCount() > 0) {
			isInstallShortcut = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isInstallShortcut;
	}

    /**
     * Sends logout with no listener and clears the stored auth sign and user ID immediately,
     * without waiting for the reply.
     */
    private void setLogoutRequest(){
        UserInterfaces userInterfaces = new UserInterfaces(mContext);
        userInterfaces.setOnRequestFinishedListener(null);
        userInterfaces.logout();
        CommonUtil.setAuthSign(mContext, "");
        CommonUtil.setUserId(mContext, "");
    }

    /**
     * Disconnects MQTT before logging out, then opens sign-in; this activity stays in the back
     * stack.
     */
    public void signOut() {
        mMQTTManager.disconnect(false);
        mMaterialDrawer.closeDrawer();
        setLogoutRequest();
        Intent signInIntent = new Intent(this, SignInNewActivity.class);
        startActivity(signInIntent);
    }

	private INavigator.OnNavigateListener mBottomTabListener = new INavigator.OnNavigateListener() {

		@Override
		public void onNavigate(String tag) {
			tabNavigation(tag);
		}
	};

	/**
	 * Dispatches on action; the guide, sign-in and set-password screens send these to report their
	 * outcome here.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            // Toggles the drawer; it is skipped if the drawer has not been built yet.
            if("SHOW_OR_HIDE_MENU_ACTION".equals(action)){
                if(mMaterialDrawer != null){
                    if(true == mMaterialDrawer.isDrawerOpen()){
                        mMaterialDrawer.closeDrawer();
                    }else{
                        mMaterialDrawer.openDrawer();
                    }
                }
            }else if("APP_GUIDE_PAGE_DESTROY_ACTION".equalsIgnoreCase(action)) {

				CommonUtil.setFirstInFlag(mContext);
				Intent signInIntent = new Intent(mContext,
						SignInNewActivity.class);
				startActivity(signInIntent);
			} else if ("SING_UP_SUCCESS_ACTION".equalsIgnoreCase(action)) {
				hideSplashPage();
				updateUserProfile();
				startMQTTService();
			} else if ("SIGN_IN_SMS_SUCCESS_ACTION".equalsIgnoreCase(action)) {

                // With a password the flow finishes like the other sign-in successes; without one
                // it moves to set-password, whose success broadcast completes it.
                if(intent.getBooleanExtra("TAG_HAS_PASSWORD", false)){
                    hideSplashPage();
                    updateUserProfile();
                    startMQTTService();
                }else{
                    Intent setPasswordIntent = new Intent(mContext, SetPasswordActivity.class);
                    startActivity(setPasswordIntent);
                }
			} else if ("SING_IN_PASSWORD_SUCCESS_ACTION".equalsIgnoreCase(action)) {
			    hideSplashPage();
				updateUserProfile();
				startMQTTService();
			} else if ("SING_IN_PASSWORD_DESTROY_ACTION".equalsIgnoreCase(action)) {
				finish();
			} else if ("SET_PASSWORD_SUCCESS_ACTION".equalsIgnoreCase(action)) {
			    hideSplashPage();
                updateUserProfile();
                startMQTTService();
			} else if ("SET_ONGOING_ORDER_ID_ACTION".equalsIgnoreCase(action)) {
				// Opening an order clears its unread mark. Example: list [A, B], ongoing B, so the
				// list becomes [A] and is broadcast. A null ID or one not in the list only updates
				// the field, with no broadcast.
				mOngoingOrderID = intent.getStringExtra("TAG_ORDER_ID");
				if(mOngoingOrderID != null && mNewMessgeOrderIDList.contains(mOngoingOrderID))
				{
					mNewMessgeOrderIDList.remove(mOngoingOrderID);
					sendNewMessageOrderIDList(false);
				}
			} else if ("GET_UNCONFIRMED_ORDER_ID_LIST_ACTION".equalsIgnoreCase(action)) {
				sendNewMessageOrderIDList(false);
			}
		}
	};

	/**
	 * Broadcasts the unread list under the app permission, so only receivers holding it get it;
	 * the flag tells them whether an order finishing caused the update.
	 */
	private void sendNewMessageOrderIDList(boolean isOrderFinished)
	{
		Intent intent = new Intent(
				"UPDATE_UNCONFIRMED_ORDER_ID_LIST_ACTION");
		intent.putExtra("TAG_ORDER_FINISHED", isOrderFinished);
		intent.putStringArrayListExtra(
				"TAG_UNCONFIRMED_ORDER_ID_LIST", mNewMessgeOrderIDList);
		MainActivity.this
				.sendBroadcast(intent, CommonUtil.BROADCAST_PERMISSION);
	}
	
	 @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Closing the drawer on pause means it is shut when the user comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMaterialDrawer != null) {
            mMaterialDrawer.closeDrawer();
        }
    }

	/**
	 * Clears the unread list and the tab views, unregisters both the broadcast receiver and the
	 * MQTT manager, then stops observing and disconnects.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNewMessgeOrderIDList.clear();
        mBottomTabView.clear();
        mTopTitleView.clear();
		unregisterReceiver(mReceiver);
		unregisterReceiver(mMQTTManager);
		mMQTTManager.removeObserver(this);
        mMQTTManager.disconnect(false);
	}

	/**
	 * Each message is a JSON string with an action and a content object; Gson maps the content
	 * into Content. Messages without an order ID are ignored, and a JSONException is printed and
	 * dropped.
	 */
	@Override
	public void update(Observable o, Object arg) {
		try {
			JSONObject message = new JSONObject((String) arg);
			String strAction = (String) message.get("action");
			JSONObject content = (JSONObject) message.get("content");
			Gson gson = new Gson();
			Content contentObj = gson.fromJson(content.toString(),
					Content.class);

			String strOrderID = contentObj.getOrderid();
			if (strOrderID != null) {
				switch (strAction) {
				// A non-empty message marks its order unread unless it is the open order or
				// already listed. Example: ongoing A, list []: a message for B gives [B] and a
				// broadcast; a second message for B changes nothing; a message for A is ignored.
				case "msg":
					// get message
					String strMessage = contentObj.getMessage();
					if (strMessage != null && !strMessage.isEmpty()) {
						if (!strOrderID.equals(mOngoingOrderID)
								&& !mNewMessgeOrderIDList.contains(strOrderID)) {
							mNewMessgeOrderIDList.add(strOrderID);
							sendNewMessageOrderIDList(false);
						}
					}
					break;

				// A finished order is removed from the list unless it is the open one, and a
				// broadcast with the finished flag set always follows. Example: list [B], ongoing
				// A, B finished gives [] and a broadcast with true.
				case "order":
					// get a order
					String strOrderStatus = contentObj.getStatus();
					if ("finished".equals(strOrderStatus)) {
						if (!strOrderID.equals(mOngoingOrderID)
								&& mNewMessgeOrderIDList.contains(strOrderID)) {
							mNewMessgeOrderIDList.remove(strOrderID);
						}
						sendNewMessageOrderIDList(true);
					}
					break;

				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Header and drawer are built in initMaterialDrawer and are null before it runs; mReceiver's
     * drawer toggle checks for that.
     */
    AccountHeader mHeaderResult;
    Drawer mMaterialDrawer;

    /**
     * Identifiers link each drawer item to its case in mOnDrawerItemClickListener, so they must
     * stay distinct.
     */
    private final int IDENTIFIER_INVENT_FRIENDS = 0;
    private final int IDENTIFIER_FEEDBACK = 1;
    private final int IDENTIFIER_ABOUT_US = 2;
    private final int IDENTIFIER_SIGN_OUT = 3;
    private final int IDENTIFIER_MY_QUESTION = 4;
    private final int IDENTIFIER_MY_FAVORITE = 5;
    private final int IDENTIFIER_MY_ANSWER = 6;

    /**
     * The header is compact with no profile list; clicking its selection view opens the user info
     * screen. The drawer holds six items and starts with no selection, and the transparent
     * selector removes the row highlight.
     */
    private void initMaterialDrawer(Bundle savedInstanceState){

        mHeaderResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(true)
                .withTranslucentStatusBar(false)
                .withSelectionListEnabled(false)
                .withHeaderBackground(R.drawable.header)
                .withProfileImagesClickable(false)
                .withSavedInstance(savedInstanceState)
                .withHeightDp(150)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        Intent userInfoIntent = new Intent(mContext, UserInfoActivity.class);
                        mContext.startActivity(userInfoIntent);
                        return false;
                    }
                })
                .build();

        mMaterialDrawer = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(mHeaderResult)
                .addDrawerItems(
                                CreatePrimaryDrawerItem(R.string.menuitem_my_question,
                                        FontAwesome.Icon.faw_question, R.color.black, IDENTIFIER_MY_QUESTION),
                                CreatePrimaryDrawerItem(R.string.menuitem_my_answer,
                                        FontAwesome.Icon.faw_comment, R.color.black, IDENTIFIER_MY_ANSWER),
                                CreatePrimaryDrawerItem(R.string.menuitem_invent_friends,
                                        FontAwesome.Icon.faw_share_alt, R.color.black, IDENTIFIER_INVENT_FRIENDS),
                                CreatePrimaryDrawerItem(R.string.menuitem_feedback,
                                        FontAwesome.Icon.faw_envelope, R.color.black, IDENTIFIER_FEEDBACK),
                                CreatePrimaryDrawerItem(R.string.menuitem_about,
                                        FontAwesome.Icon.faw_info, R.color.black, IDENTIFIER_ABOUT_US),
                                CreatePrimaryDrawerItem(R.string.menuitem_sign_out,
                                        FontAwesome.Icon.faw_sign_out, R.color.black, IDENTIFIER_SIGN_OUT)
                )
                .withSavedInstance(savedInstanceState)
                .withSelectedItem(-1)
                .build();

        mMaterialDrawer.getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        mMaterialDrawer.setOnDrawerItemClickListener(mOnDrawerItemClickListener);
    }

    /**
     * Adds profile 10 with the default avatar, or replaces it if a profile exists, then starts a
     * new thread for networkTask. networkTask fetches the real avatar and has avatarHandler swap
     * it in under the same identifier.
     */
    private void updateUserProfile(){
        String nick = CommonUtil.getNick(mContext);
        IProfile iprofile = new ProfileDrawerItem().withName(nick)
                .withIcon(getResources().getDrawable(R.drawable.default_student_avatar)).withIdentifier(10);
        if(mHeaderResult.getProfiles().isEmpty()){
            mHeaderResult.addProfiles(iprofile);
        }else{
            mHeaderResult.updateProfileByIdentifier(iprofile);
        }
        new Thread(networkTask).start();
    }

    /**
     * The selected color is transparent and the selected text color matches the normal one, so a
     * chosen item looks unchanged.
     */
    private PrimaryDrawerItem CreatePrimaryDrawerItem(int resname, FontAwesome.Icon icon, int resId, int identifier){
        return new PrimaryDrawerItem().withName(resname).withIcon(icon)
                .withSelectedColorRes(R.color.transparentcolor).withTextColorRes(resId).withSelectedTextColor(resId)
                .withIdentifier(identifier);
    }

    /**
     * Builds a secondary item styled the same way as CreatePrimaryDrawerItem.
     */
    private SecondaryDrawerItem CreateSecondaryDrawerItem(int resname, FontAwesome.Icon icon, int resId, int identifier){
        return new SecondaryDrawerItem().withName(resname).withIcon(icon)
                .withSelectedColorRes(R.color.transparentcolor).withTextColorRes(resId).withSelectedTextColor(resId)
                .withIdentifier(identifier);
    }

    /**
     * Section headers take only a name and the section text color.
     */
    private SectionDrawerItem CreateSectionDrawerItem(int resname){
        return new SectionDrawerItem().withName(resname).withTextColorRes(R.color.menu_section_text_color);
    }

    /**
     * A null item returns true; otherwise the identifier picks a screen to open, or signs out, and
     * the listener returns false.
     */
    Drawer.OnDrawerItemClickListener mOnDrawerItemClickListener = new Drawer.OnDrawerItemClickListener() {
        @Override
        public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
            boolean result = false;
            if (drawerItem == null) {
                result = true;
            } else {
                int identifier = drawerItem.getIdentifier();
                switch (identifier) {
                    case IDENTIFIER_INVENT_FRIENDS: {
                        Intent shareIntent = new Intent(mContext, ShareActivity.class);
                        mContext.startActivity(shareIntent);
                    }
                    break;
                    case IDENTIFIER_FEEDBACK: {
                        Intent feedbackIntent = new Intent(mContext, FeedbackActivity.class);
                        mContext.startActivity(feedbackIntent);
                    }
                    break;
                    case IDENTIFIER_ABOUT_US: {
                        Intent aboutUsIntent = new Intent(mContext, AboutUsActivity.class);
                        mContext.startActivity(aboutUsIntent);
                    }
                    break;
                    case IDENTIFIER_SIGN_OUT: {
                        MainActivity.this.signOut();
                    }
                    break;
                    case IDENTIFIER_MY_QUESTION: {
                        Intent myQuestionIntent = new Intent(mContext, MyQuestionActivity.class);
                        mContext.startActivity(myQuestionIntent);
                    }
                    break;
                    case IDENTIFIER_MY_ANSWER: {
                        Intent myAnswerintent = new Intent(mContext, MyAnswerActivity.class);
                        mContext.startActivity(myAnswerintent);
                    }
                    break;
                    default:
                        break;
                }
                // Clearing the selection after every click keeps no item marked as chosen.
                mMaterialDrawer.setSelection(-1);
            }
            return result;
        }
    };

    /**
     * Runs off the UI thread. An empty stored avatar path does nothing; a path without the http
     * prefix gets the server base added. The compressed bitmap is posted with what 1001, and any
     * download error is logged.
     */
    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
        String uriString = CommonUtil.getUserInfoAvatar(mContext);
            if (!uriString.equals("")) {
                if (!uriString.startsWith("http://")) {
                    uriString = "http://app-server.example:8062/" + uriString;
                }
            }
            if (!uriString.equals(""))
                try {
                    Bitmap bm = BitmapUtil.getImgWithUrlAfterCompress(uriString, 1, true, true);
                    Message msg = new Message();
                    msg.obj = bm;
                    msg.what = 1001;
                    avatarHandler.sendMessage(msg);
                } catch (Exception e) {
                    NLog.e("MainActivity", "update user profile error, e = " + e.getMessage());
                }
        }
    };

    /**
     * Created on the main thread as a field initializer, so it swaps the avatar on the UI thread.
     * The nick is read again so the rebuilt profile 10 keeps the current name.
     */
    Handler avatarHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case 1001:{
                    String nick = CommonUtil.getNick(mContext);
                    IProfile iprofile = new ProfileDrawerItem().withName(nick)
                            .withIcon((Bitmap)msg.obj).withIdentifier(10);
                    if(mHeaderResult.getProfiles().isEmpty()){
                        mHeaderResult.addProfiles(iprofile);
                    }else{
                        mHeaderResult.updateProfileByIdentifier(iprofile);
                    }
                }
                break;
                default:
                    break;
            }
        }

    };
}
