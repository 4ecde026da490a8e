/*
 * Supplies list rows for an input panel's extra options, each row an icon glyph in the FontAwesome
 * typeface with a text label. initData fills two parallel lists of string resource ids, icons and
 * labels, and their order fixes each option's position. getCount reads only the icon list, so both
 * lists must stay the same length. In getView each icon TextView is tagged with its row position
 * and shares one click listener, which maps that position to an InputLayout action and forwards it
 * to the registered OnOptionSelectedListener.
 */
package com.zalnolor.plugins.inputLayout;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;

import java.util.ArrayList;

public class OptionAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private OnOptionSelectedListener mOnOptionListener;
	private Typeface mTypeface;

	private ArrayList<Integer> mOptionIcons = new ArrayList<Integer>();
	private ArrayList<Integer> mOptionTexts = new ArrayList<Integer>();

	/**
	 * Reads the row position back from the tag set in getView. Position 0 opens the camera and 1
	 * the image picker, both with no callback, while 2 also hands over mDataCallback. Nothing
	 * happens when no listener is set.
	 */
	private View.OnClickListener mOptionItemListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			switch (position) {
			case 0:
				if (mOnOptionListener != null) {
					mOnOptionListener.onOptionSelected(
							InputLayout.ACTION_OPEN_CAMERA, null, null);
				}
				break;
			case 1:
				if (mOnOptionListener != null) {
					mOnOptionListener.onOptionSelected(
							InputLayout.ACTION_IMAGE_PICKER, null, null);
				}
				break;
			case 2:
				if (mOnOptionListener != null) {
					mOnOptionListener.onOptionSelected(
							InputLayout.ACTION_GET_ORDER_INFO, null,
							mDataCallback);
				}
				break;
			default:
				break;
			}

		}
	};

	private OnOptionSelectedListener.DataCallback mDataCallback = new OnOptionSelectedListener.DataCallback() {

		@Override
		public void transferData(Object data) {
		}
	};

	public OptionAdapter(Context context, int targetMode) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		initData(targetMode);
	}

	/**
	 * Icons and texts are added in pairs at the same index. The typeface is loaded once here so
	 * getView can apply it to every newly inflated row.
	 */
	private void initData(int targetMode) {
		mTypeface = new FontAwesome().getTypeface(mContext);
		mOptionIcons.add(R.string.font_awesome_open_camera);
		mOptionIcons.add(R.string.font_awesome_image_picker);
		mOptionTexts.add(R.string.option_open_camera);
		mOptionTexts.add(R.string.option_image_picker);
	}

	public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
		mOnOptionListener = listener;
	}

	@Override
	public int getCount() {
		return mOptionIcons.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only freshly inflated rows look up their views and get the typeface. Recycled rows reuse
		// the ViewHolder stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.option_item, parent,
					false);
			holder = new ViewHolder();
			holder.optionIconTextView = (TextView) convertView
					.findViewById(R.id.option_icon_textview);
			holder.optionDescriptionTextView = (TextView) convertView
					.findViewById(R.id.option_textview);
			holder.optionIconTextView.setTypeface(mTypeface);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.optionIconTextView.setText(mOptionIcons.get(position));
		// The tag is reset on every bind because a recycled row may have shown another position,
		// and the click listener relies on it.
		holder.optionIconTextView.setTag(position);
		holder.optionIconTextView.setOnClickListener(mOptionItemListener);
		holder.optionDescriptionTextView.setText(mContext.getResources()
				.getString(mOptionTexts.get(position)));
		return convertView;
	}

	/**
	 * Caches a row's two TextViews so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView optionIconTextView;
		TextView optionDescriptionTextView;
	}

}
