package com.zalnolor.callcallTeacher.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zalnolor.callcallTeacher.entity.MyOfflineAnswer;

import java.util.List;

public class MyAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MyOfflineAnswer> mList;

    public MyAnswerAdapter(Context context, List<MyOfflineAnswer> list) {
        mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }
}
