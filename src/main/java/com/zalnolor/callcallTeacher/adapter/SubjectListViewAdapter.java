/*
 * Lists the courses of one selected grade, each as a name with a check box showing whether it is
 * selected. Data arrives through setData as a list of per-grade course lists plus the index of the
 * chosen grade, and every count, item and row reads from that inner list.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.SubjectActivity;

import java.util.ArrayList;
import java.util.List;

public class SubjectListViewAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Outer index is the grade, inner list holds that grade's courses with their names and checked
	 * flags.
	 */
	List<ArrayList<SubjectActivity.CourseItem>> subjectsNameAndStatus;
	int checkedGrade;
	
	public class SubjectListViewHolder {

		public TextView tv = null;
		public CheckBox cb = null;
	}
	
	public SubjectListViewAdapter(Context context){
		mContext = context;
		inflater = LayoutInflater.from(mContext);		
	}
	
	/**
	 * Must be called before the adapter is attached, since getCount reads these fields; it does
	 * not notify the view, so the caller refreshes it.
	 */
	public void setData(int checkedGrade, List<ArrayList<SubjectActivity.CourseItem>> subjectsNameAndStatus){
		this.checkedGrade = checkedGrade;
		this.subjectsNameAndStatus = subjectsNameAndStatus;
	}
	
	@Override
	public int getCount() {
		// checkedGrade must be a valid index into the outer list, or get throws
		// IndexOutOfBoundsException.
		return subjectsNameAndStatus.get(checkedGrade).size();
	}

	@Override
	public SubjectActivity.CourseItem getItem(int position) {
		return subjectsNameAndStatus.get(checkedGrade).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SubjectListViewHolder holder = null;
		if(convertView ==null){
			convertView = inflater.inflate(R.layout.subject_list_row, null);
			holder = new SubjectListViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.subject_name);
			holder.cb = (CheckBox) convertView.findViewById(R.id.selected_icon);
			convertView.setTag(holder);
		}else{
			holder = (SubjectListViewHolder)convertView.getTag();
		}
		
		holder.tv.setText(getItem(position).subName);
		// The check state is set on every bind so a recycled row never keeps another course's
		// state.
		holder.cb.setChecked(getItem(position).isChecked);
		return convertView;
	}

}
