/*
 * Runs one question-and-answer chat screen for a single order, in one of two modes: read-only
 * viewing or live talking. The order id from the launching intent drives a server request for the
 * order detail; its callback stores mOrderInfo and fills the shared message list that the adapter
 * draws. Outgoing text is published over the socket interface at once, while voice and image
 * messages are first uploaded through the shared FileInterfaces and only published once the server
 * returns a file path. Incoming pushes arrive through the MQTTManager observer hook, are appended
 * to the same list, and refresh the screen through mUIHandler. The proximity sensor listener is
 * registered only between onResume and onPause.
 */
package com.zalnolor.callcallTeacher.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.MessageListViewAdapter;
import com.zalnolor.callcallTeacher.content.mina.Content;
import com.zalnolor.callcallTeacher.entity.ChatMsg;
import com.zalnolor.callcallTeacher.entity.GetOrderDetailRes;
import com.zalnolor.callcallTeacher.entity.ImageEntity;
import com.zalnolor.callcallTeacher.entity.MessageItem;
import com.zalnolor.callcallTeacher.entity.OrderInfo;
import com.zalnolor.callcallTeacher.entity.QuestionMsg;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.OrderInterfaces;
import com.zalnolor.callcallTeacher.socketInterface.SocketInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.mqtt.MQTTManager;
import com.zalnolor.plugins.inputLayout.InputLayout;
import com.zalnolor.plugins.inputLayout.OnOptionSelectedListener;
import com.zalnolor.plugins.inputLayout.SoundInfo;
import com.zalnolor.plugins.media.CallCallAudioRecorder;
import com.zalnolor.util.ImageCompress;
import com.zalnolor.util.NLog;
import com.zalnolor.util.PhotoUtil;
import com.zalnolor.util.SystemUtil;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat activity for one order; it observes MQTTManager for pushed messages and order status, and
 * listens to the proximity sensor during audio playback.
 */
public class QAActivity extends BSActivity implements Observer, SensorEventListener
{

    // User interface related variables
    private RecyclerView mMessageListView;
    private MessageListViewAdapter mMessageAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private InputLayout mInputLayout;

    // Proximity sensor related variables
    private SensorManager mSensorManager;
    private Sensor mSensor;

    /**
     * One upload client shared by every voice and image upload; each upload installs its own
     * result listener on it just before starting.
     */
    private FileInterfaces mUploadInterface;

    // Send Image related
    private final int REQUEST_IMAGE_CAMERA = 1;
    /**
     * Request codes that tell onActivityResult whether a result came from the camera or from the
     * album picker.
     */
    private final int REQUEST_IMAGE_ALBUM = 2;
    /**
     * Target of the current photo; for the camera it is created before launch, because the camera
     * writes into it and the result intent is not read on that path.
     */
    private Uri mPhotoUri;

    /**
     * Values of the TAG_VIEW_MODE extra; VIEW_MODE_VIEW hides the input bar and the right title
     * button, and makes back finish without asking.
     */
    public static final int VIEW_MODE_VIEW = 0;
    public static final int VIEW_MODE_TALK = 1;

    // Handler related
    private final int MESSAGE_WHAT_TOAST = 0;
    /**
     * Message codes for mUIHandler, which shows a toast, shows a toast and then finishes, or
     * redraws the list.
     */
    private final int MESSAGE_WHAT_FINISH = 1;
    private final int MESSAGE_WHAT_UPDATE = 2;

    /**
     * Falls back to VIEW_MODE_VIEW when the intent has no TAG_VIEW_MODE extra.
     */
    private int mCurrentViewMode = VIEW_MODE_VIEW;
    /**
     * Single backing list shared with mMessageAdapter; this class only appends to it, so an index
     * handed out for a sent item keeps pointing at that item.
     */
    private List<MessageItem> mMessageList = new ArrayList<MessageItem>();

    private AudioManager mAudioManager;
    private Context mContext;

    /**
     * Stays null until the order-detail request succeeds; sendMessage refuses to send while it is
     * null.
     */
    private OrderInfo mOrderInfo;
    private String mGradeName = null;
    private String mSubjectName = null;

    /**
     * Id of the last pushed chat message handled, used to drop a repeat of that same message.
     */
    private String mLastestChatMsgId = null;

    /**
     * Fixed id, so each new notification replaces the previous one, and onDestroy can cancel it.
     */
    private int mNotificationId = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_ask);

        // initData has to run before initView, since it creates mMessageAdapter and reads
        // mCurrentViewMode, which initView both needs.
        initData();
        initView();
        // From here on update may be called with pushed messages; onDestroy removes the observer
        // again.
        MQTTManager.getInstance().addObserver(this);
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        // Only the stored intent is replaced, so later getIntent calls (confirm dialog,
        // notification extras) see the new one; the loaded order and list are not reloaded.
        setIntent(newIntent);
        super.onNewIntent(newIntent);
    }

    /**
     * Reads the launch extras, starts the order-detail request and creates the adapter and upload
     * client.
     */
    private void initData()
    {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        mGradeName = getIntent().getStringExtra("TAG_GRADE");
        mSubjectName = getIntent().getStringExtra("TAG_SUBJECT");
        mCurrentViewMode = getIntent().getIntExtra("TAG_VIEW_MODE", VIEW_MODE_VIEW);

        // Go to server to get order detail
        String oId = getIntent().getExtras().getString("TAG_ORDER_ID", null);
        // Without an order id no request is made, mOrderInfo stays null, and the screen can show
        // nothing and send nothing.
        if (oId != null)
        {
            // Announces the ongoing order id to receivers holding CommonUtil.BROADCAST_PERMISSION;
            // onDestroy sends the same action with no id.
            Intent intent = new Intent("SET_ONGOING_ORDER_ID_ACTION");
            intent.putExtra("TAG_ORDER_ID", oId);
            sendBroadcast(intent, CommonUtil.BROADCAST_PERMISSION);

            // Asynchronous; mGetOrderDetailCallback stores the result and builds the message list.
            OrderInterfaces orderInterface = new OrderInterfaces(this);
            orderInterface.setOnRequestFinishedListener(mGetOrderDetailCallback);
            orderInterface.getOrderDetail(oId);
        }

        // The adapter is given mMessageList itself, so later appends show up after a
        // notifyDataSetChanged call.
        mMessageAdapter = new MessageListViewAdapter(this, mMessageList);

        mUploadInterface = new FileInterfaces(this);
    }

    private void initView()
    {
        // initialize title view.
        initTitleView();

        // initialize Message ListView
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMessageListView = (RecyclerView) findViewById(R.id.message_listview);
        mMessageListView.setLayoutManager(mLinearLayoutManager);
        mMessageListView.setAdapter(mMessageAdapter);

        mInputLayout = (InputLayout) findViewById(R.id.input_layout);
        mInputLayout.setOnOptionSelectedListener(mOnOptionSelectedListener);

        // In view mode no input bar is shown, so nothing can be sent from this screen.
        if(mCurrentViewMode == VIEW_MODE_VIEW)
        {
            mInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title from grade and subject and wires the back and right buttons according to the
     * view mode.
     */
    private void initTitleView()
    {
        TextView titleTextView = (TextView) findViewById(R.id.text);
        // A missing extra is concatenated as the text "null", for example "null Math".
        titleTextView.setText(mGradeName + " " + mSubjectName);

        ImageView backButton = (ImageView) findViewById(R.id.left_icon);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In talk mode leaving must go through the confirm dialog, which also tells the
                // server the order is to be finished.
                if(mCurrentViewMode == VIEW_MODE_TALK)
                {
                    showConfirmDialog();
                }
                else
                {
                    finish();
                }
            }
        });

        Button rightButton = (Button)findViewById(R.id.right_button);
        rightButton.setText(getResources().getString(R.string.ask_title_talk_right_button_txt));
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showConfirmDialog();
            }
        });

        // The right button opens the same confirm dialog and only makes sense in talk mode.
        if(mCurrentViewMode == VIEW_MODE_VIEW)
        {
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the history from mOrderInfo: question messages first, then chat messages, then avatar
     * URLs, with one adapter refresh at the end.
     */
    private void initMessageList()
    {
        if (mOrderInfo != null)
        {
            if (mOrderInfo.getQuestionMsgList() != null)
            {
                // The question messages are added first, so they appear above the chat history;
                // any type other than text, voice or image is skipped.
                for (QuestionMsg msg : mOrderInfo.getQuestionMsgList())
                {
                    switch (msg.getType())
                    {
                        case "text":
                            addMessage("text", msg.getMessage(), msg.getFrom(), "MESSAGE_STATUS_NONE");
                            break;
                        case "voice":
                            SoundInfo soundInfo = new SoundInfo();
                            soundInfo.setUploadPath(msg.getMessage());
                            soundInfo.setRecordTime(msg.getTime());
                            addMessage("voice", soundInfo, msg.getFrom(), "MESSAGE_STATUS_NONE");
                            break;
                        case "image":
                            ImageEntity ie = new ImageEntity();
                            ie.setUploadPath(msg.getMessage());
                            ie.setOrientation(msg.getOrientation());
                            addMessage("image", ie, msg.getFrom(), "MESSAGE_STATUS_NONE");
                            break;
                    }
                }
            }

            // Chat history items are added with MESSAGE_STATUS_NONE, so they show no send state.
            if (mOrderInfo.getChatMsgList() != null)
            {
                for (ChatMsg msg : mOrderInfo.getChatMsgList())
                {
                    switch (msg.getType())
                    {
                        case "text":
                            addMessage("text", msg.getMsg(), msg.getFrom(), "MESSAGE_STATUS_NONE");
                            break;
                        case "voice":
                            SoundInfo soundInfo = new SoundInfo();
                            soundInfo.setUploadPath(msg.getMsg());
                            // Chat message time is a string here and is parsed to an int; a
                            // non-numeric value throws NumberFormatException out of the callback.
                            soundInfo.setRecordTime(Integer.parseInt(msg.getTime()));
                            addMessage("voice", soundInfo, msg.getFrom(), "MESSAGE_STATUS_NONE");
                            break;
                        case "image":
                            ImageEntity ie = new ImageEntity();
                            ie.setUploadPath(msg.getMsg());
                            ie.setOrientation(msg.getOrientation());
                            addMessage("image", ie, msg.getFrom(), "MESSAGE_STATUS_NONE");
                            break;
                    }
                }
            }

            if(mOrderInfo.getT_info() != null)
            {
                String t_AvatarUrl = mOrderInfo.getT_info().getAvatar();
                if (t_AvatarUrl != null && !t_AvatarUrl.isEmpty())
                {
                    if (!t_AvatarUrl.startsWith("http://"))
                    {
                        t_AvatarUrl = "http://images.example:8062/" + t_AvatarUrl;
                    }

                    mMessageAdapter.setTeacherAvatarUrl(t_AvatarUrl);
                }
            }

            if(mOrderInfo.getS_info() != null)
            {
                String s_AvatarUrl = mOrderInfo.getS_info().getAvatar();
                if (s_AvatarUrl != null && !s_AvatarUrl.isEmpty())
                {
                    if (!s_AvatarUrl.startsWith("http://"))
                    {
                        s_AvatarUrl = "http://images.example:8062/" + s_AvatarUrl;
                    }

                    mMessageAdapter.setStudentAvatarUrl(s_AvatarUrl);
                }
            }

            // Only one refresh for the whole batch, after all items and avatars are set.
            mMessageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends one item without refreshing; callers call notifyDataSetChanged themselves.
     */
    private void addMessage(String type, Object object, String from, String status)
    {
        MessageItem item = new MessageItem(type, object, from, status);
        mMessageList.add(item);
    }

    /**
     * Shows the user's own message in the list and sends it; text is published right away, while
     * voice and image are shown as sending and uploaded first.
     */
    private void sendMessage(String type, Object msg)
    {
        // Nothing is sent before the order detail is in (or when its request failed), since every
        // message is addressed with its order id and student id.
        if (mOrderInfo == null)
        {
            SuperToastUtil.showSuperCardToast(this, getResources().getString(R.string.status_message_getorderdetail_fail), SuperToastUtil.WarningToast, 2750, null);
            return;
        }
        switch (type)
        {
            // Text needs no upload, so it is shown with MESSAGE_STATUS_RECEIVED status before
            // publishing.
            case "text":
                showMyMsgToListView("MESSAGE_STATUS_RECEIVED", type, msg);
                publishMsg(type, msg);
                break;
            // The returned list index is the handle the upload callback uses to set the sent or
            // failed status on this item.
            case "voice":
                int sndMsgId = showMyMsgToListView("MESSAGE_STATUS_SENDING", type, msg);
                uploadSoundFile(sndMsgId, msg, true);
                break;
            case "image":
                int imgMsgId = showMyMsgToListView("MESSAGE_STATUS_SENDING", type, msg);
                uploadImageFile(imgMsgId, msg, true);
                break;
            default:
                break;
        }
    }

    /**
     * Retries an existing item at list index position, so its status is updated in place instead
     * of adding a new row; text retries only publish again and change no status.
     */
    public void resendMessage(int position, String type, Object msg)
    {
        switch (type)
        {
            case "text":
                publishMsg(type, msg);
                break;
            case "voice":
                uploadSoundFile(position, msg, true);
                break;
            case "image":
                uploadImageFile(position, msg, true);
                break;
            default:
                break;
        }
    }

    /**
     * Publishes a message for the current order and student over a new SocketInterfaces; voice and
     * image must already carry their server upload path.
     */
    private void publishMsg(String type, Object msg)
    {
        SocketInterfaces socketInterface = new SocketInterfaces();
        switch (type)
        {
            case "text":
                // Text carries only the message body; the time and orientation slots stay null.
                socketInterface.messge(this, mOrderInfo.getOId(), mOrderInfo.getSId(), type, (String)msg, null, null, null);
                break;
            case "voice":
                // Voice sends the server path and the recording length as a decimal string, e.g. 5
                // becomes "5".
                socketInterface.messge(this, mOrderInfo.getOId(), mOrderInfo.getSId(), type,
                        ((SoundInfo)msg).getUploadPath(),
                        Integer.toString(((SoundInfo)msg).getRecordTime()), null, null);
                break;
            case "image":
                socketInterface.messge(this, mOrderInfo.getOId(), mOrderInfo.getSId(), type,
                        ((ImageEntity)msg).getUploadPath(),
                        null, ((ImageEntity) msg).getOrientation(), null );
            default:
                break;
        }
    }

    // Show the message sent by me to List view, and return the it's position in the list
    private int showMyMsgToListView(String status, String type, Object msg)
    {
        addMessage(type, msg, CommonUtil.getUserId(this), status);
        mMessageAdapter.notifyDataSetChanged();
        // Index of the item just appended, e.g. 3 when the list held three items before.
        return mMessageList.size() - 1;
    }


    /**
     * Uploads the local recording and, on a good result, marks the item sent and publishes it with
     * the returned file path when isPublish is true.
     */
    private void uploadSoundFile(int msgId, Object msg, boolean isPublish)
    {
        final int         msgIdCaptured = msgId;
        final boolean isPublishCaptured = isPublish;
        final SoundInfo info = (SoundInfo)msg;

        // Replaces whatever listener the shared upload client had, so the result is tied to this
        // message's index.
        mUploadInterface.setOnRequestFinishedListener(new IServerInterfaceCallBack_V2()
        {
            @Override
            public void onFailure(int arg0, Header[] header, byte[] arg2, Throwable arg3)
            {
                NLog.e("QAActivity", "uploadSoundFile onFailure arg3 = " + arg3.getMessage());
                NLog.e("uploadSoundFile", "onFailure, Status: " + Integer.toString(arg0));
                SuperToastUtil.showSuperCardToast(QAActivity.this, "上传音频失败", SuperToastUtil.WarningToast, 2750, null);

                // Any transport failure marks the item failed, which leaves it eligible for
                // resendMessage.
                mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_FAILED");
                mMessageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int code, Header[] header, byte[] arg2)
            {
                try
                {
                    JSONObject result = new JSONObject(new String(arg2));
                    // The server reply is JSON; only a statusCode equal to
                    // CommonUtil.RESULT_CODE_OK counts as success, anything else marks the item
                    // failed.
                    int statusCode = (Integer)result.get("statusCode");
                    NLog.e("uploadSoundFile", "onSuccess Callback, statusCode = " + statusCode);

                    if(statusCode == CommonUtil.RESULT_CODE_OK && result != null)
                    {
                        mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_SENT");
                        mMessageAdapter.notifyDataSetChanged();

                        // When info came from sendMessage it is the same object stored in the list
                        // item, so setting the path here updates that item too.
                        if(isPublishCaptured)
                        {
                            info.setUploadPath((String) result.get("filePath"));
                            publishMsg("voice", info);
                        }
                    }
                    else
                    {
                        NLog.e("uploadSoundFile", "Upload failed");
                        SuperToastUtil.showSuperCardToast(QAActivity.this, "上传音频失败", SuperToastUtil.WarningToast, 2750, null);

                        mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_FAILED");
                        mMessageAdapter.notifyDataSetChanged();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    NLog.e("uploadSoundFile", "Upload failed");
                    mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_FAILED");
                    mMessageAdapter.notifyDataSetChanged();
                }
            }
        });
        // Uploads from the local recording path, not the upload path, which is still unset at this
        // point.
        File file = new File(info.getFilePath());
        mUploadInterface.uploadFile(file);
        NLog.e("QAActivity", "uploadSoundFile Exit");
    }

    /**
     * Same flow as uploadSoundFile, but also writes the returned path into the list item's
     * ImageEntity before publishing.
     */
    private void uploadImageFile(int msgId, Object msg, boolean isPublish)
    {
        NLog.e("QAActivity", "uploadImageFile Enter");
        final int         msgIdCaptured = msgId;
        final boolean isPublishCaptured = isPublish;
        final ImageEntity info = (ImageEntity)msg;

        mUploadInterface.setOnRequestFinishedListener(new IServerInterfaceCallBack_V2()
        {
            @Override
            public void onFailure(int arg0, Header[] header, byte[] arg2, Throwable arg3)
            {
                NLog.e("QAActivity", "uploadImageFile onFailure arg3 = " + arg3.getMessage());
                NLog.e("uploadImageFile", "onFailure, Status: " + Integer.toString(arg0));
                SuperToastUtil.showSuperCardToast(QAActivity.this, "上传图片失败", SuperToastUtil.WarningToast, 2750, null);
                mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_FAILED");
                mMessageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int code, Header[] header, byte[] arg2)
            {
                try {
                    JSONObject result = new JSONObject(new String(arg2));
                    int statusCode = (Integer) result.get("statusCode");
                    NLog.e("uploadImageFile", "onSuccess Callback, statusCode = " + statusCode);
                    if (statusCode == CommonUtil.RESULT_CODE_OK && result != null)
                    {
                        mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_SENT");
                        // The list item's entity gets the server path even when isPublish is
                        // false.
                        ImageEntity ie = (ImageEntity) mMessageList.get(msgIdCaptured).getObject();
                        ie.setUploadPath((String) result.get("filePath"));
                        mMessageList.get(msgIdCaptured).setObject(ie);

                        mMessageAdapter.notifyDataSetChanged();

                        if (isPublishCaptured) {
                            info.setUploadPath((String) result.get("filePath"));
                            publishMsg("image", info);
                        }
                    } else {
                        NLog.e("uploadImageFile", "Upload failed");
                        SuperToastUtil.showSuperCardToast(QAActivity.this, "上传图片失败", SuperToastUtil.WarningToast, 2750, null);

                        mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_FAILED");
                        mMessageAdapter.notifyDataSetChanged();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    NLog.e("uploadImageFile", "Upload failed");
                    mMessageList.get(msgIdCaptured).setStatus("MESSAGE_STATUS_FAILED");
                    mMessageAdapter.notifyDataSetChanged();
                }
            }
        });
        // Uploads the scaled copy made by dealTakePhoto or dealAlbum.
        File file = new File(info.getLocalPath());
        mUploadInterface.uploadFile(file);
        NLog.e("QAActivity", "uploadImageFile Exit");
    }

    /**
     * Builds the ticker and body text for an incoming message and posts a notification that
     * reopens this screen.
     */
    private void PlayNotificationTone(String msgType, String msg)
    {
        String tickertext = "";
        String notificationContent = "";

        // For any other type both texts stay empty and the notification is still posted.
        switch (msgType)
        {
            case "text":
                tickertext = getResources().getString(R.string.you_got_new_message);
                notificationContent = msg;
                break;
            case "voice":
                tickertext = getResources().getString(R.string.you_got_new_message);
                notificationContent = getResources().getString(R.string.you_got_audio_message);
                break;
            case "image":
                tickertext = getResources().getString(R.string.you_got_new_message);
                notificationContent = getResources().getString(R.string.you_got_image_message);
                break;
            default:
                break;
        }

        Intent intent = new Intent(this, QAActivity.class);
        // Carries this screen's extras (order id, grade, subject, view mode), so a new instance
        // opens the same order. Targets this activity class explicitly. With SINGLE_TOP, a tap on
        // the notification reuses a running instance via onNewIntent instead of stacking a new one.
        intent.putExtras(getIntent());
        intent.setComponent(new ComponentName(getPackageName(), getPackageName() + "." + getLocalClassName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // Uses the launcher icon for the notification.
        showNotification(R.drawable.ic_launcher, tickertext, notificationContent, intent);
    }

    /**
     * Posts a notification with sound, vibration and lights that removes itself when tapped.
     */
    private void showNotification(int icon, String tickertext, String content, Intent intent)
    {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = icon;
        notification.tickerText = tickertext;
        notification.when = System.currentTimeMillis();
        // DEFAULT_ALL turns on the default sound, vibration and lights together.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the latest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, getText(R.string.app_name), content, pendingIntent);
        // Posting under the same id replaces the previous notification instead of adding another.
        nm.notify(mNotificationId, notification);
    }

    /**
     * Asks whether to leave; cancel keeps the chat open, confirm tells the server to finish the
     * order and closes the screen.
     */
    private void showConfirmDialog()
    {
        SweetAlertDialog confirmDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        confirmDialog.setTitleText(getResources().getString(R.string.exit_ask_dlg_title));
        confirmDialog.setContentText(getResources().getString(R.string.exit_ask_dlg_caption));
        confirmDialog.setCancelText(getResources().getString(R.string.continue_to_ask));
        confirmDialog.setConfirmText(getResources().getString(R.string.back_and_finish));
        confirmDialog.showCancelButton(true);

        confirmDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog dialog)
            {
                dialog.dismiss();
            }
        });

        confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog dialog)
            {
                dialog.dismiss();
                SocketInterfaces socketInterface = new SocketInterfaces();
                // Uses the order id from the current intent, which onNewIntent may have replaced,
                // and the signed-in user id.
                socketInterface.toBeFinished(mContext, getIntent().getStringExtra("TAG_ORDER_ID"), CommonUtil.getUserId(mContext));

                // finish current activity
                finish();
            }
        });
        confirmDialog.show();
    }

    /**
     * Opens the camera with output going to a new file; the result is handled in onActivityResult
     * under REQUEST_IMAGE_CAMERA.
     */
    private void openCamera()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        mPhotoUri = PhotoUtil.createImageFile(this, "/callcall/", Long.toString(System.currentTimeMillis()), "jpg");
        // Continue only if a camera activity can handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // With EXTRA_OUTPUT the full-size photo is written to mPhotoUri, which is why
            // onActivityResult reads the field rather than the result intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA);
        }
    }

    /**
     * Opens the system image picker; the chosen image's URI arrives in the result intent.
     */
    private void openAlbum()
    {
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_ALBUM);
        }
    }

    /**
     * Decodes the image behind a content or file URI into a bitmap, returning null on any failure.
     */
    private Bitmap CreateThumbnail(Uri photoUri)
    {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFD = null;

        try
        {
            parcelFD = getContentResolver().openFileDescriptor(photoUri, "r");
            long size = parcelFD.getStatSize();

            // Downsample files larger than 200 KB
            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory decodes at 1/inSampleSize of each side: a 300 KB file gives 4, a
            // quarter of the width and height, while a 150 KB file gives 1, full size.
            options.inSampleSize = (size > 204800L) ? 4 : 1;

            bitmap = BitmapFactory.decodeFileDescriptor(parcelFD.getFileDescriptor(), null, options);
        }
        catch (Throwable e)
        {
            // Throwable also covers OutOfMemoryError during decoding; every failure ends as a null
            // bitmap.
            e.printStackTrace();
            bitmap = null;
        }
        finally
        {
            try
            {
                // The descriptor is closed whether or not decoding worked.
                if (parcelFD != null)
                    parcelFD.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Turns a camera photo into a rotated, scaled copy and sends it as an image message.
     */
    private void dealTakePhoto(Uri photoUri)
    {
        Bitmap selectedImage = null;
        File scaledImageFile = null;

        try
        {
            String filePathCaptured = SystemUtil.getImageAbsolutePath(this, photoUri);
            // Reads the rotation stored in the photo so the decoded bitmap can be turned upright
            // before scaling.
            int degree = ImageCompress.getBitmapDegree(filePathCaptured);
            selectedImage = CreateThumbnail(photoUri);
            selectedImage = ImageCompress.rotateBitmapByDegree(selectedImage, degree);
            // Writes the scaled copy under the /callcall/ folder with a millisecond timestamp
            // name; that file is what gets uploaded.
            scaledImageFile = ImageCompress.scal(selectedImage, this,
                    "/callcall/",
                    Long.toString(System.currentTimeMillis()), "jpg");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // If decoding failed no message is sent and no toast is shown; a toast appears only when
        // decoding worked but scaling did not.
        if (selectedImage != null)
        {
            if (scaledImageFile != null)
            {
                ImageEntity image = new ImageEntity();
                image.setLocalPath(scaledImageFile.getPath());
                // Wider than tall counts as horizontal, e.g. 800x600; a square image counts as
                // portrait.
                image.setOrientation( (selectedImage.getWidth() > selectedImage.getHeight()) ? "horizontal" : "portrait" );

                sendMessage("image", image);
            }
            else
            {
                SuperToastUtil.showSuperCardToast(this,
                        getResources().getString(R.string.invalid_photo),
                        SuperToastUtil.WarningToast, 2750, null);
            }
        }
    }

    /**
     * Turns an album pick into a scaled copy and sends it as an image message.
     */
    private void dealAlbum(Uri photoUri)
    {
        Bitmap selectedImage = null;
        File scaledImageFile = null;

        try
        {
            // The thumbnail is used here only to judge orientation; the file sent is scaled from
            // the path the media store reports.
            selectedImage = CreateThumbnail(photoUri);
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Looks up the file path behind the picked URI through the media store DATA column.
            Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
            String picturePath;
            try
            {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
            }
            finally
            {
                // The cursor is closed even when reading the path throws.
                cursor.close();
            }

            // Scaling from the path writes a new file under /callcall/, the same way as the camera
            // path.
            scaledImageFile = ImageCompress.scal(picturePath, this,
                    "/callcall/",
                    Long.toString(System.currentTimeMillis()), "jpg");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (selectedImage != null)
        {
            if (scaledImageFile != null)
            {
                ImageEntity image = new ImageEntity();
                image.setLocalPath(scaledImageFile.getPath());
                image.setOrientation( (selectedImage.getWidth() > selectedImage.getHeight()) ? "horizontal" : "portrait" );

                sendMessage("image", image);
            }
            else
            {
                SuperToastUtil.showSuperCardToast(this,
                        getResources().getString(R.string.invalid_photo),
                        SuperToastUtil.WarningToast, 2750, null);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Proximity updates come in only while the screen is in the foreground.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with onResume so the sensor is not read in the background.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Sends the ongoing-order action again without an order id.
        sendBroadcast(new Intent("SET_ONGOING_ORDER_ID_ACTION"), CommonUtil.BROADCAST_PERMISSION);
        CallCallAudioRecorder callcallRecorder = CallCallApp.getInstance().getCallCallAudioRecorderInstance();
        // Stops any voice playback started from this screen before it goes away.
        if (callcallRecorder.isPlayerPlaying())
        {
            callcallRecorder.stopAudio();
        }
        mInputLayout.releaseAllImageViews();

        // Without this, MQTTManager would keep calling update on a destroyed activity.
        MQTTManager.getInstance().removeObserver(this);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the new-message notification posted under mNotificationId.
        nm.cancel(mNotificationId);

        mMessageListView.removeAllViews();
        mMessageListView.removeAllViewsInLayout();
    }

    /**
     * Handles one pushed JSON message, with an action and a content object; chat messages for this
     * order are appended and acknowledged, and order events become toasts or a timed finish.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        String msg = (String) data;
        try
        {
            JSONObject json = null;
            json = new JSONObject(msg);
            String action = (String) json.get("action");
            JSONObject jsonContent = (JSONObject) json.get("content");

            Gson gson = new Gson();
            Content content =  gson.fromJson(jsonContent.toString(), Content.class);
            // Items whose status is sent or received are skipped, as are those for other orders;
            // while mOrderInfo is still null this line throws and the catch below drops the push.
            if (!"sent".equals(content.getStatus())
                    && !"received".equals(content.getStatus())
                    && content.getOrderid().equals(mOrderInfo.getOId()))
            {
                if ("msg".equals(action))
                {
                    // Only a repeat of the last handled id is dropped; e.g. ids A, B, A would add
                    // A twice.
                    if (!content.getMessageid().equals(mLastestChatMsgId))
                    {
                        if ("text".equals(content.getType()))
                        {
                            addMessage("text", content.getMessage(), content.getFrom(), "MESSAGE_STATUS_RECEIVED");
                        }
                        else if ("voice".equals(content.getType()))
                        {
                            SoundInfo soundInfo = new SoundInfo();
                            soundInfo.setUploadPath(content.getMessage());
                            soundInfo.setRecordTime(Integer.parseInt(content.getTime()));
                            addMessage("voice", soundInfo, content.getFrom(), "MESSAGE_STATUS_RECEIVED");
                        }
                        else if ("image".equals(content.getType()))
                        {
                            ImageEntity ie = new ImageEntity();
                            ie.setUploadPath(content.getMessage());
                            ie.setOrientation((content.getOrientation() != null) ? content.getOrientation() : "portrait");
                            addMessage("image", ie, content.getFrom(), "MESSAGE_STATUS_RECEIVED");
                        }

                        // Remembered so an immediate repeat of the same push is ignored.
                        mLastestChatMsgId = content.getMessageid();

                        // The refresh goes through mUIHandler, which is bound to the main thread
                        // because it was created during activity construction.
                        mUIHandler.sendEmptyMessage(MESSAGE_WHAT_UPDATE);
                        // The notification is posted even while this screen is in the foreground.
                        PlayNotificationTone(content.getType(), content.getMessage());

                        SocketInterfaces socketInterface = new SocketInterfaces();
                        // Tells the server this message reached the client, echoing the order id,
                        // message id and sender.
                        socketInterface.received(this, content.getOrderid(), content.getMessageid(), content.getFrom());
                    }
                }
                else if ("order".equals(action))
                {
                    // A finished order shows a notice and then closes the screen once the toast is
                    // dismissed.
                    if ("finished".equals(content.getStatus()))
                    {
                        final Message message = Message.obtain();
                        message.what = MESSAGE_WHAT_FINISH;
                        message.obj = getResources().getString(R.string.activity_qa_finished_notice);
                        mUIHandler.sendMessage(message);
                    }
                    else
                    {
                        String noticeText = getResources().getString(R.string.activity_qa_timeup_notice);
                        // Fills the time-up notice with the minutes left: "2minutes" formats it
                        // with "2"; any other status shows the text unformatted.
                        if("3minutes".equals(content.getStatus()))
                        {
                            noticeText = String.format(noticeText, "3");
                        }

                        if("2minutes".equals(content.getStatus()))
                        {
                            noticeText = String.format(noticeText, "2");
                        }

                        if("1minutes".equals(content.getStatus()))
                        {
                            noticeText = String.format(noticeText, "1");
                        }

                        final Message message = Message.obtain();
                        message.what = MESSAGE_WHAT_TOAST;
                        message.obj = noticeText;
                        mUIHandler.sendMessage(message);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any parse, cast or null error drops this push without affecting the screen.
            e.printStackTrace();
        }
    }

    /**
     * Maps input-bar actions: 0 sends text, 1 sends a voice recording, 3 opens the camera, 4 opens
     * the album; other codes do nothing.
     */
    private OnOptionSelectedListener mOnOptionSelectedListener = new OnOptionSelectedListener()
    {
        @Override
        public void onOptionSelected(int action, Object object, final OnOptionSelectedListener.DataCallback callback)
        {
            switch (action)
            {
                case 0:
                    sendMessage("text", object);
                    break;
                case 1:
                    sendMessage("voice", object);
                    break;
                case 3:
                    openCamera();
                    break;
                case 4:
                    openAlbum();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Closes the screen when the order-finished toast is dismissed, so the notice is seen first.
     */
    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener()
    {
        @Override
        public void onDismiss(View view)
        {
            finish();
        }
    };


    /**
     * Volume keys and back are handled here; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handledFlag;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Always adjusts STREAM_MUSIC, the stream voice playback uses, and returns true so
                // the system applies no other volume change.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                handledFlag = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                handledFlag = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                {
                    // The input bar gets the back key first and returns true if it used it, e.g.
                    // to close an open panel; only otherwise does the screen leave.
                    if(!mInputLayout.handleBackKey())
                    {
                        if(mCurrentViewMode == VIEW_MODE_TALK)
                        {
                            showConfirmDialog();
                        }
                        else
                        {
                            finish();
                        }
                    }
                    // Back is always reported handled, so the default back behaviour never runs
                    // here.
                    handledFlag = true;
                }
                break;
            default:
                handledFlag = super.onKeyDown(keyCode, event);
                break;
        }

        return handledFlag;
    }

    /**
     * Only RESULT_OK results are processed; a cancelled camera or picker leaves everything
     * unchanged.
     */
    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_IMAGE_CAMERA:
                    // Uses the file URI stored before the camera was launched.
                    if (mPhotoUri != null)
                    {
                        dealTakePhoto(mPhotoUri);
                    }
                    break;
                case REQUEST_IMAGE_ALBUM:
                    // The picker returns the chosen image's URI in the result intent.
                    mPhotoUri = data.getData();
                    if (mPhotoUri != null)
                    {
                        dealAlbum(mPhotoUri);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs UI work posted from update on the main thread: plain toasts, the finish toast, and list
     * refreshes.
     */
    private Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_WHAT_TOAST:
                    SuperToastUtil.showSuperCardToast(QAActivity.this, (String) msg.obj, SuperToastUtil.InformationToast, 2750, null);
                    break;
                case MESSAGE_WHAT_FINISH:
                    SuperToastUtil.showSuperCardToast(QAActivity.this, (String)msg.obj, SuperToastUtil.InformationToast, 2750, new OnDismissWrapper(null, onDismissListener));
                    break;
                case MESSAGE_WHAT_UPDATE:
                    mMessageAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Reports whether something is near the sensor to the adapter, but only while a voice clip is
     * playing.
     */
    public void onSensorChanged(SensorEvent event)
    {
        if (CallCallApp.getInstance().getCallCallAudioRecorderInstance().isPlayerPlaying())
        {
            // A reading equal to the sensor's maximum range is passed as true, any smaller reading
            // as false.
            float proximity = event.values[0];

            // sensor 接收不到数据
            if (proximity == mSensor.getMaximumRange())
            {
                mMessageAdapter.Replay(true);
            }
            else
            {
                mMessageAdapter.Replay(false);
            }
        }
    }


    /**
     * Accuracy changes are not used.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * Receives the order-detail result; on success it stores the order and builds the history,
     * otherwise it shows a warning and mOrderInfo stays null.
     */
    private IServerInterfaceCallBack mGetOrderDetailCallback = new IServerInterfaceCallBack()
    {
        @Override
        public void onRequestFinished(Object obj, String msgId)
        {
            // msgId carries the result code as a decimal string; a non-numeric value throws
            // NumberFormatException.
            switch (Integer.valueOf(msgId))
            {
                case CommonUtil.RESULT_CODE_OK:
                    GetOrderDetailRes ret = (GetOrderDetailRes) obj;
                    // From here on sendMessage and update can address messages to this order.
                    mOrderInfo = ret.getOrderInfo();
                    initMessageList();
                    break;
                default:
                    // With no order detail the screen stays empty and sendMessage shows this same
                    // warning on each attempt.
                    SuperToastUtil.showSuperCardToast(QAActivity.this, getResources().getString(R.string.status_message_getorderdetail_fail), SuperToastUtil.WarningToast, 2750, null);
                    break;
            }
        }
    };
}
