/*
 * Shows a selectable list of subjects for each of three school levels and returns the teacher's
 * choice to the calling screen. onCreate reads a JSON list of TeacherGrade from the intent extra
 * "TAG_TEACHER_GRADES" and turns it into three lists of CourseItem, one per level, built from
 * string-array resources and pre-checked where the JSON already names the subject. The three tab
 * TextViews switch which level the adapter shows, and tapping a row toggles its check flag in
 * place. Leaving through the back icon or the released back key turns the checked items back into
 * JSON, sets it as an OK result and finishes.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.SubjectListViewAdapter;
import com.zalnolor.callcallTeacher.entity.Subject;
import com.zalnolor.callcallTeacher.entity.TeacherGrade;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SubjectActivity extends BSActivity {

    /**
     * TextView of junior school;
     */
    private TextView mJuniorSchoolTextView;

    /**
     * TextView of middle school;
     */
    private TextView mMiddleSchoolTextView;

    /**
     * TextView of high school;
     */
    private TextView mHighSchoolTextView;

    /**
     * Receives the current level index and the whole course array on every change, so it always
     * reads the shared CourseItem objects rather than a copy kept here.
     */
    private SubjectListViewAdapter mSubjectAdapter;

    /**
     * ListView which display courses.
     */
    private ListView mSubjectsListView;

    /**
     * The list of grades from resource.
     */
    private String[] mGrades;

    /**
     * The list of junior subjects from resource.
     */
    private String[] mJuniorSubjects;

    /**
     * The list of middle subjects from resource.
     */
    private String[] mMiddleSubjects;

    /**
     * The list of high subjects from resource.
     */
    private String[] mHighSubjects;

    /**
     * Parsed incoming selection; stays null when the intent carries no extra, in which case
     * nothing starts checked.
     */
    private List<TeacherGrade> mTeacherGradesList = null;

    /**
     * Outer index is the level (0, 1, 2), matching both mGrades and the three tabs; inner order
     * follows the resource array, so a list row position maps straight to a CourseItem.
     */
    private List<ArrayList<CourseItem>> mCoursesArray = null;

    /**
     * Holds the incoming JSON first and is overwritten with the outgoing JSON when saving.
     */
    private String mTeacherGrades = null;

    /**
     * Index of the visible level, kept in 0..2 by the tab listeners and used to pick the inner
     * list of mCoursesArray.
     */
    private int mCheckedGradeIndex = 0;

    /**
     * One row of the subject list; the item click listener flips isChecked on this same object,
     * and saveTeacherGrades reads it back.
     */
    public class CourseItem {

        public CourseItem() {
            isChecked = false;
        }

        /**
         * The name of a course.
         */
        public String subName;

        /**
         * The flag which indicates whether the course is being checked.
         */
        public boolean isChecked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_subject);

        // Must run before initView, because the adapter is handed mCoursesArray there and would
        // otherwise get null.
        initData();
        initView();
    }

    private void initData() {
        mGrades = getResources().getStringArray(R.array.grades);
        mJuniorSubjects = getResources().getStringArray(R.array.junior_subjects);
        mMiddleSubjects = getResources().getStringArray(R.array.middle_subjects);
        mHighSubjects = getResources().getStringArray(R.array.high_subjects);

        Gson gson = new Gson();
        Type listType = new TypeToken<List<TeacherGrade>>() {
        }.getType();
        mTeacherGrades = getIntent().getStringExtra("TAG_TEACHER_GRADES");
        // Gson returns null for a null JSON string, so a missing extra leaves mTeacherGradesList
        // null rather than failing.
        mTeacherGradesList = gson.fromJson(mTeacherGrades, listType);
        initCoursesArray();
    }

    private void initView() {
        initTitleView();
        mJuniorSchoolTextView = (TextView)findViewById(R.id.junior_school_layout);
        mJuniorSchoolTextView.setOnClickListener(mJuniorSchoolListener);

        mMiddleSchoolTextView = (TextView)findViewById(R.id.middle_school_layout);
        mMiddleSchoolTextView.setOnClickListener(mMiddleSchoolListener);

        mHighSchoolTextView = (TextView)findViewById(R.id.high_school_layout);
        mHighSchoolTextView.setOnClickListener(mHighSchoolListener);

        mSubjectAdapter = new SubjectListViewAdapter(this);
        mSubjectAdapter.setData(mCheckedGradeIndex, mCoursesArray);

        mSubjectsListView = (ListView)findViewById(R.id.subjectlist);
        mSubjectsListView.setAdapter(mSubjectAdapter);
        mSubjectsListView.setOnItemClickListener(mSubjectItemListener);
        // Highlights the tab for the starting index 0 so it matches what the adapter first shows.
        updateGradesState();
    }

    private void initTitleView() {
        ImageView leftImageView = (ImageView) findViewById(R.id.left_icon);
        leftImageView.setOnClickListener(mBackListener);
        TextView centerTextView = (TextView) findViewById(R.id.text);
        centerTextView.setText(getResources().getText(R.string.answer_subject));
    }

    private void updateGradesState() {
        // Any index outside 0..2 leaves all three tab styles unchanged.
        switch (mCheckedGradeIndex) {
        case 0:
            setTextViewStyle(mJuniorSchoolTextView, true);
            setTextViewStyle(mMiddleSchoolTextView, false);
            setTextViewStyle(mHighSchoolTextView, false);
            break;
        case 1:
            setTextViewStyle(mJuniorSchoolTextView, false);
            setTextViewStyle(mMiddleSchoolTextView, true);
            setTextViewStyle(mHighSchoolTextView, false);
            break;
        case 2:
            setTextViewStyle(mJuniorSchoolTextView, false);
            setTextViewStyle(mMiddleSchoolTextView, false);
            setTextViewStyle(mHighSchoolTextView, true);
            break;
        default:
            break;
        }
    }

    private void setTextViewStyle(TextView tv, boolean isBold) {
        TextPaint tp = tv.getPaint();
        // Bold is drawn through the paint's fake-bold flag, so the typeface itself is not swapped.
        tp.setFakeBoldText(isBold);
        if (isBold) {
            tv.setTextColor(getResources().getColor(R.color.common_tab_text_highlight_color));
        } else {
            tv.setTextColor(getResources().getColor(R.color.common_tab_text_normal_color));
        }
    }

    private void notifyDataSetChanged() {
        // setData is called again with the current index before notifying, since a tab click
        // changes which inner list the adapter must show.
        mSubjectAdapter.setData(mCheckedGradeIndex, mCoursesArray);
        mSubjectAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the subject list of the first TeacherGrade whose grade equals the given name, or
     * null when nothing matches or no list was parsed; callers treat null as "nothing checked".
     */
    private List<Subject> findSelectedSubjects(String grade) {
        List<Subject> subjects = null;
        if (null != mTeacherGradesList) {
            for (TeacherGrade g : mTeacherGradesList) {
                if (g.getGrade().equals(grade)) {
                    subjects = g.getSubjects();
                    break;
                }
            }
        }
        return subjects;
    }

    /**
     * Builds the three levels in the same way: each resource subject name becomes a CourseItem,
     * checked if the incoming list for mGrades[level] contains a Subject with an equal name. For
     * example, if the JSON gives mGrades[1] a subject equal to mMiddleSubjects[2], then
     * mCoursesArray.get(1).get(2) starts checked. Incoming subjects that match no resource name
     * are not kept and drop out on save. mGrades needs at least three entries.
     */
    private void initCoursesArray() {
        mCoursesArray = new ArrayList<ArrayList<CourseItem>>();

        ArrayList<CourseItem> juniorSubjects = new ArrayList<CourseItem>();
        List<Subject> subList = findSelectedSubjects(mGrades[0]);
        for (int index = 0; index < mJuniorSubjects.length; index++) {
            CourseItem subject = new CourseItem();
            subject.subName = mJuniorSubjects[index];
            if (subList != null) {
                for (int i = 0; i < subList.size(); i++) {
                    Subject sub = subList.get(i);
                    if (sub.getSubject().equals(subject.subName)) {
                        subject.isChecked = true;
                        break;
                    }
                }
            }
            juniorSubjects.add(subject);
        }
        mCoursesArray.add(juniorSubjects);

        ArrayList<CourseItem> middleSubjects = new ArrayList<CourseItem>();
        subList = findSelectedSubjects(mGrades[1]);
        for (int index = 0; index < mMiddleSubjects.length; index++) {
            CourseItem subject = new CourseItem();
            subject.subName = mMiddleSubjects[index];
            if (subList != null) {
                for (int i = 0; i < subList.size(); i++) {
                    Subject sub = subList.get(i);
                    if (sub.getSubject().equals(subject.subName)) {
                        subject.isChecked = true;
                        break;
                    }
                }
            }
            middleSubjects.add(subject);
        }
        mCoursesArray.add(middleSubjects);

        ArrayList<CourseItem> highSubjects = new ArrayList<CourseItem>();
        subList = findSelectedSubjects(mGrades[2]);
        for (int index = 0; index < mHighSubjects.length; index++) {
            CourseItem subject = new CourseItem();
            subject.subName = mHighSubjects[index];
            if (subList != null) {
                for (int i = 0; i < subList.size(); i++) {
                    Subject sub = subList.get(i);
                    if (sub.getSubject().equals(subject.subName)) {
                        subject.isChecked = true;
                        break;
                    }
                }
            }
            highSubjects.add(subject);
        }
        mCoursesArray.add(highSubjects);
    }

    private void saveTeacherGrades() {
        List<TeacherGrade> tgList = new ArrayList<TeacherGrade>();
        // Produces one TeacherGrade per level, in level order, even when none of its subjects are
        // checked; that level then carries an empty subjects list.
        for (int index = 0; index < mCoursesArray.size(); index++) {
            TeacherGrade tg = new TeacherGrade();
            List<Subject> subjects = new ArrayList<Subject>();
            List<CourseItem> courseItems = mCoursesArray.get(index);
            for (CourseItem ci : courseItems) {
                if (ci.isChecked) {
                    Subject subject = new Subject();
                    subject.setSubject(ci.subName);
                    subjects.add(subject);
                }
            }
            // The grade name comes from mGrades by the same index used to build the level, so
            // levels and names stay paired.
            tg.setGrade(mGrades[index]);
            tg.setSubjects(subjects);
            tgList.add(tg);
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<List<TeacherGrade>>() {
        }.getType();

        mTeacherGrades = gson.toJson(tgList, listType);

        Intent intent = new Intent();
        // Uses the same extra key the input was read from, so the caller can feed the result
        // straight back in next time.
        intent.putExtra("TAG_TEACHER_GRADES", mTeacherGrades);
        setResult(RESULT_OK, intent);
    }

    private OnClickListener mBackListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            // The result must be set before finish so the caller receives it.
            saveTeacherGrades();
            finish();
        }
    };

    private OnClickListener mJuniorSchoolListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each tab listener sets the index first, then restyles the tabs and refreshes the
            // list for the new level.
            mCheckedGradeIndex = 0;
            updateGradesState();
            notifyDataSetChanged();
        }
    };

    private OnClickListener mMiddleSchoolListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mCheckedGradeIndex = 1;
            updateGradesState();
            notifyDataSetChanged();
        }
    };

    private OnClickListener mHighSchoolListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mCheckedGradeIndex = 2;
            updateGradesState();
            notifyDataSetChanged();
        }
    };

    private AdapterView.OnItemClickListener mSubjectItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the row position directly as an index into the visible level's list, which
            // relies on the adapter listing that list in its own order.
            CourseItem courseItem = mCoursesArray.get(mCheckedGradeIndex).get(position);
            // Toggles in place; the change only reaches the caller when saveTeacherGrades runs on
            // leaving.
            courseItem.isChecked = !courseItem.isChecked;
            notifyDataSetChanged();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // Save the selection and close when the back key is released.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            saveTeacherGrades();
            finish();
        } else {
            // Every other key, including the back key's press-down event, goes through normal
            // dispatch.
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
}
