/*
 * Shows one offline answer as a RecyclerView list. Position 0 is a header with the author and vote
 * state. Each later position shows message position - 1 of the answer's message list as text, a
 * playable voice clip or a tappable image. getItemViewType chooses the row kind from the message's
 * type string, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands off to
 * one bind method per kind. The header opens a vote dialog that changes the shared OfflineAnswer
 * in place and, when the dialog is cancelled, refreshes the list and sends the chosen action to
 * the server. Voice clips share one app-wide player, and mCurrentPlayingPosition with
 * mCurrentAnimationDrawable track which row is playing.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.typeface.FontAwesome;
import com.polites.android.GestureImageView;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.CallCallApp;
import com.zalnolor.callcallTeacher.entity.OfflineAnswer;
import com.zalnolor.callcallTeacher.entity.OfflineAnswerMessage;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.plugins.media.CallCallAudioRecorder;
import com.zalnolor.util.SystemUtil;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.CircleImageView;

import java.io.File;
import java.util.List;

public class OfflineAnswerDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; PROFILE is returned only for position 0.
     */
    private final int ITEM_VIEW_TYPE_TEXT = 0, ITEM_VIEW_TYPE_AUDIO = 1, ITEM_VIEW_TYPE_IMAGE = 2,
            ITEM_VIEW_TYPE_PROFILE = 3;

    /**
     * Values passed to rateOfflineAnswer. The vote dialog picks the cancel forms when a tap
     * withdraws the vote already held.
     */
    private static final String ACTION_UP = "up", ACTION_DOWN = "down", ACTION_CANCEL_UP = "cancelup", ACTION_CANCEL_DOWN = "canceldown";

    private Context mContext;

    private OfflineAnswer mOfflineAnswer;
    private List<OfflineAnswerMessage> mOfflineAnswerMessageList;
    private Typeface mTypeface;

    /**
     * Obtained from the app singleton rather than created here, so every audio holder of this
     * adapter plays through this one instance.
     */
    private CallCallAudioRecorder mAudioPlayer = CallCallApp.getInstance().getCallCallAudioRecorderInstance();
    /**
     * Animation of the holder whose clip was last started; the next tap on any audio row stops it
     * and resets it to frame 0.
     */
    private AnimationDrawable mCurrentAnimationDrawable;
    /**
     * Adapter position, header included, of the clip last started, or -1 when none; a tap on this
     * same position stops playback instead of restarting it.
     */
    private int mCurrentPlayingPosition = -1;

    /**
     * Keeps the answer and its message list by reference, and the vote dialog later changes fields
     * of this same OfflineAnswer. The FontAwesome typeface is loaded once and reused by every
     * holder for its caret glyphs.
     */
    public OfflineAnswerDetailAdapter(Context context, OfflineAnswer offlineAnswer) {
        mContext = context;
        mOfflineAnswer = offlineAnswer;
        mOfflineAnswerMessageList = offlineAnswer.getAnswerMsg();
        mTypeface = new FontAwesome().getTypeface(mContext);
    }

    @Override
    public int getItemViewType(int position) {
        // The header takes position 0, so every message sits one place later: position 3 reads
        // message index 2.
        if (position == 0)
            return ITEM_VIEW_TYPE_PROFILE;
        OfflineAnswerMessage offlineAnswerMessage = mOfflineAnswerMessageList.get(position - 1);
        switch (offlineAnswerMessage.getType()) {
            case "text":
                return ITEM_VIEW_TYPE_TEXT;
            case "voice":
                return ITEM_VIEW_TYPE_AUDIO;
            case "image":
                return ITEM_VIEW_TYPE_IMAGE;
            // Any type string other than the three handled shows its msg as plain text.
            default:
                return ITEM_VIEW_TYPE_TEXT;
        }
    }

    @Override
    public int getItemCount() {
        // A null message list still gives one row, the header, so getItemViewType never reads the
        // list; otherwise 4 messages give 5 rows.
        if (mOfflineAnswerMessageList == null)
            return 1;
        else
            return mOfflineAnswerMessageList.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only the four codes below, so one case always assigns the
        // holder.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case ITEM_VIEW_TYPE_TEXT:
                view = LayoutInflater.from(mContext).inflate(R.layout.card_item_detail_text_layout, parent, false);
                viewHolder = new TextViewHolder(view);
                break;
            case ITEM_VIEW_TYPE_AUDIO:
                view = LayoutInflater.from(mContext).inflate(R.layout.card_item_detail_audio_layout, parent, false);
                viewHolder = new AudioViewHolder(view);
                break;
            case ITEM_VIEW_TYPE_IMAGE:
                view = LayoutInflater.from(mContext).inflate(R.layout.card_item_detail_image_layout, parent, false);
                viewHolder = new ImageViewHolder(view);
                break;
            case ITEM_VIEW_TYPE_PROFILE:
                view = LayoutInflater.from(mContext).inflate(R.layout.card_item_detail_profile_layout, parent, false);
                viewHolder = new ProfileViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is computed again from the position, and it matches the type used to create
        // this holder, so each cast fits the holder class.
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_TEXT:
                bindTextViewHolder((TextViewHolder) holder, position);
                break;
            case ITEM_VIEW_TYPE_AUDIO:
                bindAudioViewHolder((AudioViewHolder) holder, position);
                break;
            case ITEM_VIEW_TYPE_IMAGE:
                bindImageViewHolder((ImageViewHolder) holder, position);
                break;
            case ITEM_VIEW_TYPE_PROFILE:
                bindProfileViewHolder((ProfileViewHolder) holder);
                break;
        }
    }

    /**
     * Fills the header from mOfflineAnswer. Each caret gets the primary color when the current
     * vote lies in its direction (isUp or isDown), and the fixed unselected color otherwise.
     */
    private void bindProfileViewHolder(ProfileViewHolder holder) {
        String avatarURL = mOfflineAnswer.getAuthorAvatar();
        holder.authorNameTextView.setText(mOfflineAnswer.getAuthorName());
        holder.agreeCountTextView.setText(String.valueOf(mOfflineAnswer.getUps()));
        if (mOfflineAnswer.isUp())
            holder.agreeIconTextView.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
        else
            holder.agreeIconTextView.setTextColor(Color.parseColor("#D8D8D8"));
        if (mOfflineAnswer.isDown())
            holder.disagreeIconTextView.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
        else
            holder.disagreeIconTextView.setTextColor(Color.parseColor("#D8D8D8"));
        if (avatarURL != null && !avatarURL.isEmpty()) {
            if (!avatarURL.startsWith("http://"))
                avatarURL = "http://media.example:8062/" + avatarURL;
            Picasso.with(mContext)
                    .load(avatarURL)
                    .placeholder(R.drawable.default_student_avatar)
                    .error(R.drawable.default_student_avatar)
                    .into((holder.avatarImageView));
        } else {
            // Set explicitly because a recycled holder may still show the avatar from an earlier
            // bind.
            holder.avatarImageView.setImageResource(R.drawable.default_student_avatar);
        }
    }

    /**
     * realPosition counts the header, so the message index is one less.
     */
    private void bindTextViewHolder(TextViewHolder holder, int realPosition) {
        OfflineAnswerMessage offlineAnswerMessage = mOfflineAnswerMessageList.get(realPosition - 1);
        holder.answerTextView.setText(offlineAnswerMessage.getMsg());
    }

    private void bindAudioViewHolder(AudioViewHolder holder, int realPosition) {
        OfflineAnswerMessage offlineAnswerMessage = mOfflineAnswerMessageList.get(realPosition - 1);
        // The clip length is getTime() followed by the suffix string resource.
        holder.audioLengthTextView.setText(offlineAnswerMessage.getTime() + mContext.getString(R.string.record_len_end));
        // Position and message are stored as tags on the play button, so AudioViewHolder.onClick
        // reads the item of the latest bind rather than the one the holder was created for.
        holder.audioPlayImageView.setTag(R.id.tag_position, realPosition);
        holder.audioPlayImageView.setTag(R.id.tag_object, offlineAnswerMessage);
        // Every bind resets the animation to its first frame, so a recycled holder does not keep
        // showing the playing frames of another row.
        holder.mAudioAnimation.stop();
        holder.mAudioAnimation.selectDrawable(0);
    }

    private void bindImageViewHolder(ImageViewHolder holder, int realPosition) {
        OfflineAnswerMessage offlineAnswerMessage = mOfflineAnswerMessageList.get(realPosition - 1);
        String imageURL = offlineAnswerMessage.getMsg();
        String orientation = offlineAnswerMessage.getOrientation();
        // Read back by ImageViewHolder.onClick to open the full-size image.
        holder.answerImageView.setTag(offlineAnswerMessage);
        if (imageURL != null && !imageURL.isEmpty()) {
            if (!imageURL.startsWith("http://"))
                imageURL = "http://media.example:8062/" + imageURL;
            // Picasso's resizeDimen takes width then height. For "portrait" the width comes from
            // message_image_maxH and the height from message_image_maxW. Any other orientation,
            // null included, uses maxW by maxH.
            if ("portrait".equals(orientation)) {
                Picasso.with(mContext)
                        .load(imageURL)
                        .resizeDimen(R.dimen.message_image_maxH, R.dimen.message_image_maxW)
                        .placeholder(R.drawable.default_offline_pic)
                        .error(R.drawable.default_offline_pic)
                        .into((holder.answerImageView));
            } else {
                Picasso.with(mContext)
                        .load(imageURL)
                        .resizeDimen(R.dimen.message_image_maxW, R.dimen.message_image_maxH)
                        .placeholder(R.drawable.default_offline_pic)
                        .error(R.drawable.default_offline_pic)
                        .into((holder.answerImageView));
            }
        } else {
            // Without a path only the placeholder drawable is shown.
            holder.answerImageView.setImageResource(R.drawable.default_offline_pic);
        }
    }

    /**
     * Header row. The caret glyphs and typeface are set once at creation, and only their colors
     * change per bind. Only agree_layout listens for taps, and it opens the dialog for both vote
     * directions.
     */
    class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView avatarImageView;
        public TextView agreeIconTextView, disagreeIconTextView, authorNameTextView, agreeCountTextView;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            avatarImageView = (CircleImageView) itemView.findViewById(R.id.avatar_imageview);
            agreeIconTextView = (TextView) itemView.findViewById(R.id.agree_icon_textview);
            agreeIconTextView.setTypeface(mTypeface);
            agreeIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_caret_up.getCharacter()));
            disagreeIconTextView = (TextView) itemView.findViewById(R.id.disagree_icon_textview);
            disagreeIconTextView.setTypeface(mTypeface);
            disagreeIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_caret_down.getCharacter()));
            authorNameTextView = (TextView) itemView.findViewById(R.id.name_textview);
            agreeCountTextView = (TextView) itemView.findViewById(R.id.agree_count_textview);
            itemView.findViewById(R.id.agree_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A fresh dialog is built on each tap, so it always starts from the current state of
            // mOfflineAnswer.
            new VoteDialog(mContext).show();
        }

        /**
         * Vote picker with two carets. A tap changes mOfflineAnswer and the caret colors at once,
         * records the action, and cancels the dialog 500 ms later. onCancel then refreshes the
         * adapter and sends the recorded action.
         */
        class VoteDialog extends Dialog implements DialogInterface.OnCancelListener {

            TextView agreeIcon, disagreeIcon;

            /**
             * Stays null until a caret is tapped. If several taps come before the dialog closes,
             * only the last action is sent.
             */
            String action = null;

            private View.OnClickListener agreeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the agree vote. Holding it with 5 ups gives ACTION_CANCEL_UP and 4
                    // ups; otherwise it gives ACTION_UP and ups + 1. A down vote held at that
                    // moment is cleared and downs drops by 1, so at most one direction stays set.
                    if (mOfflineAnswer.isUp()) {
                        action = ACTION_CANCEL_UP;
                        agreeIcon.setTextColor(Color.parseColor("#D8D8D8"));
                        mOfflineAnswer.setUp(false);
                        mOfflineAnswer.setUps(mOfflineAnswer.getUps() - 1);
                    } else {
                        action = ACTION_UP;
                        agreeIcon.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
                        mOfflineAnswer.setUp(true);
                        mOfflineAnswer.setUps(mOfflineAnswer.getUps() + 1);
                        if (mOfflineAnswer.isDown()) {
                            mOfflineAnswer.setDown(false);
                            mOfflineAnswer.setDowns(mOfflineAnswer.getDowns() - 1);
                            disagreeIcon.setTextColor(Color.parseColor("#D8D8D8"));
                        }
                    }
                    // cancel() runs 500 ms after the tap and triggers onCancel below. A further
                    // tap within that window changes the state again and replaces action.
                    agreeIcon.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancel();
                        }
                    }, 500);
                }
            };
            private View.OnClickListener disagreeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mirror of the agree listener: it toggles the down vote and clears an
                    // existing up vote, lowering ups by 1 and greying the agree caret.
                    if (mOfflineAnswer.isDown()) {
                        action = ACTION_CANCEL_DOWN;
                        disagreeIcon.setTextColor(Color.parseColor("#D8D8D8"));
                        mOfflineAnswer.setDown(false);
                        mOfflineAnswer.setDowns(mOfflineAnswer.getDowns() - 1);
                    } else {
                        action = ACTION_DOWN;
                        disagreeIcon.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
                        mOfflineAnswer.setDown(true);
                        mOfflineAnswer.setDowns(mOfflineAnswer.getDowns() + 1);
                        if (mOfflineAnswer.isUp()) {
                            mOfflineAnswer.setUp(false);
                            mOfflineAnswer.setUps(mOfflineAnswer.getUps() - 1);
                            agreeIcon.setTextColor(Color.parseColor("#D8D8D8"));
                        }
                    }
                    disagreeIcon.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancel();
                        }
                    }, 500);
                }
            };

            public VoteDialog(Context context) {
                super(context, R.style.FramelessDialog);
                setContentView(R.layout.card_vote_dialog_layout);
                // Outside taps do not close the dialog. The back key still cancels it, and in that
                // case action remains null when onCancel runs, which then sends no vote.
                setCanceledOnTouchOutside(false);
                // Registered before any tap can occur, so both the timed cancel() and the back key
                // pass through onCancel.
                setOnCancelListener(this);
                initView();
            }

            /**
             * Caret colors are taken from the vote state at the time the dialog opens, using the
             * same rule as bindProfileViewHolder.
             */
            private void initView() {
                agreeIcon = (TextView) findViewById(R.id.agree_icon_textview);
                agreeIcon.setTypeface(mTypeface);
                agreeIcon.setText(String.valueOf(FontAwesome.Icon.faw_caret_up.getCharacter()));
                agreeIcon.setOnClickListener(agreeClickListener);
                disagreeIcon = (TextView) findViewById(R.id.disagree_icon_textview);
                disagreeIcon.setTypeface(mTypeface);
                disagreeIcon.setText(String.valueOf(FontAwesome.Icon.faw_caret_down.getCharacter()));
                disagreeIcon.setOnClickListener(disagreeClickListener);
                if (mOfflineAnswer.isUp())
                    agreeIcon.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
                else
                    agreeIcon.setTextColor(Color.parseColor("#D8D8D8"));
                if (mOfflineAnswer.isDown())
                    disagreeIcon.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
                else
                    disagreeIcon.setTextColor(Color.parseColor("#D8D8D8"));
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                // The list is refreshed even when no vote was chosen, so the header redraws with
                // any counts changed in place by the listeners.
                OfflineAnswerDetailAdapter.this.notifyDataSetChanged();
                if (action == null) return;
                OfflineInterfaces interfaces = new OfflineInterfaces(mContext);
                // The result and any error are ignored, and the local changes made by the click
                // listeners stay as they are.
                interfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
                    @Override
                    public void onRequestFinished(Object result, String err) {
                    }
                });
                interfaces.rateOfflineAnswer(mOfflineAnswer.getAnswerID(), action);
            }
        }
    }

    class TextViewHolder extends RecyclerView.ViewHolder {

        public TextView answerTextView;

        public TextViewHolder(View itemView) {
            super(itemView);
            answerTextView = (TextView) itemView.findViewById(R.id.text_textview);
        }

    }

    /**
     * Voice clip row. Each holder's three MediaPlayer listeners act on this holder's own
     * mAudioAnimation, while the playing position is kept at adapter level.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView audioPlayImageView;
        public TextView audioLengthTextView;

        public AnimationDrawable mAudioAnimation;

        public AudioViewHolder(View itemView) {
            super(itemView);
            audioPlayImageView = (ImageView) itemView.findViewById(R.id.audio_play_imageview);
            audioPlayImageView.setOnClickListener(this);
            // The layout's image drawable must be an AnimationDrawable; any other drawable makes
            // this cast throw.
            mAudioAnimation = (AnimationDrawable) audioPlayImageView.getDrawable();
            audioLengthTextView = (TextView) itemView.findViewById(R.id.audio_length_textview);
        }

        @Override
        public void onClick(View v) {
            // Both tags come from bindAudioViewHolder.
            OfflineAnswerMessage offlineAnswerMessage = (OfflineAnswerMessage) v.getTag(R.id.tag_object);
            int position = (int) v.getTag(R.id.tag_position);
            // Any playing clip is stopped and any running animation reset first, so a new clip
            // does not overlap the previous one on the shared player.
            if (mAudioPlayer.isPlayerPlaying()) {
                mAudioPlayer.stopAudio();
            }
            if (mCurrentAnimationDrawable != null && mCurrentAnimationDrawable.isRunning()) {
                mCurrentAnimationDrawable.stop();
                mCurrentAnimationDrawable.selectDrawable(0);
            }
            // A tap on the row already playing only stops it. With position 2 playing, tapping 2
            // sets -1 and nothing restarts; tapping 4 stops 2 and starts 4.
            if (position == mCurrentPlayingPosition) {
                mCurrentPlayingPosition = -1;
            } else {
                mCurrentPlayingPosition = position;
                // This holder's animation becomes the current one, so a later tap on any row can
                // stop it.
                mCurrentAnimationDrawable = mAudioAnimation;
                String audioURL = offlineAnswerMessage.getMsg();
                if (audioURL != null && !audioURL.isEmpty()) {
                    if (!audioURL.startsWith("http://"))
                        audioURL = "http://media.example:8062/" + audioURL;
                    Log.i("dev", "audioPath: " + audioURL);
                    // The local cache path is the temp path plus the URL's last segment with its
                    // leading slash, so a URL ending in /clip.amr maps to that temp path plus
                    // /clip.amr.
                    String localAudioPath = SystemUtil.getTempPath(mContext, "/callcall")
                            + audioURL.substring(audioURL.lastIndexOf("/"));
                    Log.i("dev", "LocalAudioPath: " + localAudioPath);
                    File file = new File(localAudioPath);
                    // A cached file plays at once. Otherwise the sound is downloaded, and the
                    // callback's result is cast to the saved file path.
                    if (file.exists()) {
                        Log.i("dev", "Local File Exists");
                        play(localAudioPath);
                    } else {
                        Log.i("dev", "Download File");
                        FileInterfaces fileInterfaces = new FileInterfaces(mContext);
                        fileInterfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {

                            @Override
                            public void onRequestFinished(Object result, String err) {
                                // On a download error nothing is played, and the next tap on this
                                // item starts it again.
                                if (err == null) {
                                    String audioPath = (String) result;
                                    play(audioPath);
                                } else {
                                    mCurrentPlayingPosition = -1;
                                }
                            }
                        });
                        fileInterfaces.downloadSound(audioURL);
                    }
                }
            }
        }

        /**
         * All three of this holder's listeners are handed to the shared player, so the animation
         * follows this clip's lifecycle.
         */
        private void play(String path) {
            mAudioPlayer.playAudio(path, mOnCompletionListener, mOnPreparedListener, mOnErrorListener, true);
        }

        /**
         * When the clip ends, the animation resets, no row counts as playing, and the shared
         * player is told it has stopped.
         */
        MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mAudioAnimation.stop();
                mAudioAnimation.selectDrawable(0);
                mCurrentPlayingPosition = -1;
                mAudioPlayer.setPlayingStatus(false);
            }
        };

        /**
         * The animation and playback both begin only once the player is prepared, so neither runs
         * while a clip loads.
         */
        MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mAudioAnimation.start();
                mp.start();
            }
        };

        /**
         * Returning false makes MediaPlayer call the OnCompletionListener as well, which repeats
         * the same reset.
         */
        MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mAudioAnimation.stop();
                mAudioAnimation.selectDrawable(0);
                mCurrentPlayingPosition = -1;
                mAudioPlayer.setPlayingStatus(false);
                return false;
            }
        };

    }

    /**
     * Image row. A tap opens the stored message's image full screen.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView answerImageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            answerImageView = (ImageView) itemView.findViewById(R.id.image_imageview);
            answerImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getMsg() passes the raw path, and the dialog adds the media server prefix when the
            // scheme is missing.
            OfflineAnswerMessage offlineAnswerMessage = (OfflineAnswerMessage) v.getTag();
            new ImageGestureDialog(mContext, R.style.FullScreenDialog, offlineAnswerMessage.getMsg()).show();
        }

        /**
         * Full-screen viewer built on a GestureImageView. A tap on the image dismisses the dialog.
         */
        class ImageGestureDialog extends Dialog {

            GestureImageView gestureImageView;
            String imagePath = null;

            public ImageGestureDialog(Context context, int theme, String imagePath) {
                super(context, theme);
                this.imagePath = imagePath;
                initView();
            }

            private void initView() {
                setContentView(R.layout.dialog_image_detail);
                gestureImageView = (GestureImageView) findViewById(R.id.image_big);
                gestureImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                // Loading waits until the dialog is shown. A null or empty path leaves the view
                // blank, and a failed load shows the error drawable without a fade.
                setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (imagePath != null && !imagePath.isEmpty()) {
                            if (!imagePath.startsWith("http://"))
                                imagePath = "http://media.example:8062/" + imagePath;
                            Picasso.with(mContext)
                                    .load(imagePath)
                                    .error(R.drawable.loading_error_placeholder)
                                    .noFade()
                                    .into(gestureImageView);
                        }
                    }
                });
            }

        }

    }

}
