/*
 * Whole-app tests of the offline question screens. Each test starts the app as a signed-in teacher
 * through Phone and checks both what the screens show and what the server then returns. The static
 * helpers here are shared with OfflineRulesTest. They register teachers, call server methods with
 * a teacher's credentials, post questions and answers, and sign in. They also walk from the main
 * screen to the square, a question, an answer or the tag screen. row, text, click and type find
 * and press views by id and text, polling through Phone.waitUntil, because lists fill
 * asynchronously.
 */
package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.zalnolor.callcallTeacher.activity.AddCommentsActivity;
import com.zalnolor.callcallTeacher.activity.AddOfflineAnswerActivity;
import com.zalnolor.callcallTeacher.activity.AddOfflineQuestionActivity;
import com.zalnolor.callcallTeacher.activity.AddTagsActivity;
import com.zalnolor.callcallTeacher.activity.CommentsActivity;
import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.MyAnswerActivity;
import com.zalnolor.callcallTeacher.activity.MyQuestionActivity;
import com.zalnolor.callcallTeacher.activity.OfflineAnswerDetailActivity;
import com.zalnolor.callcallTeacher.activity.OfflineAnswerListActivity;
import com.zalnolor.callcallTeacher.activity.OfflineQuestionDetailActivity;
import com.zalnolor.callcallTeacher.activity.OfflineQuestionListActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

/**
 * The offline square's jobs, each from the app's start against the stub server. In the
 * scene the server is given, teacher a posts two questions with tags, b answers the first, and c
 * comments on that answer and votes it up; each job then shows its part of it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSquareTest {
    /**
     * Set only by scene(); tests that skip it use locals of the same names instead.
     */
    JSONObject a, b, c;
    String q1, q2, offId, answerId;

    static JSONObject teacher() throws Exception {
        // The returned JSON carries the userID, authSign and nick that call() and signIn() read.
        return Server.register(Server.newPhone(), CommonUtil.USER_TYPE, "secret1");
    }

    /** Calls m as teacher t. */
    static JSONObject call(JSONObject t, String m, String... kv) throws Exception {
        // The credentials go first, followed by the caller's pairs, so the flat array keeps
        // alternating key and value. For example, call(t, "getOfflineContentList", "off_id", "7")
        // sends userID, t's id, authSign, t's sign, off_id, 7.
        List<String> all = new ArrayList<>(Arrays.asList("userID", t.getString("userID"), "authSign", t.getString("authSign")));
        all.addAll(Arrays.asList(kv));
        return Server.call(m, all.toArray(new String[0]));
    }

    /** A question with a text, an image and a 3-second voice message. */
    static String post(JSONObject t, String topic, String tags) throws Exception {
        // q_msg is a JSON array of a text, an image and a voice part. The topic is spliced in as
        // is, so a topic containing a quote would break the JSON. The server's off_id is returned.
        return call(t, "genOfflineTopic", "topic", topic, "tag", tags, "q_msg", "[{\"type\":\"text\",\"msg\":\"" + topic
                + " text\"},{\"type\":\"image\",\"msg\":\"files/q.jpg\",\"orientation\":\"portrait\"},"
                + "{\"type\":\"voice\",\"msg\":\"files/q.amr\",\"time\":3}]").getString("off_id");
    }

    static String answer(JSONObject t, String offId, String text) throws Exception {
        // The answer is a one-part text message array; the server's answer_id is returned.
        return call(t, "replyOffline", "off_id", offId,
                "msg", "[{\"type\":\"text\",\"msg\":\"" + text + "\",\"time\":0}]").getString("answer_id");
    }

    void scene() throws Exception {
        a = teacher();
        b = teacher();
        c = teacher();
        q1 = "Q1 " + System.nanoTime();
        q2 = "Q2 " + System.nanoTime();
        offId = post(a, q1, "math,easy");
        answerId = answer(b, offId, "b answers " + q1);
        // Adding answer_id makes this a comment on b's answer; myAnswersWithTheirVotesAndComments
        // counts it as that answer's one reply.
        call(c, "replyOffline", "off_id", offId, "answer_id", answerId, "msg", "c comments");
        // This single up vote is the "1" that later tests read as ups and as the follow count.
        call(c, "rateOffline", "answer_id", answerId, "action", "up");
        // q2 is posted last, so it is the newer question; myQuestionsUnderTheirTabs expects it
        // first in the default order.
        post(a, q2, "poem");
    }

    /** Stores t as the signed-in user. */
    static void signIn(JSONObject t) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // start() relies on these stored values to reach MainActivity as t without driving any
        // login screen.
        CommonUtil.setFirstInFlag(context);
        CommonUtil.setUserId(context, t.getString("userID"));
        CommonUtil.setAuthSign(context, t.getString("authSign"));
        CommonUtil.setNick(context, t.getString("nick"));
    }

    /** Signs t in and starts the app up to its main screen. */
    static Phone start(JSONObject t) throws Exception {
        signIn(t);
        // 2100 ms of looper time lets the launch settle before the check that MainActivity is on
        // top.
        Phone phone = Phone.start().run(2100);
        assertTrue(phone.top() instanceof MainActivity);
        return phone;
    }

    /** Discover, then "square". */
    static OfflineQuestionListActivity square(Phone phone) throws Exception {
        Activity main = phone.top();
        // The discover tab is found by its view tag, not its id; the square entry then sits on
        // that page.
        main.findViewById(R.id.bottom_tab_view).findViewWithTag("TAB_TAG_DISCOVER").performClick();
        phone.run(100);
        main.findViewById(R.id.square_layout).performClick();
        phone.follow();
        // waitFor casts whatever is on top, so a ClassCastException, not null, signals a timeout
        // with another activity showing.
        return phone.waitFor(OfflineQuestionListActivity.class, 3000);
    }

    /** Clicks the drawer's item with the identifier MainActivity gives it. */
    static void drawer(Phone phone, int identifier) {
        // The whole decor view is searched because the drawer's list can sit anywhere in it.
        click(phone.top().getWindow().getDecorView(), identifier);
        phone.follow();
    }

    /**
     * Every ListView reached has each of its drawer items with a matching identifier clicked,
     * using a view built from the adapter. The search then descends into all children, so matches
     * in nested lists fire too.
     */
    static void click(View v, int identifier) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof IDrawerItem && ((IDrawerItem) item).getIdentifier() == identifier) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            click(((ViewGroup) v).getChildAt(i), identifier);
        }
    }

    /** Waits for the row of the list listId on top whose view id shows text. */
    static View row(Phone phone, int listId, int id, String text) throws Exception {
        // A one-slot array lets the lambda hand out its result; if several children match, the
        // last one wins.
        View[] found = new View[1];
        phone.waitUntil(() -> {
            RecyclerView list = (RecyclerView) phone.top().findViewById(listId);
            // A null list means the top activity does not have that list yet, so this poll finds
            // nothing.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView v = (TextView) list.getChildAt(i).findViewById(id);
                if (v != null && text.equals(v.getText().toString())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }, 5000);
        // The searched text becomes the failure message.
        assertNotNull(text, found[0]);
        return found[0];
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T click(Phone phone, View v, Class<T> next) throws Exception {
        v.performClick();
        phone.follow();
        return phone.waitFor(next, 5000);
    }

    /** From the square, the answers of the question with topic. */
    static OfflineAnswerListActivity question(Phone phone, String topic) throws Exception {
        square(phone);
        return click(phone, row(phone, R.id.question_recyclerview, R.id.question_text_textview, topic),
                OfflineAnswerListActivity.class);
    }

    static OfflineAnswerDetailActivity answerDetail(Phone phone, String topic, String text) throws Exception {
        question(phone, topic);
        return click(phone, row(phone, R.id.answer_recyclerview, R.id.answer_message_textview, text),
                OfflineAnswerDetailActivity.class);
    }

    /**
     * Each call adds one message part to the draft, so two calls give two parts, as
     * answerAQuestion checks.
     */
    static void type(Activity act, String text) {
        ((EditText) act.findViewById(R.id.type_edittext)).setText(text);
        act.findViewById(R.id.send_textview).performClick();
    }

    static AddTagsActivity tagsFor(Phone phone, String topic) throws Exception {
        square(phone);
        Activity add = click(phone, phone.top().findViewById(R.id.right_icon_text), AddOfflineQuestionActivity.class);
        ((EditText) add.findViewById(R.id.topic_edittext)).setText(topic);
        // A topic and one text part are both set, so confirming moves on to the tag screen.
        type(add, topic + " text");
        return click(phone, add.findViewById(R.id.right_icon_text), AddTagsActivity.class);
    }

    static void addTag(TagGroup group, String tag) {
        ((TextView) group.getChildAt(group.getChildCount() - 1)).setText(tag);
        group.submitTag();
    }

    @Test
    public void squareShowsTheQuestionsWithTagsAndReplies() throws Exception {
        scene();
        Phone phone = start(c);
        square(phone);
        // q1 was tagged "math,easy": the first tag goes to the grade view and the second to the
        // subject view.
        View card = row(phone, R.id.question_recyclerview, R.id.question_text_textview, q1);
        assertEquals("math", text(card, R.id.grade_tag_textview));
        assertEquals("easy", text(card, R.id.subject_tag_textview));
        // The count is b's single answer.
        assertEquals("1", text(card, R.id.reply_count_textview));
        assertEquals("poem", text(row(phone, R.id.question_recyclerview, R.id.question_text_textview, q2), R.id.grade_tag_textview));
    }

    @Test
    public void aReusedCardShowsNoPictureOrAvatarOfItsFormerQuestion() throws Exception {
        JSONObject a = teacher(), d = teacher();
        // The one uploaded JPEG serves as both a's avatar and q1's picture, so both views on the
        // card have something late to load.
        String jpg = Student.upload("p.jpg", LiveTest.jpeg(40, 30));
        call(a, "changeUserInfo", "avatar", jpg);
        String q1 = "Pic " + System.nanoTime();
        call(a, "genOfflineTopic", "topic", q1, "q_msg", "[{\"type\":\"image\",\"msg\":\"" + jpg + "\"}]");
        // q1 becomes strictly older than d's nine plain questions.
        Thread.sleep(5);
        for (int i = 0; i < 9; i++) { // q1 10th, off the screen: its picture is not loaded yet
            call(d, "genOfflineTopic", "topic", "Plain " + i);
        }
        Phone phone = start(d);
        square(phone);
        // The row's parent is the square's RecyclerView itself.
        RecyclerView list = (RecyclerView) row(phone, R.id.question_recyclerview, R.id.question_text_textview, "Plain 8").getParent();
        // A card created outside layout is bound first to position 9, which starts q1's image
        // loads. It is then rebound to position 0, a plain question.
        RecyclerView.ViewHolder card = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(card, 9);
        assertEquals(q1, text(card.itemView, R.id.question_text_textview));
        list.getAdapter().bindViewHolder(card, 0); // reused before q1's picture and avatar came
        ImageView pic = (ImageView) card.itemView.findViewById(R.id.question_image_imageview);
        ImageView avatar = (ImageView) card.itemView.findViewById(R.id.avatar_imageview);
        Drawable p = pic.getDrawable(), av = avatar.getDrawable();
        // This waits up to 3 s for either drawable to change; the result is ignored because
        // success here means the wait runs out. The asserts then require that neither of q1's late
        // loads landed on the reused card.
        phone.waitUntil(() -> pic.getDrawable() != p || avatar.getDrawable() != av, 3000);
        assertSame(p, pic.getDrawable());
        assertSame(av, avatar.getDrawable());
    }

    @Test
    public void questionShowsItsAnswersAndItsCard() throws Exception {
        scene();
        Phone phone = start(a);
        OfflineAnswerListActivity answers = question(phone, q1);
        View row = row(phone, R.id.answer_recyclerview, R.id.answer_message_textview, "b answers " + q1);
        // The follow count shows c's one up vote.
        assertEquals("1", text(row, R.id.follow_count_textview));
        View card = ((RecyclerView) answers.findViewById(R.id.answer_recyclerview)).getChildAt(0);
        // The click is retried on every poll until the detail screen is on top.
        assertTrue(phone.waitUntil(() -> {
            card.performClick();
            phone.follow();
            return phone.top() instanceof OfflineQuestionDetailActivity;
        }, 5000));
        row(phone, R.id.question_recyclerview, R.id.text_textview, q1 + " text");
        RecyclerView detail = (RecyclerView) phone.top().findViewById(R.id.question_recyclerview);
        // The question's parts follow in order: child 1 is the image, and child 2 is the voice
        // part, whose time of 3 shows as "3s".
        assertNotNull(detail.getChildAt(1).findViewById(R.id.image_imageview));
        assertEquals("3s", text(detail.getChildAt(2), R.id.audio_length_textview));
    }

    @Test
    public void answerAQuestion() throws Exception {
        JSONObject a = teacher();
        String topic = "answer " + System.nanoTime();
        String offId = post(a, topic, "math");
        Phone phone = start(teacher());
        question(phone, topic);
        Activity add = click(phone, phone.top().findViewById(R.id.right_icon_text), AddOfflineAnswerActivity.class);
        type(add, "first part");
        type(add, "second part");
        assertEquals(2, ((ViewGroup) add.findViewById(R.id.message_layout)).getChildCount());
        click(phone, add.findViewById(R.id.right_icon_text), OfflineAnswerListActivity.class);

        // The server stored exactly one answer, whose msg array holds the two typed parts in
        // order.
        JSONArray list = call(a, "getOfflineContentList", "off_id", offId).getJSONArray("list");
        assertEquals(1, list.length());
        JSONArray msg = list.getJSONObject(0).getJSONArray("msg");
        assertEquals("first part", msg.getJSONObject(0).getString("msg"));
        assertEquals("second part", msg.getJSONObject(1).getString("msg"));
    }

    @Test
    public void readAnAnswerAndVoteItUpThenDownThenTakeItBack() throws Exception {
        String topic = "vote " + System.nanoTime();
        // The question and answer come from two other fresh teachers, so c votes on someone else's
        // answer.
        String answerId = answer(teacher(), post(teacher(), topic, "math"), "an answer");
        JSONObject c = teacher();
        Phone phone = start(c);
        Activity detail = answerDetail(phone, topic, "an answer");
        row(phone, R.id.answer_recyclerview, R.id.text_textview, "an answer");
        vote(phone, detail, R.id.agree_icon_textview);
        // Votes are read as ups,downs. An up gives 1,0; switching to down gives 0,1; pressing down
        // again withdraws it, giving 0,0.
        assertTrue(votes(c, answerId, phone, "1,0"));
        assertEquals("1", ((TextView) detail.findViewById(R.id.agree_count_textview)).getText().toString());
        vote(phone, detail, R.id.disagree_icon_textview);
        assertTrue(votes(c, answerId, phone, "0,1"));
        vote(phone, detail, R.id.disagree_icon_textview);
        assertTrue(votes(c, answerId, phone, "0,0"));
    }

    static void vote(Phone phone, Activity detail, int icon) {
        detail.findViewById(R.id.agree_layout).performClick();
        // The latest dialog is the vote picker that the agree_layout click just opened.
        ShadowDialog.getLatestDialog().findViewById(icon).performClick();
        phone.run(600);
    }

    /** Whether the answer's "ups,downs" on the server come to be want. */
    static boolean votes(JSONObject t, String answerId, Phone phone, String want) throws Exception {
        // The server is polled about every 70 ms (a 20 ms sleep plus a 50 ms looper run) for up to
        // 3 s. BooleanSupplier cannot throw checked exceptions, so they are rethrown as
        // AssertionError.
        return phone.waitUntil(() -> {
            try {
                JSONObject d = call(t, "getOfflineAnswerDetail", "answer_id", answerId).getJSONObject("detail");
                return want.equals(d.getInt("ups") + "," + d.getInt("downs"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000);
    }

    @Test
    public void commentOnAnAnswerAndRateTheComment() throws Exception {
        String topic = "comment " + System.nanoTime();
        answer(teacher(), post(teacher(), topic, "math"), "an answer");
        Phone phone = start(teacher());
        Activity detail = answerDetail(phone, topic, "an answer");
        detail.findViewById(R.id.comment_button).performClick();
        phone.run(800);
        CommentsActivity comments = phone.waitFor(CommentsActivity.class, 1000);
        Activity add = click(phone, comments.findViewById(R.id.right_icon_text), AddCommentsActivity.class);
        ((EditText) add.findViewById(R.id.comments_editor)).setText("well said");
        add.findViewById(R.id.submit_comments_btn).performClick();
        // The same CommentsActivity instance must return to the top, not a new one.
        assertTrue(phone.waitFor(CommentsActivity.class, 8000) == comments);

        View row = row(phone, R.id.comments_recyclerview, R.id.answer_message_textview, "well said");
        // A new comment starts with a count of 0; the thumb-up click is then expected to raise it
        // to 1.
        assertEquals("0", text(row, R.id.follow_count_textview));
        row.findViewById(R.id.answer_thumbup_textview).performClick();
        assertTrue(phone.waitUntil(() -> "1".equals(text(((RecyclerView) comments.findViewById(R.id.comments_recyclerview))
                .getChildAt(0), R.id.follow_count_textview)), 5000));
    }

    @Test
    public void postAQuestionWithTags() throws Exception {
        JSONObject a = teacher();
        String topic = "tags " + System.nanoTime();
        Phone phone = start(a);
        AddTagsActivity tags = tagsFor(phone, topic);
        TagGroup selected = (TagGroup) tags.findViewById(R.id.selected_tag_group);
        addTag(selected, "math");
        addTag(selected, "easy");
        tags.findViewById(R.id.right_icon_text).performClick();
        assertTrue(phone.waitFor(OfflineQuestionListActivity.class, 5000) != null);

        // The first entry is expected to be this new topic. Its tags must come back as an array in
        // the order added, and its summary text must be the first text part.
        JSONObject q = call(a, "getMyOfflineTopics").getJSONArray("list").getJSONObject(0);
        assertEquals(topic, q.getString("topic"));
        assertEquals("[\"math\",\"easy\"]", q.getJSONArray("tag").toString());
        assertEquals(topic + " text", q.getJSONObject("q_summary").getString("text"));
    }

    @Test
    public void myQuestionsUnderTheirTabs() throws Exception {
        scene();
        Phone phone = start(a);
        // Identifier 4 is expected to open MyQuestionActivity, as the waitFor below checks.
        drawer(phone, 4);
        MyQuestionActivity mine = phone.waitFor(MyQuestionActivity.class, 3000);
        assertEquals("1", text(row(phone, R.id.my_question_listview, R.id.topic_textview, q1), R.id.reply_count_textview));
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.my_question_listview);
        // In the default order, q2, the question posted last, comes first.
        assertEquals(q2, text(list.getChildAt(0), R.id.topic_textview));
        // "Most replies" sends tab=reply: the answered question comes first.
        ((ViewGroup) mine.findViewById(R.id.my_question_tab_host)).getChildAt(2).performClick();
        // On the third tab, q1, with its one reply, moves to the top.
        assertTrue(phone.waitUntil(() -> q1.equals(text(list.getChildAt(0), R.id.topic_textview)), 5000));
        click(phone, list.getChildAt(0), OfflineAnswerListActivity.class);
    }

    @Test
    public void myQuestionsLoadTheNextPageOnceAndAnEmptyRefreshLeavesNoRows() throws Exception {
        JSONObject a = teacher();
        // Eleven questions make ten on the first page and one on the next.
        for (int i = 0; i < 11; i++) {
            post(a, "Mine " + i, "math");
        }
        Phone phone = start(a);
        drawer(phone, 4);
        MyQuestionActivity mine = phone.waitFor(MyQuestionActivity.class, 3000);
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.my_question_listview);
        assertTrue(phone.waitUntil(() -> list.getAdapter().getItemCount() == 10, 5000));
        list.scrollToPosition(9);
        phone.run(100);
        // Reflection fetches the private scroll listener so that idle events can be fired directly
        // rather than by scrolling.
        Field f = MyQuestionActivity.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        RecyclerView.OnScrollListener scroll = (RecyclerView.OnScrollListener) f.get(mine);
        scroll.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE); // stops at the end twice
        scroll.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        // This wait is expected to run out: two idle events at the end must load the next page
        // once, giving 11 rows, not 12 from a duplicate page.
        phone.waitUntil(() -> list.getAdapter().getItemCount() > 11, 3000);
        assertEquals(11, list.getAdapter().getItemCount());

        // The tab switch below refreshes as this new teacher, who has posted nothing.
        signIn(teacher()); // a teacher with no questions: the refresh answers an empty list
        ((ViewGroup) mine.findViewById(R.id.my_question_tab_host)).getChildAt(1).performClick();
        // An empty answer hides the list and must leave no rows behind.
        assertTrue(phone.waitUntil(() -> list.getVisibility() == View.INVISIBLE, 5000));
        phone.run(200);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void myAnswersWithTheirVotesAndComments() throws Exception {
        scene();
        Phone phone = start(b);
        // Identifier 6 is expected to open MyAnswerActivity, as the waitFor below checks.
        drawer(phone, 6);
        phone.waitFor(MyAnswerActivity.class, 3000);
        View row = row(phone, R.id.my_answer_listview, R.id.topic_textview, q1);
        assertEquals("b answers " + q1, text(row, R.id.answer_message_textview));
        // The ups count is c's vote and the reply count is c's comment.
        assertEquals("1", text(row, R.id.ups_count_textview));
        assertEquals("1", text(row, R.id.reply_count_textview));
        click(phone, row, OfflineAnswerDetailActivity.class);
        row(phone, R.id.answer_recyclerview, R.id.text_textview, "b answers " + q1);
    }
}
