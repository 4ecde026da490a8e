/*
 * Shows open question orders as rows of a list and lets the teacher view, play and grab them.
 * getView fills each recycled row from one OrderInfo, showing any image, voice and text messages
 * plus grade, subject and creation time. It attaches three per-row click listeners: one opens the
 * image full screen, one downloads and plays the voice file, and one posts a grab request. All
 * rows share the audio player from the application and one progress dialog. A successful grab
 * opens a socket session and starts QAActivity; a rejected grab shows a warning and asks
 * MainActivity to drop the order.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.polites.android.GestureImageView;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.CallCallApp;
import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.QAActivity;
import com.zalnolor.callcallTeacher.entity.OrderInfo;
import com.zalnolor.callcallTeacher.entity.QuestionMsg;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.OrderInterfaces;
import com.zalnolor.callcallTeacher.socketInterface.SocketInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.plugins.media.CallCallAudioRecorder;
import com.zalnolor.util.NLog;
import com.zalnolor.util.TimeUtil;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListViewAdapter extends BaseAdapter {

    /**
     * Caches one row's subviews so findViewById runs only when a row is first inflated; the holder
     * is stored as the row view's tag and read back when the row is recycled.
     */
    class ViewHolder {

        ImageView mOrderImageContent;
        ImageView mOrderVoiceContent;
        TextView mOrderTextContent;
        TextView mGrade;
        TextView mCourse;
        TextView mTime;
        Button mGrabOrderButton;
    }

    private Context mContext;
    private LayoutInflater inflater = null;
    private List<OrderInfo> list = null;
    String questionMsgType = "text";
    int questionMsgPos = -1;
    /**
     * One non-cancelable progress dialog shared by all rows; it is shown when a grab request is
     * sent and dismissed on every callback path.
     */
    private SweetAlertDialog mLoadingDialog;

    // 音频播放
    CallCallAudioRecorder player;
    /**
     * Clears the shared player's playing flag when a clip ends, so the next voice click does not
     * try to stop a finished clip.
     */
    MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            player.setPlayingStatus(false);
        }
    };

    /**
     * Returning false tells MediaPlayer the error was not handled, so it also calls the completion
     * listener after this one.
     */
    MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            player.setPlayingStatus(false);
            return false;
        }
    };

    /**
     * 构造方法，传入上下文和List数据源
     *
     * @param c
     * @param l
     */
    public OrderListViewAdapter(Context c, List<OrderInfo> l) {
        inflater = LayoutInflater.from(c);
        list = l;
        mContext = c;
        // initDialog reads mContext, so it must run after mContext is assigned on the line above.
        initDialog();
        // The player comes from the application object, so playback here shares state with any
        // other user of that instance.
        player = CallCallApp.getInstance().getCallCallAudioRecorderInstance();
    }

    // getCount()直接调用list.size()方法就可以返回相应的数目
    public int getCount() {
        // The list must be non-null; setData(null) makes this call throw.
        return list.size();
    }

    // getItem()、getItemId()根据需要可加可不加，但最好加上，方便于对数据的操作
    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not tell orders apart.
        return 0L;
    }

    public void setData(List<OrderInfo> l) {
        // Replaces only the reference and does not call notifyDataSetChanged, so the caller must
        // refresh the list view itself.
        list = l;
    }

    // 重点在这里，这个函数用来对每一行视图的数据进行加载填充
    public View getView(int position, View convertView, ViewGroup parent) {
        // 每个小项目中的声音和图片点击监听
        SoundClickListener soundListener = new SoundClickListener(position);
        ImageClickListener imageListener = new ImageClickListener(position);
        // New listeners are made on every bind; the image and sound listeners look the order up by
        // position when clicked, while the grab listener keeps the OrderInfo captured here.
        GrabClickListener grabListener = new GrabClickListener(position, list.get(position));

        ViewHolder holder = null;
        // 因为每一个对应的小项目视图都一样，所以，我们可以进行优化，一个小项目只载入一次视图资源
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.order_list_row, null);
            holder = new ViewHolder();
            holder.mOrderImageContent = (ImageView) convertView.findViewById(R.id.order_image);
            holder.mOrderTextContent = (TextView) convertView.findViewById(R.id.order_text);
            holder.mOrderVoiceContent = (ImageView) convertView.findViewById(R.id.order_voice);
            holder.mGrade = (TextView) convertView.findViewById(R.id.grade);
            holder.mCourse = (TextView) convertView.findViewById(R.id.course);
            holder.mTime = (TextView) convertView.findViewById(R.id.order_time);
            holder.mGrabOrderButton = (Button) convertView.findViewById(R.id.grab_order_btn);

            convertView.setTag(holder);
        } else {
            // 否则，直接从convertView中取出holder就好了。
            holder = (ViewHolder) convertView.getTag();
        }

        // 一个订单中存在多个问题，依次设置所有问题类型的资源
        OrderInfo order = list.get(position);
        List<QuestionMsg> questionMsgs = order.getQuestionMsgList();
        // The row may be recycled from another order, so image, voice and text are cleared before
        // being filled again; otherwise a row with no image would show the previous order's image.
        holder.mOrderImageContent.setVisibility(View.GONE);
        holder.mOrderVoiceContent.setVisibility(View.GONE);
        holder.mOrderTextContent.setText("");
        // Each message type sets its own view; for example messages [text "a", image "p.jpg", text
        // "b"] show the image and the text "b", since a later message of the same type overwrites
        // an earlier one.
        for (int i = 0; i < questionMsgs.size(); i++) {
            if ("image".equals(questionMsgs.get(i).getType())) {
                String path = questionMsgs.get(i).getMessage();
                if (!path.startsWith("http://")) {
                    path = "http://api.example:8062/" + path;
                }
                String orientation = questionMsgs.get(i).getOrientation();
                // Loads the image with a size chosen by the message's orientation.
                updateImageQuestion(holder.mOrderImageContent, path, orientation, holder.mOrderVoiceContent);
                holder.mOrderImageContent.setOnClickListener(imageListener);
                holder.mOrderImageContent.setVisibility(View.VISIBLE);

            } else if ("voice".equals(questionMsgs.get(i).getType())) {
                holder.mOrderVoiceContent.setOnClickListener(soundListener);
                holder.mOrderVoiceContent.setVisibility(View.VISIBLE);
            }
            if ("text".equals(questionMsgs.get(i).getType())) {
                holder.mOrderTextContent.setText(questionMsgs.get(i).getMessage());
            }
        }

        // 填充年级、科目和时间
        holder.mGrade.setText(order.getGrade());
        holder.mCourse.setText(order.getSubject());
        String time = order.getCreateTime();
        // Only the first ten characters of createTime are passed to TimeUtil.getStrTime; a string
        // shorter than ten characters makes substring throw StringIndexOutOfBoundsException.
        holder.mTime.setText(TimeUtil.getStrTime(time.substring(0, 10)));
        holder.mGrabOrderButton.setOnClickListener(grabListener);
        return convertView;
    }

    class ImageClickListener implements View.OnClickListener {
        private int position;

        ImageClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            Log.e("nan", "ImageClick");
            OrderInfo o = list.get(position);
            // The image message is looked up by type; as in getView, the last one wins.
            String path = null;
            for (int i = 0; i < o.getQuestionMsgList().size(); i++) {
                if ("image".equals(o.getQuestionMsgList().get(i).getType())) {
                    path = o.getQuestionMsgList().get(i).getMessage();
                }
            }

            // 相对路径补全为服务器地址
            if (path != null) {
                if (!path.startsWith("http://")) {
                    path = "http://api.example:8062/" + path;
                }
                // Full-screen dialog whose GestureImageView lets the image be zoomed and panned;
                // tapping the image closes it.
                final Dialog ImageDialog = new Dialog(mContext, R.style.FullScreenDialog);
                ImageDialog.setContentView(R.layout.dialog_image_detail);
                GestureImageView pic = (GestureImageView) ImageDialog.findViewById(R.id.image_big);
                pic.setClickable(true);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ImageDialog.dismiss();
                    }
                });
                // noFade draws the loaded image at once, and a failed load shows the error
                // placeholder.
                Picasso.with(mContext).load(path).error(R.drawable.loading_error_placeholder).noFade().into(pic);
                ImageDialog.show();

            }
        }
    }

    class SoundClickListener implements View.OnClickListener {
        private int position;

        SoundClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            Log.e("nan", "soundclick" + position);
            OrderInfo order = list.get(position);
            String filepath = null;
            // Unlike the image lookup, this stops at the first voice message.
            for (int i = 0; i < order.getQuestionMsgList().size(); i++) {
                if (order.getQuestionMsgList().get(i).getType().equals("voice")) {
                    filepath = order.getQuestionMsgList().get(i).getMessage();
                    break;
                }
            }

            // 相对路径补全为服务器地址，下载后播放
            if (filepath != null) {
                String path = filepath;
                if (!path.startsWith("http://")) {
                    path = "http://api.example:8062/" + path;
                }
                Log.e("nan", " " + path);
                // The file is downloaded first, and playback starts only in the callback once a
                // local path is available.
                FileInterfaces down = new FileInterfaces(mContext);
                down.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
                    @Override
                    public void onRequestFinished(Object obj, String errInfo) {
                        // A null errInfo means success, and obj then carries the path of the
                        // downloaded file.
                        if (errInfo == null) {
                            String path = (String) obj;
                            if (path != null) {
                                if (player != null) {
                                    // A clip that is still playing is stopped so that two clips
                                    // never overlap.
                                    if (player.isPlayerPlaying()) {
                                        player.stopAudio();
                                    }
                                }
                                player.playAudio(path, mOnCompletionListener, null, mOnErrorListener, true);

                            }
                        } else {

                            // On a failed download nothing is played; the user sees a toast and
                            // the error is logged.
                            Toast.makeText(mContext, mContext.getString(R.string.download_error), Toast.LENGTH_LONG).show();
                            Log.e("download", errInfo);
                        }
                    }


                });
                down.downloadSound(path);

            }
        }
    }

    class GrabClickListener implements View.OnClickListener {
        private OrderInfo mOrder;
        /**
         * Blocks repeat clicks while a request from this listener is in flight; every callback
         * branch sets it back to false so the button works again.
         */
        boolean isGrabingOrder = false;

        GrabClickListener(int pos, OrderInfo order) {
            mOrder = order;
        }

        @Override
        public void onClick(View v) {
            NLog.e("OrderListViewAdapter", "Grab Order OnClick Enter, isGrabingOrder = " + isGrabingOrder);
            // Nothing is sent when the list is null or empty, or when this listener already has a
            // request pending.
            if ((list != null) && !(list.isEmpty()) && !isGrabingOrder) {
                isGrabingOrder = true;
                OrderInterfaces orderInterface = new OrderInterfaces(mContext);
                orderInterface.setOnRequestFinishedListener(new IServerInterfaceCallBack_V2() {

                    @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                        NLog.e("OrderListViewAdapter", "Grab Order onFailure arg3 = " + e.getMessage());
                        NLog.e("OrderListViewAdapter", "onFailure, Status: " + Integer.toString(statusCode));
                        isGrabingOrder = false;
                        dismissLoadingDialog();
                    }

                    @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The response body is parsed as JSON, and its "statusCode" field
                            // decides success, separately from the HTTP status.
                            JSONObject result = new JSONObject(new String(responseBody));
                            // Casting to Integer throws ClassCastException when the field is not
                            // an int; the generic catch below handles it.
                            int statusCodeInResDB = (Integer) result.get("statusCode");
                            NLog.e("Grab Order", "onSuccess Callback, statusCode = " + statusCodeInResDB);
                            if ((statusCodeInResDB == CommonUtil.RESULT_CODE_OK) && (result != null)) {
                                NLog.e("Grab Order", "Grab Order Success");
                                SocketInterfaces socketInterface = new SocketInterfaces();
                                // Opens the socket session for the grabbed order with the order
                                // id, the current user id and the order's sId.
                                socketInterface.build(mContext, mOrder.getOId(), CommonUtil.getUserId(mContext), mOrder.getSId());
                                // 友盟统计跳转
                                MobclickAgent.onEvent(mContext, "GrabOrderSuccess");
                                Intent intent = new Intent(mContext, QAActivity.class);
                                // The extras tell QAActivity to open in talk mode on this order,
                                // with its subject and grade as labels.
                                intent.putExtra("TAG_VIEW_MODE", QAActivity.VIEW_MODE_TALK); // 1代表是处于抢单状态
                                intent.putExtra("TAG_ORDER_ID", mOrder.getOId());
                                intent.putExtra("TAG_SUBJECT", mOrder.getSubject());
                                intent.putExtra("TAG_GRADE", mOrder.getGrade());
                                mContext.startActivity(intent);
                                isGrabingOrder = false;
                                dismissLoadingDialog();
                            } else {
                                NLog.e("Grab Order", "Grab Order Failed");

                                String errorMsg = "";
                                // Known rejection codes map to their own messages; for example
                                // RESULT_CODE_GRAB_FAILED_908 shows status_message_908.
                                switch (statusCodeInResDB) {
                                    case CommonUtil.RESULT_CODE_ORDER_NOT_EXIST:
                                        errorMsg = mContext.getResources().getString(R.string.status_message_913);
                                        break;
                                    case CommonUtil.RESULT_CODE_GRAB_FAILED_907:
                                        errorMsg = mContext.getResources().getString(R.string.status_message_907);
                                        break;
                                    case CommonUtil.RESULT_CODE_GRAB_FAILED_909:
                                        errorMsg = mContext.getResources().getString(R.string.status_message_909);
                                        break;
                                    case CommonUtil.RESULT_CODE_GRAB_FAILED_908:
                                        errorMsg = mContext.getResources().getString(R.string.status_message_908);
                                        break;
                                    default:
                                        // Any other code falls back to the generic grab-failure
                                        // message.
                                        errorMsg = mContext.getResources().getString(R.string.fail_to_grab_order);
                                }

                                isGrabingOrder = false;
                                dismissLoadingDialog();
                                // Casts the context to MainActivity, so this adapter must be built
                                // with that activity; otherwise the cast throws, and the exception
                                // is caught below. The rejected order is then removed from
                                // the main list.
                                SuperToastUtil.showSuperCardToast((MainActivity) mContext, errorMsg, SuperToastUtil.WarningToast, 2750, null);
                                ((MainActivity) mContext).removeUnavaliableOrder(mOrder.getOId());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            NLog.e("Grab Order", "JSONException  e = " + e.getMessage());
                            isGrabingOrder = false;
                            dismissLoadingDialog();
                        } catch (Exception e) {
                            NLog.e("Grab Order", "Exception  e = " + e.getMessage());
                            isGrabingOrder = false;
                            dismissLoadingDialog();
                        }
                    }
                });
                // The request is sent before the dialog is shown; the dialog is dismissed again in
                // each callback branch.
                orderInterface.grabOrder(mOrder.getOId());
                showLoadingDialog();
                NLog.e("OrderListViewAdapter", "Grab Order OnClick Exit");
            }
        }
    }

    private void updateImageQuestion(ImageView imgQuestion, String imgPath, String orientation, ImageView voiceQuestion) {
        imgQuestion.setVisibility(View.VISIBLE);
        // For "portrait" the max-height dimension is used as the target width and the max-width
        // dimension as the target height; any other value uses them the other way round.
        if (orientation.equals("portrait")) {
            Picasso.with(mContext).load(imgPath).resizeDimen(R.dimen.message_image_maxH, R.dimen.message_image_maxW)
                    .placeholder(R.drawable.loading_before_placeholder).error(R.drawable.loading_error_placeholder).into(imgQuestion);
        } else {
            Picasso.with(mContext).load(imgPath).resizeDimen(R.dimen.message_image_maxW, R.dimen.message_image_maxH)
                    .placeholder(R.drawable.loading_before_placeholder).error(R.drawable.loading_error_placeholder).into(imgQuestion);
        }
    }

    /**
     * Builds the shared grab-progress dialog once; Color.parseColor throws
     * IllegalArgumentException when the color string resource cannot be parsed.
     */
    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(mContext.getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(mContext.getResources().getString(R.string.waiting_for_grab_order));
        // Being non-cancelable, the dialog can be closed only through dismissLoadingDialog, not by
        // the back key.
        mLoadingDialog.setCancelable(false);
    }

    private void showLoadingDialog() {
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }
}
