/*
 * Edge rules of the offline square, driven through the Phone harness with the helpers statically
 * imported from OfflineSquareTest. Each test registers fresh teachers and posts through those
 * helpers, clicks through the screens, and then checks either the visible rows or what the server
 * returns through call. The checks cover ten-row pages and the next-page load, reply-count order
 * on the third tab, the limits of the tag screen, a question JSON with no tag field, and blank
 * input that must post nothing.
 */
package com.zalnolor.callcallTeacher;

import static com.zalnolor.callcallTeacher.OfflineSquareTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.zalnolor.callcallTeacher.activity.AddOfflineAnswerActivity;
import com.zalnolor.callcallTeacher.activity.AddOfflineQuestionActivity;
import com.zalnolor.callcallTeacher.activity.AddTagsActivity;
import com.zalnolor.callcallTeacher.activity.OfflineAnswerListActivity;
import com.zalnolor.callcallTeacher.adapter.OfflineQuestionListAdapter;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import me.gujun.android.taggroup.TagGroup;

/** The rules the offline square's jobs rest on: sorts and paging, tag limits, tags missing, empty input. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {

    @Test
    public void squareTabsSendTheirSortAndTheTimeTabLoadsMore() throws Exception {
        JSONObject t = teacher();
        // The nanoTime suffix makes the topic unique on the shared server, so row() can match it
        // by exact text.
        String oldest = "R1 " + System.nanoTime();
        // Posted first and followed by ten newer questions, it sorts at least eleventh by update
        // time, so it can only appear after the next page loads.
        String oldestId = post(t, oldest, "math");
        for (int i = 0; i < 10; i++) {
            // This keeps the oldest question strictly behind all ten that follow.
            Thread.sleep(2); // distinct update times
            post(t, "R1 newer " + i, "math");
        }
        Phone phone = start(t);
        Activity square = square(phone);
        RecyclerView list = (RecyclerView) square.findViewById(R.id.question_recyclerview);
        // The first page is expected to hold exactly ten rows. Scrolling to row 9 should then
        // trigger a next-page load that pushes the count past ten.
        assertTrue(phone.waitUntil(() -> list.getAdapter().getItemCount() == 10, 5000));
        list.smoothScrollToPosition(9);
        assertTrue(phone.waitUntil(() -> list.getAdapter().getItemCount() > 10, 5000));
        // Position 10 is the first row of the second page; it must be laid out before row() can
        // find the oldest topic among the list's children.
        list.scrollToPosition(10);
        row(phone, R.id.question_recyclerview, R.id.question_text_textview, oldest);

        // "Most comments" sends tab=reply: the most answered questions come first.
        answer(t, oldestId, "an answer");
        ((ViewGroup) square.findViewById(R.id.offline_question_tab_host)).getChildAt(2).performClick();
        // A tab switch reloads from the first page, so the count returns to ten.
        assertTrue(phone.waitUntil(() -> list.getAdapter().getItemCount() == 10, 5000));
        // The extra looper time lets the new rows bind before their text is read.
        phone.run(100);
        // The answer just added guarantees at least one question with a reply, so the top row's
        // count must be positive.
        assertTrue(Integer.parseInt(text(list.getChildAt(0), R.id.reply_count_textview)) > 0);
        // Starting at Integer.MAX_VALUE lets the first row pass. Each later row must not exceed
        // the one above it: 3,1,1,0 passes, while 1,3 fails.
        int before = Integer.MAX_VALUE;
        for (int i = 0; i < list.getChildCount(); i++) {
            int replies = Integer.parseInt(text(list.getChildAt(i), R.id.reply_count_textview));
            assertTrue(replies <= before);
            before = replies;
        }
    }

    @Test
    public void tagsAreAtLeastOneAndAtMostFiveOfFiveCharacters() throws Exception {
        // Another teacher's question tagged "hot" gives the hot tag group at least one tag to
        // click later.
        post(teacher(), "R2 " + System.nanoTime(), "hot");
        JSONObject t = teacher();
        Phone phone = start(t);
        AddTagsActivity tags = tagsFor(phone, "R2 " + System.nanoTime());
        TagGroup selected = (TagGroup) tags.findViewById(R.id.selected_tag_group);
        // Confirming with no tag selected must leave the tag screen on top, since at least one tag
        // is required.
        tags.findViewById(R.id.right_icon_text).performClick();
        phone.run(100);
        assertTrue(phone.top() == tags);

        // "sixsix" has six characters and is expected to be refused, so the selected group stays
        // empty.
        addTag(selected, "sixsix");
        assertEquals(0, selected.getTags().length);
        for (int i = 1; i <= 5; i++) {
            addTag(selected, "t" + i);
        }
        // "t6" would be a sixth tag, "seven7" has six characters, and the hot tag click would add
        // a sixth; all three must be refused, leaving t1 to t5 in order.
        addTag(selected, "t6");
        addTag(selected, "seven7");
        TagGroup hot = (TagGroup) tags.findViewById(R.id.hot_tag_group);
        assertTrue(phone.waitUntil(() -> hot.getTags().length > 0, 5000));
        hot.getChildAt(0).performClick();
        assertArrayEquals(new String[]{"t1", "t2", "t3", "t4", "t5"}, selected.getTags());

        // Backing out returns to the question editor without posting, so t's own topic list on the
        // server stays empty.
        tags.onBackPressed();
        phone.follow();
        assertTrue(phone.top() instanceof AddOfflineQuestionActivity);
        assertEquals(0, call(t, "getMyOfflineTopics").getJSONArray("list").length());
    }

    @Test
    public void aQuestionWithoutTagsShowsItsCard() throws Exception {
        JSONObject t = teacher();
        String topic = "R4 " + System.nanoTime();
        JSONObject q = call(t, "getOfflineTopicDetail", "off_id", post(t, topic, "math")).getJSONObject("detail");
        // With the tag field removed, the JSON reads as a question that has no tags at all.
        q.remove("tag");
        // Only the sign-in is done here: the answers screen is opened straight from its intent,
        // not through the square.
        signIn(t);
        Phone phone = new Phone();
        Activity answers = phone.open(new Intent(RuntimeEnvironment.getApplication(), OfflineAnswerListActivity.class)
                .putExtra("TAG_OFFLINE_QUESTION", q.toString()));
        row(phone, R.id.answer_recyclerview, R.id.question_text_textview, topic + " text");

        // The same JSON is bound through the square's adapter to check the card alone. The topic
        // must show and the grade tag view must be GONE.
        OfflineQuestionListAdapter adapter = new OfflineQuestionListAdapter(answers,
                Collections.singletonList(new Gson().fromJson(q.toString(), OfflineQuestion.class)));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(answers), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(topic, text(holder.itemView, R.id.question_text_textview));
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.grade_tag_textview).getVisibility());
    }

    @Test
    public void nothingIsPostedWithoutATopicOrAnAnswer() throws Exception {
        JSONObject t = teacher();
        String topic = "R5 " + System.nanoTime();
        String offId = post(t, topic, "math");
        Phone phone = start(t);
        square(phone);
        Activity ask = click(phone, phone.top().findViewById(R.id.right_icon_text), AddOfflineQuestionActivity.class);
        // type fills the message box and presses send, so the draft has a message while the topic
        // field stays empty.
        type(ask, "a message but no topic");
        ask.findViewById(R.id.right_icon_text).performClick();
        phone.follow();
        // With no topic, confirming must not leave the editor.
        assertTrue(phone.top() == ask);
        ask.finish();
        phone.follow();

        click(phone, row(phone, R.id.question_recyclerview, R.id.question_text_textview, topic), OfflineAnswerListActivity.class);
        Activity add = click(phone, phone.top().findViewById(R.id.right_icon_text), AddOfflineAnswerActivity.class);
        // Whitespace-only text must add no message part.
        type(add, "   ");
        assertEquals(0, ((ViewGroup) add.findViewById(R.id.message_layout)).getChildCount());
        add.findViewById(R.id.right_icon_text).performClick();
        // A fixed run, rather than follow alone, gives any background post time to reach the
        // server before the check below.
        phone.run(200);
        assertTrue(phone.top() == add);
        assertEquals(0, call(t, "getOfflineContentList", "off_id", offId).getJSONArray("list").length());
    }
}
