/*
 * Binds finished and in-progress question orders to the rows of a RecyclerView and opens the
 * conversation screen for a tapped row. onBindViewHolder fills each row with the student's nick
 * and avatar, grade, subject and question preview, then uses updateTimerView, updateNoticeIcon and
 * updateImageQuestion for the elapsed-time label, the red point and the picture. It finishes by
 * measuring the question block so the timer column and its two connector lines match its height.
 * The order list and the set of marked order IDs are replaced through setData, and nothing here
 * notifies the RecyclerView, so callers must call a notify method themselves.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.QAActivity;
import com.zalnolor.callcallTeacher.entity.OrderInfo;
import com.zalnolor.callcallTeacher.entity.QuestionMsg;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FinishedQuestionAdapter extends RecyclerView.Adapter<FinishedQuestionAdapter.ViewHolder>{

	/**
	 * Held by reference, not copied, so AppendData also grows the caller's list. After clear() it
	 * is null and getItemCount reports 0.
	 */
	private List<OrderInfo> mAdapterlist;
	/**
	 * Order IDs whose rows show the red point in place of the timer prompt. A null value marks no
	 * rows.
	 */
	private List<String> mNewMessgeOrderIDList = new ArrayList<String>();
 	private LayoutInflater mInflater;
	private Context mContext;
	
	public FinishedQuestionAdapter(Context context, List<OrderInfo> list){
		super();
		mAdapterlist = list;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	public void clear(){
		mAdapterlist = null;
	}
	
	public void setData(List<OrderInfo> list, List<String> newMessageOrderIDList){
		mAdapterlist = list;
		mNewMessgeOrderIDList = newMessageOrderIDList;
	}
	
	/**
	 * Passing null for the ID list hides the red point on every row at the next bind.
	 */
	public void setData(List<OrderInfo> list){
		mAdapterlist = list;
		mNewMessgeOrderIDList = null;
	}
	
	public void AppendData(List<OrderInfo> list){
		mAdapterlist.addAll(list);
	}
	
	
	/**
	 * Each row's view carries its OrderInfo as its tag, set in onBindViewHolder, which is how a
	 * click finds its order.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		ImageView avatar;
		TextView student;
		TextView textquestion;
		TextView grade;
		TextView course;
		ImageView imgQuestion;
		ImageView voiceQuestion;
		LinearLayout question;
		TextView timer;
		ImageView timer_prompt;
		ImageView red_point;
		View upLine;
		View downline;
		
		public ViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView)itemView.findViewById(R.id.avatar);
			student = (TextView)itemView.findViewById(R.id.student);
			textquestion = (TextView)itemView.findViewById(R.id.textquestion);	
			grade = (TextView)itemView.findViewById(R.id.grade);
			course = (TextView)itemView.findViewById(R.id.course);
			imgQuestion = (ImageView)itemView.findViewById(R.id.imgQuestion);
			voiceQuestion = (ImageView)itemView.findViewById(R.id.voiceQuestion);
			question = (LinearLayout)itemView.findViewById(R.id.question);
			timer = (TextView)itemView.findViewById(R.id.timer);
			timer_prompt = (ImageView)itemView.findViewById(R.id.timer_prompt);
			red_point = (ImageView)itemView.findViewById(R.id.red_point_icon);
			upLine = itemView.findViewById(R.id.upline);
			downline = itemView.findViewById(R.id.downline);
			itemView.setOnClickListener(this);	
		}

		@Override
		public void onClick(View v) {
			OrderInfo selectedOrder = (OrderInfo)v.getTag();
			Intent intent = new Intent(mContext, QAActivity.class);
			// Only an order whose status is exactly "finished" opens in view mode. Any other
			// status opens in talk mode.
			intent.putExtra("TAG_VIEW_MODE", selectedOrder.getStatus().equals("finished")?QAActivity.VIEW_MODE_VIEW:QAActivity.VIEW_MODE_TALK);
			intent.putExtra("TAG_ORDER_ID", selectedOrder.getOId());
			intent.putExtra("TAG_SUBJECT", selectedOrder.getSubject());
			intent.putExtra("TAG_GRADE", selectedOrder.getGrade());
			mContext.startActivity(intent);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView =  LayoutInflater.from(parent.getContext())
         .inflate(R.layout.finishedqa_list_item, parent, false);
		return  new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		OrderInfo currentInfo = mAdapterlist.get(position);
		holder.itemView.setTag(currentInfo);
		holder.textquestion.setText(currentInfo.getQuestionMsgList().toString());
		
		if(currentInfo.getS_info() != null)
		{
			String name = currentInfo.getS_info().getNick();
			// Set even when null (shown empty), so a reused row keeps no other student's name.
			holder.student.setText(name);
			String avatarUrl = currentInfo.getS_info().getAvatar();
			if(!avatarUrl.equals(""))
			{
				if (!avatarUrl.startsWith("http://"))
					avatarUrl = "http://media.example:8062/" + avatarUrl;
				Picasso.with(mContext)
	    		.load(avatarUrl)
	    		.into(holder.avatar);
			}
			else
			{
				Picasso.with(mContext)
	    		.load(R.drawable.default_student_avatar)
	    		.into(holder.avatar);
			}
		}
		// This overwrites the list text set above. The loop below overwrites it again with each
		// "text" message, so the last text message wins and the grade stays only when there is
		// none.
		holder.textquestion.setText(currentInfo.getGrade());
		holder.grade.setText(currentInfo.getGrade());
		holder.course.setText(currentInfo.getSubject());
		
		//update a timer text
		updateTimerView(currentInfo.getStartTimeUnix(), holder.timer, holder.timer_prompt);	
		
		updateNoticeIcon(holder, currentInfo.getOId());
		
		List<QuestionMsg> questionMsgs = currentInfo.getQuestionMsgList();
		boolean isContainImageMsg = false;
		
		// Every image message loads into the same ImageView, so with several images the last one
		// is shown. Voice messages change nothing here.
		for(int i = 0; i < questionMsgs.size(); i++)
		{
			if("image".equals(questionMsgs.get(i).getType()))
			{
				String path = questionMsgs.get(i).getMessage();
				if (!path.startsWith("http://"))
					path = "http://media.example:8062/" + path;
				String orientation = questionMsgs.get(i).getOrientation();
				updateImageQuestion(holder.imgQuestion, path, orientation, holder.voiceQuestion);
				isContainImageMsg = true;
			}
			else if("voice".equals(questionMsgs.get(i).getType()))
			{
			}

			if("text".equals(questionMsgs.get(i).getType()))
			{
				holder.textquestion.setText(questionMsgs.get(i).getMessage());
			}
		}
		
		// A row shows either the picture or the voice icon, never both. Rows with no image get the
		// voice icon.
		holder.imgQuestion.setVisibility(isContainImageMsg ? View.VISIBLE : View.GONE);
		holder.voiceQuestion.setVisibility(!isContainImageMsg ? View.VISIBLE : View.GONE);
		
		//fix the timer icon view height
		ViewGroup.LayoutParams lp=holder.timer.getLayoutParams();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
              View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
              View.MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED specs gives the question block's natural height, which then
		// becomes the timer column's height.
		holder.question.measure(widthSpec, heightSpec);
		int itemH = holder.question.getMeasuredHeight();
		lp.height = itemH;
		holder.timer.setLayoutParams(lp);
		
		int timerPromptH;
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		holder.timer_prompt.measure(w,h);
		holder.red_point.measure(w,h);
		timerPromptH = holder.timer_prompt.getMeasuredHeight();
		
		ViewGroup.LayoutParams lineParams=holder.upLine.getLayoutParams();
		// The two lines split the space left beside the prompt icon. For example, itemH 120 and a
		// prompt 40 high give 40 for each line, so line, icon and line add up to 120.
		lineParams.height = (itemH - timerPromptH) / 2;
		holder.upLine.setLayoutParams(lineParams);
		// Both lines receive the same LayoutParams object, so they always share this height.
		holder.downline.setLayoutParams(lineParams);
		
		
	}	
	
	@Override
	public int getItemCount() {
		return mAdapterlist == null ? 0 : mAdapterlist.size();
	}
	
	/**
	 * The caller has already prefixed the path. Both branches show the image and hide the voice
	 * icon.
	 */
	private void updateImageQuestion(final ImageView imgQuestion, final String imgPath,
			String orientation, ImageView voiceQuestion) {
		imgQuestion.setVisibility(View.VISIBLE);
		// resizeDimen takes width then height, so portrait images get maxH as their width and maxW
		// as their height, and other orientations get the reverse.
		if(orientation.equals("portrait"))
		{
			Picasso.with(mContext)
    		.load(imgPath)
    		.resizeDimen(R.dimen.message_image_maxH,R.dimen.message_image_maxW)
    		.placeholder(R.drawable.loading_before_placeholder)
    		.error(R.drawable.loading_error_placeholder)
    		.into(imgQuestion);
    		voiceQuestion.setVisibility(View.GONE);
		}
		else
		{
			Picasso.with(mContext)
    		.load(imgPath)
    		.resizeDimen(R.dimen.message_image_maxW, R.dimen.message_image_maxH)
    		.placeholder(R.drawable.loading_before_placeholder)
    		.error(R.drawable.loading_error_placeholder)
    		.into(imgQuestion);
    		voiceQuestion.setVisibility(View.GONE);
		}
	}

	private void updateNoticeIcon(ViewHolder holder, String orderID)
	{
		// A marked order shows the red point and hides the timer prompt. Every other row gets the
		// opposite, so a recycled row never keeps the previous state.
		if(mNewMessgeOrderIDList != null && mNewMessgeOrderIDList.contains(orderID))
		{
			holder.red_point.setVisibility(View.VISIBLE);
			holder.timer_prompt.setVisibility(View.GONE);
		}
		else
		{
			holder.red_point.setVisibility(View.GONE);
			holder.timer_prompt.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateTimerView(String timer, TextView textView, ImageView prompt)
	{
		try {
			// The start time is read as epoch milliseconds. A missing value becomes 0, which
			// counts from the epoch.
			if(timer == null)
				timer = "0";
			long t = Long.parseLong(timer);
			Date fTimer = new Date(Long.parseLong(timer));
			Date cTimer = new Date(System.currentTimeMillis());
			
			long subtime = System.currentTimeMillis() - t;
			// subtime is first divided as a long by 60, then as a float, and rounded up. For
			// 90,000 ms that is 1500, then 1.5, then 2 minutes, while hour gives 0.025 rounded up
			// to 1.
			long minute = (long)Math.ceil(subtime/60/1000.0f);
			long hour = (long)Math.ceil(subtime/60/60/1000.0f);
			long day = (long)Math.ceil(subtime/24/60/60/1000.0f);
			// Counts calendar months, the year included, e.g. November to the next January gives 2.
			int submonth= (cTimer.getYear() - fTimer.getYear()) * 12 + cTimer.getMonth() - fTimer.getMonth();
			String sValue = null;
			
			// The ranges are tried from finest to coarsest. For example, 3,600,000 ms gives minute
			// 60, which fails the first test, so it is shown as 1 hour. Days run up to 30, and
			// after that calendar months are used.
			if(minute > 0 && minute < 60)
			{
				String sFormatMin = mContext.getResources().getString(R.string.activity_finished_min);
				// A one-minute value is passed to the format as the string "1" instead of the
				// number.
				if(minute - 1 <= 0)				
					sValue = String.format(sFormatMin, "1");
				else
					sValue = String.format(sFormatMin, minute);
				prompt.setImageResource(R.drawable.icon_fenzhong);
			}
			else if(hour > 0 && hour < 24)
			{
				String sFormatHour = mContext.getResources().getString(R.string.activity_finished_hour);
				sValue = String.format(sFormatHour, hour);
				prompt.setImageResource(R.drawable.icon_xiaoshi);
			}
			else if(day > 0 && day < 31)
			{
				String sFormatDay = mContext.getResources().getString(R.string.activity_finished_day);
				sValue = String.format(sFormatDay, day);
				prompt.setImageResource(R.drawable.icon_tian);
			}
			else if(submonth > 0)
			{
				String sFormatMonth = mContext.getResources().getString(R.string.activity_finished_month);
				sValue = String.format(sFormatMonth, submonth);
				prompt.setImageResource(R.drawable.icon_yue);
			}	
			// The spans split the label at its first newline: the first part gets the timer text
			// size and a background colour, and the rest gets the smaller size. If no range
			// matched, sValue is null and this call throws.
			int end = sValue.indexOf("\n");
			SpannableStringBuilder style=new SpannableStringBuilder(sValue);
			style.setSpan(new BackgroundColorSpan(mContext.getResources().getColor
					(R.color.transparentcolor)),0,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			style.setSpan(new AbsoluteSizeSpan((int)mContext.getResources().getDimension(R.dimen.textsize_timer)), 
							0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new AbsoluteSizeSpan((int)mContext.getResources().getDimension(R.dimen.textsize_day_before)), 
							end, sValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(style);
		} catch (Exception e)
		{
			// Any parse or span error only prints a stack trace, so the TextView keeps whatever
			// text it had before.
			e.printStackTrace();
		}
	}
}
