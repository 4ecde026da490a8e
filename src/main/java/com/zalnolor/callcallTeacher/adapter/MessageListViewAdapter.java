/*
 * Binds a list of chat messages to RecyclerView rows and plays their voice clips. Each message
 * gets row type 0 or 1 by comparing its sender with the current user id; onCreateViewHolder
 * inflates the matching layout, and the ViewHolder picks its views from the layout's root id.
 * onBindViewHolder fills the avatar and either the text, the voice bubble or the image thumbnail,
 * and attaches click listeners that hold the row position. Voice playback uses one recorder object
 * taken from the application. The sound click listener sets currentPlayPos and anim, and the
 * MediaPlayer listeners start and reset them, so anim must be set before any clip is prepared.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.polites.android.GestureImageView;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.CallCallApp;
import com.zalnolor.callcallTeacher.activity.QAActivity;
import com.zalnolor.callcallTeacher.entity.ImageEntity;
import com.zalnolor.callcallTeacher.entity.MessageItem;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.plugins.inputLayout.SoundInfo;
import com.zalnolor.plugins.media.CallCallAudioRecorder;
import com.zalnolor.util.NLog;
import com.zalnolor.util.SystemUtil;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.CircleImageView;

import java.io.File;
import java.util.List;

/**
 * Rows are told apart by getItemViewType, and the layout is inflated per view type; playback state
 * lives in this adapter and is shared by every row.
 */
public class MessageListViewAdapter extends RecyclerView.Adapter<MessageListViewAdapter.ViewHolder> {

    private LayoutInflater             inflater   = null;
    private Context                    mContext;
    private List<MessageItem>          mMsgList   = null;
    /**
     * Shared player taken from the application in the constructor; every play, stop and
     * playing-status call goes through it.
     */
    CallCallAudioRecorder              player;
    /**
     * Set by each sound click to the clicked bubble's drawable, which the player listeners then
     * start and stop.
     */
    AnimationDrawable                  anim;
    AnimationDrawable                  send_anim;
    /**
     * Index in mMsgList of the voice message chosen for playback, or -1 when none is chosen. It is
     * set by a sound click and reset to -1 on completion or error, so Replay acts only between
     * those points.
     */
    int                                currentPlayPos    = -1;

    /**
     * Both start empty; an empty string makes updateViewAndBindData load the default avatar
     * drawable instead of a URL.
     */
    private String mTeacherAvatarUrl = "";
    private String mStudentAvatarUrl = "";

    /**
     * TYPE_ME and TYPE_OTHER are the values returned by getItemViewType and tested by
     * onCreateViewHolder, so they must stay 0 and 1 to match RecyclerView's default view type of
     * 0.
     */
    final int TYPE_ME    = 0;
    final int TYPE_OTHER = 1;
    final int VIEW_TYPE  = 2;

    /**
     * The list is held by reference, not copied, so changes the caller makes to it show on the
     * next bind once the adapter is notified.
     */
    public MessageListViewAdapter(Context context, List<MessageItem> list) {

        mContext = context;
        inflater = LayoutInflater.from(context);
        mMsgList = list;
        player = CallCallApp.getInstance().getCallCallAudioRecorderInstance();

    }

    public void setTeacherAvatarUrl(String url) {
        mTeacherAvatarUrl = url;
    }

    public void setStudentAvatarUrl(String url) {
        mStudentAvatarUrl = url;
    }

    /**
     * Works for both layouts: the ids for the text, sound bubble and avatar differ per side, while
     * sound_len, image and send_indicator use the same ids in both.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatar;
        public TextView  message;
        public RelativeLayout sound;
        public ImageView image;
        public TextView  sound_len;
        public ImageView sendIndicator;

        public ViewHolder(View itemView) {

            super(itemView);

            // The side is read from the inflated root's id rather than from viewType, so the
            // student layout's root must carry the student_item id for the "me" views to be found.
            int mode = TYPE_ME;
            if (R.id.student_item == itemView.getId()) {
                mode = TYPE_ME;
            } else {
                mode = TYPE_OTHER;
            }

            message = (TextView) itemView.findViewById((mode == TYPE_ME) ? R.id.my_text_message : R.id.you_text_message);
            // Both widths are fractions of the screen width from CommonUtil, so bubbles scale with
            // the device, not with fixed pixels.
            message.setMaxWidth((int) (SystemUtil.getScreenInfo(mContext).screenWidth * CommonUtil.MESSAGE_VIEW_MAX_LEN_PER));
            sound = (RelativeLayout) itemView.findViewById((mode == TYPE_ME) ? R.id.my_sound_message : R.id.you_sound_message);
            sound.setMinimumWidth((int) (SystemUtil.getScreenInfo(mContext).screenWidth * CommonUtil.MESSAGE_VIEW_SOUND_MINI_LEN_PER));
            sound_len = (TextView) itemView.findViewById(R.id.sound_len);
            image = (ImageView) itemView.findViewById(R.id.image);
            ((AnimationDrawable) ((ImageView) sound.findViewById(R.id.soundimg)).getDrawable()).stop();
            sendIndicator = (ImageView) itemView.findViewById(R.id.send_indicator);

            avatar = (CircleImageView) itemView.findViewById((mode == TYPE_ME) ?R.id.student_avatar : R.id.teacher_avatar);
        }
    }

    @Override
    public MessageListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than TYPE_ME, including 1, falls to the teacher layout.
        int layoutId = (viewType == TYPE_ME ? R.layout.message_list_student_item : R.layout.message_list_teacher_item);

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageListViewAdapter.ViewHolder holder, int position) {
        MessageItem messageItem  = mMsgList.get(position);
        holder.itemView.setTag(messageItem);

        // New listeners are made on every bind, each holding this bind's position, so a recycled
        // row's clicks follow the message now shown in it.
        SoundClickListener         soundListener         = new SoundClickListener(position);
        ImageClickListener         imageListener         = new ImageClickListener(position);
        SendIndicatorClickListener sendIndicatorListener = new SendIndicatorClickListener(position);

        holder.sound.setOnClickListener(soundListener);
        holder.image.setOnClickListener(imageListener);
        holder.sendIndicator.setOnClickListener(sendIndicatorListener);

        int mode = TYPE_ME;
        String from = mMsgList.get(position).getFrom();

        // Same sender test as getItemViewType; only the user's own messages show a send-status
        // indicator.
        if (from != null && from.equalsIgnoreCase(CommonUtil.getUserId(mContext))){
            mode = TYPE_ME;
            updateSendIndicatorStatus(holder, messageItem.getStatus());
        } else {
            mode = TYPE_OTHER;
        }

        updateViewAndBindData(holder, messageItem, mode);
    }

    @Override
    public int getItemViewType(int position) {
        MessageItem messageItem = mMsgList.get(position);
        // A null item falls back to RecyclerView's default view type, which is 0 and so is
        // inflated as TYPE_ME.
        if (messageItem == null) {
            return super.getItemViewType(position);
        }

        int mode = TYPE_ME;
        String from = messageItem.getFrom();

        if (from != null && from.equalsIgnoreCase(CommonUtil.getUserId(mContext))) {
            mode = TYPE_ME;
        } else {
            mode = TYPE_OTHER;
        }

        return mode;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return mMsgList == null ? 0 : mMsgList.size();
    }

    /**
     * Only the FAILED status shows the retry indicator; SENDING and SENT hide it, and any other
     * status leaves its visibility unchanged.
     */
    private void updateSendIndicatorStatus(MessageListViewAdapter.ViewHolder holder, String status) {
        switch (status) {
            case "MESSAGE_STATUS_SENDING":
                holder.sendIndicator.setVisibility(View.GONE);
                break;
            case "MESSAGE_STATUS_SENT":
                holder.sendIndicator.setVisibility(View.GONE);
                break;
            case "MESSAGE_STATUS_FAILED":
                holder.sendIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateViewAndBindData(MessageListViewAdapter.ViewHolder holder, MessageItem item, int mode) {
        // In TYPE_ME rows the avatar comes from mTeacherAvatarUrl with the teacher default, and in
        // other rows from mStudentAvatarUrl with the student default.
        String avatarUrl       = (mode == TYPE_ME ? mTeacherAvatarUrl : mStudentAvatarUrl);
        int    defaultAvatarId = (mode == TYPE_ME ? R.drawable.default_teacher_avatar : R.drawable.default_student_avatar);

        // A set URL is loaded with the default drawable as both placeholder and error image, so a
        // failed download still shows an avatar.
        if (!avatarUrl.equals("")) {
            Picasso.with(mContext).
                    load(avatarUrl).
                    placeholder(defaultAvatarId).
                    error(defaultAvatarId).
                    into(holder.avatar);
        } else {
            Picasso.with(mContext).load(defaultAvatarId).into(holder.avatar);
        }

        // Each case sets visibility on all four content views, because a recycled row may have
        // shown a different type before.
        switch (item.getType()) {
            case "text":
                if (item != null) {
                    holder.message.setVisibility(View.VISIBLE);
                    holder.sound.setVisibility(View.GONE);
                    holder.sound_len.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                    String msg = (String) item.getObject();
                    holder.message.setText(msg);
                }
                break;

            case "voice":
                // This stops this row's own drawable, so a recycled bubble does not keep animating;
                // anim stays on the bubble that plays.
                ((AnimationDrawable) ((ImageView) holder.sound.findViewById(R.id.soundimg)).getDrawable()).stop();

                if (item != null) {
                    holder.message.setVisibility(View.GONE);
                    holder.sound.setVisibility(View.VISIBLE);
                    holder.sound_len.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);

                    SoundInfo s = (SoundInfo) item.getObject();
                    ViewGroup.LayoutParams p = holder.sound.getLayoutParams();
                    float minWidth = SystemUtil.getScreenInfo(mContext).screenWidth * CommonUtil.MESSAGE_VIEW_SOUND_MINI_LEN_PER; //最小宽度
                    float widthRange = SystemUtil.getScreenInfo(mContext).screenWidth * CommonUtil.MESSAGE_VIEW_MAX_LEN_PER - minWidth; //最大最小差距宽度
                    // Width grows linearly with clip length from minWidth to the max fraction. For
                    // example, with a 1000 px screen, fractions giving 200 and 700 px, and a 60 s
                    // maximum, a 30 s clip gives 500 * 30 / 60 + 200 = 450 px.
                    p.width = (int) ((widthRange * s.getRecordTime() / (CommonUtil.SOUND_MAX_DUR / 1000)) + minWidth);
                    holder.sound.setLayoutParams(p);

                    // Record time followed by the unit string from resources.
                    String text = Integer.toString(s.getRecordTime()) + mContext.getString(R.string.record_len_end);
                    holder.sound_len.setText(text);
                }
                break;

            case "image":

                if (item != null) {
                    holder.message.setVisibility(View.GONE);
                    holder.sound.setVisibility(View.GONE);
                    holder.sound_len.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    ImageEntity imgInfo = (ImageEntity) item.getObject();
                    if (imgInfo != null) {

                        // A portrait image is bounded by maxW across and maxH down; any other
                        // orientation swaps the two dimensions.
                        int widthDimen  = (imgInfo.getOrientation().equals("portrait") ? R.dimen.chat_message_image_maxW : R.dimen.chat_message_image_maxH);
                        int heightDimen = (imgInfo.getOrientation().equals("portrait") ? R.dimen.chat_message_image_maxH : R.dimen.chat_message_image_maxW);

                        // A local path is tried first; if the file is missing, nothing is loaded
                        // into the view.
                        if (imgInfo.getLocalPath() != "") {
                            File imgFile = new File(imgInfo.getLocalPath());
                            if (imgFile.exists() && imgFile.isFile()) {
                                Picasso.with(mContext)
                                        .load(imgFile)
                                        .resizeDimen(widthDimen, heightDimen)
                                        .placeholder(R.drawable.loading_before_placeholder)
                                        .error(R.drawable.loading_error_placeholder)
                                        .into(holder.image);
                            }
                        } else {
                            String path = imgInfo.getUploadPath();

                            if (!path.startsWith("http://")) {
                                path = "http://media.example:8062/" + imgInfo.getUploadPath();
                            }

                            Picasso.with(mContext)
                                    .load(path)
                                    .resizeDimen(widthDimen, heightDimen)
                                    .placeholder(R.drawable.loading_before_placeholder)
                                    .error(R.drawable.loading_error_placeholder)
                                    .into(holder.image);
                        }

                    }
                }
                break;
        }
    }

    public void Replay(final boolean isSpeakerOn) {
        // Returns when no clip is selected or the index is outside the list, for example after
        // playback finished and reset it to -1.
        if (currentPlayPos < 0 || currentPlayPos > mMsgList.size()-1) {
            return;
        }

        NLog.e("MessageListViewAdapter", "replay" + currentPlayPos);
        SoundInfo sInfo = (SoundInfo) mMsgList.get(currentPlayPos).getObject();
        String type = mMsgList.get(currentPlayPos).getType();

        // Stops any current playback and rewinds the running animation to its first frame before
        // starting again.
        if (player != null && player.isPlayerPlaying()) {
            player.stopAudio();
        }

        if (anim != null && anim.isRunning()) {
            anim.stop();
            anim.selectDrawable(0);
        }

        // Replay does not pick a new anim; it reuses the one set by the last sound click.
        if (type.equals("voice")) {
            String path = sInfo.getFilePath();
            Log.e("nan", " " + path);
            if (path == "") {
                path = sInfo.getUploadPath();
                if (!path.startsWith("http://")){
                    path = "http://media.example:8062/" + sInfo.getUploadPath();
                }
                Log.e("nan", " " + path);

                // Copied to a final local so the callback can use it and stays tied to this
                // request even if currentPlayPos changes before the download ends.
                final int pos = currentPlayPos;
                FileInterfaces down = new FileInterfaces(mContext);
                down.setOnRequestFinishedListener(new IServerInterfaceCallBack() {

                    @Override
                    public void onRequestFinished(Object obj, String errInfo) {
                        if (errInfo == null) {
                            String path = (String) obj;
                            // This uses the position selected when the download was requested,
                            // so the path is stored on that message whatever is selected now.
                            SoundInfo s = (SoundInfo) mMsgList.get(pos).getObject();
                            // Storing the downloaded file path makes later plays of this message
                            // skip the download.
                            s.setFilePath(path);
                            mMsgList.get(pos).setObject(s);
                            playSound(path, isSpeakerOn);
                        } else {
                            // On a failed download, nothing is played and the selection is left as
                            // it was.
                            Toast.makeText(mContext, mContext.getString(R.string.download_error), Toast.LENGTH_LONG).show();
                            NLog.e("download", errInfo);
                        }
                    }
                });
                down.downloadSound(path);
            } else {
                playSound(path, isSpeakerOn);
            }
        }
    }

    /**
     * Same as the two-argument form with the speakerphone flag set to true; used by sound clicks.
     */
    protected void playSound(String path) {
        if (player != null) {
            player.playAudio(path, mOnCompletionListener, mOnPreparedListener, mOnErrorListener, true);
        }
    }

    /**
     * All three MediaPlayer listeners are fields of this adapter, so every clip started here
     * drives the shared anim and currentPlayPos.
     */
    protected void playSound(String path, boolean isSpeakerPhone) {
        if (player != null) {
            player.playAudio(path, mOnCompletionListener, mOnPreparedListener, mOnErrorListener, isSpeakerPhone);
        }
    }

    /**
     * On normal end, the bubble animation is rewound to frame 0 and the selection cleared, so the
     * next click on that bubble plays it again.
     */
    MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // stop curr sound play state
            anim.stop();
            anim.selectDrawable(0);
            currentPlayPos = -1;
            player.setPlayingStatus(false);
        }
    };

    /**
     * Playback and animation begin only once the player is prepared, which for downloaded clips is
     * after the download callback.
     */
    MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            anim.start();
        }
    };

    /**
     * Resets the same state as completion so the UI does not stay in a playing state after a
     * failure.
     */
    MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // sound play error
            // stop curr sound play state
            anim.stop();
            anim.selectDrawable(0);
            currentPlayPos = -1;
            player.setPlayingStatus(false);
            // Returning false tells MediaPlayer the error was not handled, so it then calls the
            // completion listener as well.
            return false;
        }
    };

    /**
     * Resend is handed to the hosting activity, so mContext must be a QAActivity for this cast to
     * hold.
     */
    class SendIndicatorClickListener implements View.OnClickListener {

        private int position;

        SendIndicatorClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {

            String type = mMsgList.get(position).getType();
            // Only voice and image messages are resent; a click on any other type does nothing.
            if (type.equals("voice")) {

                SoundInfo sInfo = (SoundInfo) mMsgList.get(position).getObject();
                // The indicator is hidden before the resend so it is not tapped twice; a later
                // bind with FAILED status shows it again.
                v.setVisibility(View.GONE);
                ((QAActivity) mContext).resendMessage(position, "voice", sInfo);
            }
            else if (type.equals("image")) {

                ImageEntity imgInfo = (ImageEntity) mMsgList.get(position).getObject();
                v.setVisibility(View.GONE);
                ((QAActivity) mContext).resendMessage(position, "image", imgInfo);
            }
        }
    }

    /**
     * Opens the image full screen in a dialog with gesture zoom; a tap on the picture closes it.
     */
    class ImageClickListener implements View.OnClickListener {

        private int position;

        ImageClickListener(int pos) {
            position  = pos;
        }

        @Override
        public void onClick(View v) {
            Log.e("nan", "ImageClick");
            final ImageEntity imgInfo = (ImageEntity) mMsgList.get(position).getObject();
            // A new dialog is built on every click and not kept, so each click opens its own
            // viewer.
            final Dialog ImageDialog = new Dialog(mContext, R.style.FullScreenDialog);
            ImageDialog.setContentView(R.layout.dialog_image_detail);
            final GestureImageView pic = (GestureImageView) ImageDialog.findViewById(R.id.image_big);
            pic.setClickable(true);
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageDialog.dismiss();
                }
            });
            // The picture is loaded once the dialog is shown, at full size with no resize, unlike
            // the list thumbnail.
            ImageDialog.setOnShowListener(new Dialog.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    if (imgInfo != null) {
                        // Same local-file-then-upload-path choice as the thumbnail, with no
                        // placeholder and no fade, so the picture replaces a blank view.
                        if (imgInfo.getLocalPath() != "") {
                            File imgFile = new File(imgInfo.getLocalPath());
                            if (imgFile.exists() && imgFile.isFile()) {
                                Picasso.with(mContext)
                                        .load(imgFile)
                                        .error(R.drawable.loading_error_placeholder)
                                        .noFade()
                                        .into(pic);
                            }
                        } else {
                            String path = imgInfo.getUploadPath();

                            if (!path.startsWith("http://")) {
                                path = "http://media.example:8062/" + imgInfo.getUploadPath();
                            }

                            Picasso.with(mContext)
                                    .load(path)
                                    .error(R.drawable.loading_error_placeholder)
                                    .noFade()
                                    .into(pic);
                        }
                    }
                }
            });
            ImageDialog.show();
        }
    }

    /**
     * Toggles playback for one row: a click on the playing row stops it, and a click on another
     * row stops the current clip and starts the new one.
     */
    class SoundClickListener implements View.OnClickListener {

        private int pos;

        SoundClickListener(int position) {

            pos = position;
        }

        @Override
        public void onClick(View v) {

            Log.e("nan", "soundclick" + pos);
            SoundInfo sInfo = (SoundInfo) mMsgList.get(pos).getObject();
            String type = mMsgList.get(pos).getType();

            // Playback and animation are stopped first in both branches, so at most one clip and
            // one bubble animation run at a time.
            if (player != null && player.isPlayerPlaying()) {
                player.stopAudio();
            }

            if (anim != null && anim.isRunning()) {
                anim.stop();
                anim.selectDrawable(0);
            }

            // A second click on the same row only clears the selection, which acts as stop.
            if (currentPlayPos == pos) {
                currentPlayPos = -1;
                NLog.e("MessageListViewAdapter", "Sound Click Listener currentPlayPos=" + currentPlayPos);
            } else {
                currentPlayPos = pos;
                NLog.e("MessageListViewAdapter", "Sound Click Listener currentPlayPos=" + currentPlayPos);

                if (type.equals("voice")) {
                    // anim is taken from the clicked bubble's view before playback is prepared,
                    // because onPrepared starts it right away.
                    anim = (AnimationDrawable) ((ImageView) v.findViewById(R.id.soundimg)).getDrawable();
                    String path = sInfo.getFilePath();
                    Log.e("nan", " " + path);
                    // An empty file path means the clip is only on the server, so it is downloaded
                    // first and played from the returned local path.
                    if (path == "") {
                        path = sInfo.getUploadPath();
                        if (!path.startsWith("http://")){
                            path = "http://media.example:8062/" + sInfo.getUploadPath();
                        }
                        Log.e("nan", " " + path);

                        FileInterfaces down = new FileInterfaces(mContext);
                        down.setOnRequestFinishedListener(new IServerInterfaceCallBack() {

                            @Override
                            public void onRequestFinished(Object obj, String errInfo) {
                                if (errInfo == null) {
                                    String path = (String) obj;
                                    // The download callback stores the local path on this message,
                                    // so the next click on it plays the file directly.
                                    SoundInfo s = (SoundInfo) mMsgList.get(pos).getObject();
                                    s.setFilePath(path);
                                    mMsgList.get(pos).setObject(s);
                                    playSound(path);
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.download_error), Toast.LENGTH_LONG).show();
                                    NLog.e("download", errInfo);
                                }
                            }
                        });
                        down.downloadSound(path);
                    } else {
                        playSound(path);
                    }
                }
            }
        }
    }

}
