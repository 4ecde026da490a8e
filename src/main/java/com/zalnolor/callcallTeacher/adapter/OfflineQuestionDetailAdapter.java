/*
 * Shows the messages of one offline question as a list in which each message appears as text, a
 * playable voice clip or a thumbnail image, chosen from its type string. getItemViewType maps the
 * type to one of three view types, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder passes the message to a bind helper for that type. Voice rows share one audio
 * player taken from the app singleton, plus the adapter fields mCurrentPlayingPosition and
 * mCurrentAnimationDrawable, so a tap on any voice row first stops whatever clip and animation
 * were running. A clip plays from a local temp copy and is downloaded first when that copy is
 * missing. Tapping an image opens it in a full-screen zoomable dialog.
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
import android.widget.TextView;

import com.polites.android.GestureImageView;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.CallCallApp;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.entity.OfflineQuestionMessage;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.plugins.media.CallCallAudioRecorder;
import com.zalnolor.util.SystemUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class OfflineQuestionDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int ITEM_VIEW_TYPE_TEXT = 0;
    private final int ITEM_VIEW_TYPE_AUDIO = 1;
    private final int ITEM_VIEW_TYPE_IMAGE = 2;

    private Context mContext;
    private List<OfflineQuestionMessage> mOfflineQuestionMessageList;
    /**
     * Animation of the voice row most recently started. It is kept on the adapter so that a tap
     * handled by a different holder can still stop it.
     */
    private AnimationDrawable mCurrentAnimationDrawable;
    private CallCallAudioRecorder mAudioPlayer;
    /**
     * Adapter position of the voice row whose clip is playing or being fetched, or -1 when there
     * is none. onClick compares it with the tapped position to decide between stop and play.
     * Completion, error and a failed download reset it to -1.
     */
    private int mCurrentPlayingPosition;

    public OfflineQuestionDetailAdapter(Context context, OfflineQuestion offlineQuestion) {
        super();
        this.mAudioPlayer = CallCallApp.getInstance().getCallCallAudioRecorderInstance();
        this.mCurrentPlayingPosition = -1;
        this.mContext = context;
        // This may be null. getItemCount then reports 0, so the list is never indexed.
        this.mOfflineQuestionMessageList = offlineQuestion.getQuestionMsg();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for an unknown viewType. getItemViewType returns only the three
        // constants, so one of the cases always matches.
        RecyclerView.ViewHolder offlineQuestionDetailViewHolder = null;
        View offlineQuestionDetailView;
        switch (viewType) {
            case ITEM_VIEW_TYPE_TEXT:
                offlineQuestionDetailView = LayoutInflater.from(mContext).inflate(R.layout.card_item_detail_text_layout, parent, false);
                offlineQuestionDetailViewHolder = new TextViewHolder(offlineQuestionDetailView);
                break;
            case ITEM_VIEW_TYPE_AUDIO:
                offlineQuestionDetailView = LayoutInflater.from(mContext).inflate(R.layout.card_item_detail_audio_layout, parent, false);
                offlineQuestionDetailViewHolder = new AudioViewHolder(offlineQuestionDetailView);
                break;
            case ITEM_VIEW_TYPE_IMAGE:
                offlineQuestionDetailView = LayoutInflater.from(mContext).inflate(R.layout.card_item_detail_image_layout, parent, false);
                offlineQuestionDetailViewHolder = new ImageViewHolder(offlineQuestionDetailView);
                break;
            default:
                break;
        }
        return offlineQuestionDetailViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OfflineQuestionMessage offlineQuestionMessage = mOfflineQuestionMessageList.get(position);
        // Uses the same getItemViewType result that chose the holder in onCreateViewHolder, so
        // each cast matches the holder's class.
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_TEXT:
                bindTextViewHolder((TextViewHolder)holder, offlineQuestionMessage);
                break;
            case ITEM_VIEW_TYPE_AUDIO:
                bindAudioViewHolder((AudioViewHolder)holder, offlineQuestionMessage, position);
                break;
            case ITEM_VIEW_TYPE_IMAGE:
                bindImageViewHolder((ImageViewHolder)holder, offlineQuestionMessage);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any type string other than the three known ones falls back to text. A "video" message,
        // for example, shows its msg as plain text.
        int itemViewType = ITEM_VIEW_TYPE_TEXT;
        switch (mOfflineQuestionMessageList.get(position).getType()) {
            case "text" :
                itemViewType = ITEM_VIEW_TYPE_TEXT;
                break;
            case "voice":
                itemViewType = ITEM_VIEW_TYPE_AUDIO;
                break;
            case "image":
                itemViewType = ITEM_VIEW_TYPE_IMAGE;
                break;
            default:
                break;
        }
        return itemViewType;
    }

    @Override
    public int getItemCount() {
        // A question with no message list shows an empty list.
        return mOfflineQuestionMessageList == null ? 0 : mOfflineQuestionMessageList.size();
    }

    class TextViewHolder extends RecyclerView.ViewHolder {
        public TextView questionTextView;

        public TextViewHolder(View itemView) {
            super(itemView);
            this.questionTextView = (TextView)itemView.findViewById(R.id.text_textview);
        }
    }

    /**
     * Its completion, prepared and error listeners are fields of the holder, so each callback acts
     * on the animation of the row that started playback.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView audioLengthTextView;
        public ImageView audioPlayImageView;
        public AnimationDrawable mAudioAnimation;

        public AudioViewHolder(View itemView) {
            super(itemView);
            this.audioPlayImageView = (ImageView)itemView.findViewById(R.id.audio_play_imageview);
            this.audioPlayImageView.setOnClickListener(this);
            // The layout's image drawable must be an AnimationDrawable; the listeners and
            // bindAudioViewHolder depend on that cast.
            this.mAudioAnimation = (AnimationDrawable)audioPlayImageView.getDrawable();
            this.audioLengthTextView = (TextView)itemView.findViewById(R.id.audio_length_textview);
        }

        /**
         * Returns the icon to its first frame and clears the playing position, so the next tap on
         * this row plays the clip again instead of acting as a stop.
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
         * The animation starts only once the player is prepared, so it does not run while the clip
         * is loading.
         */
        MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mAudioAnimation.start();
                mp.start();
            }
        };

        /**
         * Resets the same state as completion, so a failed clip leaves no row marked as playing.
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

        /**
         * Row and message come from view tags set in bindAudioViewHolder. Playback and animation
         * are stopped before anything else, and a tap on the playing row only stops it. Example:
         * row 3 is playing. Tapping row 3 stops it and sets the position to -1. Tapping row 5
         * instead stops row 3, records 5 and starts row 5's clip.
         */
        @Override
        public void onClick(View v) {
            OfflineQuestionMessage offlineQuestionMessage = (OfflineQuestionMessage)v.getTag(R.id.tag_object);
            int pos = (Integer)v.getTag(R.id.tag_position);
            if (mAudioPlayer.isPlayerPlaying()) {
                mAudioPlayer.stopAudio();
            }
            if (mCurrentAnimationDrawable != null && mCurrentAnimationDrawable.isRunning()) {
                mCurrentAnimationDrawable.stop();
                mCurrentAnimationDrawable.selectDrawable(0);
            }
            if (pos == mCurrentPlayingPosition) {
                mCurrentPlayingPosition = -1;
                return;
            }
            // Recorded before playback or download begins, so the row counts as current while its
            // file is still being fetched.
            mCurrentPlayingPosition = pos;
            mCurrentAnimationDrawable = mAudioAnimation;

            String audioPath = offlineQuestionMessage.getMsg();
            if (audioPath != null && !audioPath.isEmpty()) {

                if(!audioPath.startsWith("http://")) {
                    audioPath = "http://media.example:8062/" + audioPath;
                }

                Log.i("dev", "audioPath: " + audioPath);

                // The cache file is the temp path for "/callcall" plus the last path segment,
                // including its slash. For example, "a/b/clip.amr" becomes tempPath + "/clip.amr",
                // so two URLs that end in the same file name share one cached file.
                String localAudioPath=SystemUtil.getTempPath(mContext,"/callcall")+audioPath.substring(audioPath.lastIndexOf("/"));

                Log.i("dev","LocalAudioPath: "+localAudioPath);

                File file=new File(localAudioPath);

                // An earlier download of this file is reused without a network request.
                if(file.exists()) {
                    Log.i("dev","Local File Exists");
                    play(localAudioPath);
                } else {
                    Log.i("dev","Download File");

                    //Download File then play it
                    FileInterfaces fileInterfaces=new FileInterfaces(mContext);
                    fileInterfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
                        @Override
                        public void onRequestFinished(Object content, String errorStr) {
                            // On success, content is the path of the downloaded file. On error
                            // nothing is played, and the next tap on this row starts it again.
                            if(errorStr==null){
                                String localAudioPath=(String)content;
                                AudioViewHolder.this.play(localAudioPath);
                            } else {
                                mCurrentPlayingPosition = -1;
                            }
                        }
                    });
                    // The download starts only after the listener is registered, so the callback
                    // is already in place when it finishes.
                    fileInterfaces.downloadSound(audioPath);
                }

            }
        }

        /**
         * The three listeners passed here drive this row's animation and reset the shared playing
         * state.
         */
        private void play(String path) {
            mAudioPlayer.playAudio(path, mOnCompletionListener, mOnPreparedListener, mOnErrorListener, true);
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView questionImageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.questionImageView = (ImageView)itemView.findViewById(R.id.image_imageview);
            questionImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag holds the message set in bindImageViewHolder, so the dialog shows the row
            // currently bound to this holder.
            OfflineQuestionMessage offlineQuestionMessage = (OfflineQuestionMessage)v.getTag();
            new ImageGestureDialog(mContext, R.style.FullScreenDialog, offlineQuestionMessage.getMsg()).show();
        }

        /**
         * Full-screen dialog that shows the image in a GestureImageView. Tapping the image closes
         * the dialog.
         */
        class ImageGestureDialog extends Dialog {
            String imagePath = null;
            GestureImageView gestureImageView;

            public ImageGestureDialog(Context context, int theme, String imagePath) {
                super(context, theme);
                this.imagePath = imagePath;
                // The content view is set up in the constructor, so the view exists before show()
                // fires the show listener.
                initView();
            }

            private void initView() {
                setContentView(R.layout.dialog_image_detail);
                gestureImageView = (GestureImageView)findViewById(R.id.image_big);
                gestureImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                setOnShowListener(new OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The image loads only when the dialog is shown. The prefixed path is
                        // stored back into imagePath, so showing the same dialog again does not
                        // prefix it twice.
                        if (imagePath != null && !imagePath.isEmpty()) {
                            if(!imagePath.startsWith("http://")) {
                                imagePath = "http://media.example:8062/" + imagePath;
                            }
                            // A failed load shows the loading-error placeholder. noFade makes the
                            // image appear without Picasso's fade-in.
                            Picasso.with(mContext).load(imagePath).error(R.drawable.loading_error_placeholder).noFade().into(gestureImageView);
                        }
                    }
                });
            }
        }
    }

    private void bindTextViewHolder(TextViewHolder holder, OfflineQuestionMessage offlineQuestionMessage) {
        holder.questionTextView.setText(offlineQuestionMessage.getMsg());
    }

    private void bindAudioViewHolder(AudioViewHolder holder, OfflineQuestionMessage offlineQuestionMessage, int position) {
        // The length text is getTime() followed by a suffix string resource; for example, a time
        // of "12" shows as "12" plus that suffix.
        holder.audioLengthTextView.setText(offlineQuestionMessage.getTime() + mContext.getString(R.string.record_len_end));
        // These tags let the holder's click listener find the row and message it currently shows.
        // They are rewritten on every bind because holders are recycled.
        holder.audioPlayImageView.setTag(R.id.tag_position, position);
        holder.audioPlayImageView.setTag(R.id.tag_object, offlineQuestionMessage);
        // A recycled holder may still be running the animation from another row, so the icon is
        // reset to its first frame.
        holder.mAudioAnimation.stop();
        holder.mAudioAnimation.selectDrawable(0);
    }

    private void bindImageViewHolder(ImageViewHolder holder, OfflineQuestionMessage offlineQuestionMessage) {
        String imageURL = offlineQuestionMessage.getMsg();
        String orientation = offlineQuestionMessage.getOrientation();
        // The click listener reads this tag to know which image to open.
        holder.questionImageView.setTag(offlineQuestionMessage);
        if (imageURL == null || imageURL.isEmpty()) {
            holder.questionImageView.setImageResource(R.drawable.default_offline_pic);
        } else {
            if (!imageURL.startsWith("http://")) {
                imageURL = "http://media.example:8062/" + imageURL;
            }
            // A null or unknown orientation takes the landscape branch. For portrait, the width
            // and height dimensions are swapped, so maxH becomes the target width and maxW the
            // target height.
            if ("portrait".equals(orientation)) {
                Picasso.with(mContext).load(imageURL).resizeDimen(R.dimen.message_image_maxH, R.dimen.message_image_maxW).placeholder(R.drawable.default_offline_pic).error(R.drawable.default_offline_pic).into(holder.questionImageView);
            } else {
                Picasso.with(mContext).load(imageURL).resizeDimen(R.dimen.message_image_maxW, R.dimen.message_image_maxH).placeholder(R.drawable.default_offline_pic).error(R.drawable.default_offline_pic).into(holder.questionImageView);
            }
        }
    }
}
