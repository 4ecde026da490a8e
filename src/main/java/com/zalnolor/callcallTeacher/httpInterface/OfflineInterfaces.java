/*
 * Wraps the server's offline question-and-answer API for the teacher app. Each public method
 * builds a URL-encoded form POST that carries the current user's userID and authSign plus its own
 * arguments, sends it through HttpUtil.post, and reports the outcome through the one
 * IServerInterfaceCallBack stored by setOnRequestFinishedListener. Every outcome arrives as
 * onRequestFinished(result, statusString): the result is a parsed entity, a list, an id string or
 * null, and the status string is the server's statusCode, the HTTP status, or "-1". The listener
 * must be set before any request method runs, because both the synchronous encoding-failure path
 * and the asynchronous handlers read mCallback.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalnolor.callcallTeacher.entity.GetMyOfflineAnswerListRes;
import com.zalnolor.callcallTeacher.entity.GetOfflineAnswerDetailRes;
import com.zalnolor.callcallTeacher.entity.GetOfflineAnswerListRes;
import com.zalnolor.callcallTeacher.entity.GetOfflineReplayListRes;
import com.zalnolor.callcallTeacher.entity.GetOfflineTagsRes;
import com.zalnolor.callcallTeacher.entity.GetOfflineTopicDetailRes;
import com.zalnolor.callcallTeacher.entity.GetOfflineTopicListRes;
import com.zalnolor.callcallTeacher.entity.MyOfflineAnswer;
import com.zalnolor.callcallTeacher.entity.OfflineAnswer;
import com.zalnolor.callcallTeacher.entity.OfflineAnswerMessage;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.entity.OfflineQuestionMessage;
import com.zalnolor.callcallTeacher.entity.OfflineReply;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.HttpUtil;
import com.zalnolor.util.NLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one context and one listener, so every request issued through the same
 * instance reports to that same listener. The listener tells responses apart only by the kind of
 * result object it receives or by its own bookkeeping.
 */
public class OfflineInterfaces {
    private static final String TAG = "OfflineInterfaces";

    /**
     * Used both to read the login values through CommonUtil and as the context argument to
     * HttpUtil.post. When it is null, each request method returns at once without sending anything
     * and without calling the listener.
     */
    private Context mContext;

    /**
     * Read by the anonymous handlers when a response arrives, not when the request is made, so the
     * listener current at completion time receives the result.
     */
    private IServerInterfaceCallBack mCallback;

    /**
     * No listener is set here; setOnRequestFinishedListener has to be called before the first
     * request.
     */
    public OfflineInterfaces(Context context) {
        mContext = context;
    }

    /**
     * Replacing the listener while requests are still in flight redirects their results to the new
     * listener, because the handlers look up this field only when they finish.
     */
    public void setOnRequestFinishedListener(IServerInterfaceCallBack callback) {
        mCallback = callback;
    }

    /**
     *
     * @param topic 话题标题
     * @param grade 年级
     * @param subject 学科
     * @param tag 话题标签
     * @param msgs 问题详细描述
     */
    public void genOfflineTopic(String topic, String grade, String subject, List<String> tag,
                                List<OfflineQuestionMessage> msgs) {
        // With no context the method returns silently, so the caller gets no callback at all for
        // this request.
        if (mContext == null) return;
        // The m query parameter selects the server method, while every argument travels in the
        // POST body built below.
        String urlString = "http://server.example:8061/api?m=genOfflineTopic";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        // The user id and auth signature are read afresh on every request, so a new login takes
        // effect on the next call without rebuilding this object.
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        nameValuePair.add(new BasicNameValuePair("topic", topic));
        nameValuePair.add(new BasicNameValuePair("grade", grade));
        nameValuePair.add(new BasicNameValuePair("subject", subject));
        // The tag list is flattened into a single form value in whatever format
        // CommonUtil.listToString produces, while the message list below is sent as a JSON array.
        nameValuePair.add(new BasicNameValuePair("tag", CommonUtil.listToString(tag)));
        // Gson serialises the whole OfflineQuestionMessage list; a null list becomes the JSON text
        // null rather than omitting the field.
        nameValuePair.add(new BasicNameValuePair("q_msg", (new Gson()).toJson(msgs)));

        UrlEncodedFormEntity formEntity = null;
        // Building the entity is the only step that can fail before sending. On failure no request
        // is made and the listener is told (null, "-1") synchronously on the calling thread,
        // before this method returns.
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        // The POST is asynchronous: this method returns right away, and exactly one of onSuccess
        // or onFailure later delivers the result to the listener.
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
            new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The raw body is logged before parsing, so a malformed reply can still be
                    // inspected in the log.
                    NLog.i(TAG, "genOfflineTopic responseBody: " + new String(responseBody));

                    // These defaults are what the listener receives if parsing fails before either
                    // value is read, giving (null, "-1").
                    int stateCodeTmp = -1;
                    String offId = null;
                    try {
                        String strTmp = new String(responseBody);
                        JSONObject jsObj = new JSONObject(strTmp);
                        // statusCode is read before off_id, so a reply such as {"statusCode":0}
                        // with no off_id still sets the status: the JSONException thrown for the
                        // missing key leaves stateCodeTmp at 0, and the listener receives (null,
                        // "0").
                        stateCodeTmp = (Integer) jsObj.get("statusCode");
                        offId = (String) jsObj.get("off_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Running the callback in finally guarantees exactly one notification for
                        // every successful HTTP response, whatever the parse outcome.
                        mCallback.onRequestFinished(offId, ""+stateCodeTmp);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The error message is logged only when a Throwable is present; otherwise the
                    // log shows null.
                    NLog.i(TAG, "genOfflineTopic onFailure: " + (error != null ? error.getMessage() : null));
                    // A non-null error is always reported as "-1", whatever the HTTP code. Only
                    // when error is null is the HTTP status passed on; for example, a 500 with no
                    // Throwable reaches the listener as (null, "500").
                    if (error != null) {
                        mCallback.onRequestFinished(null, "-1");
                    } else {
                        mCallback.onRequestFinished(null, "" + statusCode);
                    }
                }

            });
    }

    /**
     * 从/获取一个订单生成一个问题
     * @param orderId 订单id
     */
    public void transferFromOrder(String orderId) {
        // Same guard as the other requests: no context means no request and no callback.
        if (mContext == null) return;
        String urlString = "http://server.example:8061/api?m=transferFromOrder";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        // Only the order id is sent besides the login fields; the server builds the question from
        // that order.
        nameValuePair.add(new BasicNameValuePair("o_id", orderId));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
            new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The whole body is handed to ResponseParser and read as a topic-detail
                    // response, the same shape getOfflineTopicDetail uses. The listener therefore
                    // receives an OfflineQuestion, not an id.
                    GetOfflineTopicDetailRes detailRes = ResponseParser.parse(
                            new String(responseBody), GetOfflineTopicDetailRes.class);
                    // The status comes from the parsed object, not from the HTTP status code,
                    // which is ignored on this path.
                    int stateCodeTmp = detailRes.getStatusCode();
                    OfflineQuestion question = detailRes.getDetail();
                    mCallback.onRequestFinished(question, ""+stateCodeTmp);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Same failure mapping as every other request: a Throwable gives "-1",
                    // otherwise the HTTP status as text.
                    if (error != null) {
                        mCallback.onRequestFinished(null, "-1");
                    } else {
                        mCallback.onRequestFinished(null, "" + statusCode);
                    }
                }

            });
    }

    /**
     * 获取离线问题列表
     * @param start 起始位置
     * @param count 获取的问题个数
     * @param grade 问题年级
     * @param subject 问题学科
     * @param tab 排序方式
     * @param timestamp 上次时间
     */
    public void getOfflineTopicList(int start, int count, String grade, String subject,
                                    String tab, String timestamp) {
        // The square (home) list takes all four filters and passes sort as null, so only the tab
        // argument can fill the "tab" field.
        getOfflineTopicList(start, count, grade, subject, tab, timestamp, true, null);
    }

    /**
     * 获取我的问题
     * @param start 起始位置
     * @param count 获取的问题个数
     * @param sort 排序方式
     */
    public void getMyOfflineTopicList(int start, int count, String sort) {
        // The personal list sends no filters: grade, subject, tab and timestamp are null and are
        // therefore left out of the form. Its sort value is sent under the "tab" key by the shared
        // method.
        getOfflineTopicList(start, count, null, null, null, null, false, sort);
    }

    /**
     * Shared by both topic-list entry points. isSquareList picks the server method, and each null
     * argument is simply left out of the request.
     */
    private void getOfflineTopicList(int start, int count, String grade, String subject,
                                     String tab, String timestamp,
                                     boolean isSquareList, String sort) {
        if (mContext == null) return;
        // isSquareList为true，代表取"首页问题列表"，否则为"我的问题列表"
        String urlString = "http://server.example:8061/api?"
                + (isSquareList ? "m=getOfflineTopicList" :
                    "m=getMyOfflineTopics");
        // Fields are added in a fixed order. Only the login fields, startPos and pageSize are
        // present on every call.
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        // A null filter is omitted from the form entirely rather than sent as an empty value, so
        // the server sees the parameter as absent.
        if (grade != null) {
            nameValuePair.add(new BasicNameValuePair("grade", grade));
        }
        if (subject != null) {
            nameValuePair.add(new BasicNameValuePair("subject", subject));
        }
        if (tab != null) {
            nameValuePair.add(new BasicNameValuePair("tab", tab));
        }
        if (timestamp != null) {
            nameValuePair.add(new BasicNameValuePair("timestamp", timestamp));
        }
        // sort is sent under the same "tab" key as the tab filter. Each public caller passes only
        // one of the two, so one "tab" field is sent; a caller passing both would add two "tab"
        // fields.
        if (sort != null) {
            nameValuePair.add(new BasicNameValuePair("tab", sort));
        }
        // Paging values are sent as decimal text; for example, start 20 and count 10 send
        // startPos=20 and pageSize=10.
        nameValuePair.add(new BasicNameValuePair("startPos", Integer.toString(start)));
        nameValuePair.add(new BasicNameValuePair("pageSize", Integer.toString(count)));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "getOfflineTopicList responseBody: " + new String(responseBody));
                        // The parsed response yields both the status and the topic list. The
                        // listener receives a List of OfflineQuestion, which may be whatever the
                        // parser leaves when the list is absent.
                        GetOfflineTopicListRes topicListRes = ResponseParser.parse(
                                new String(responseBody), GetOfflineTopicListRes.class);
                        int stateCodeTmp = topicListRes.getStatusCode();
                        List<OfflineQuestion> questionList = topicListRes.getOfflineTopicList();
                        mCallback.onRequestFinished(questionList, ""+stateCodeTmp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // The log label differs from the method name; search the log for
                        // "genOfflineTopicList" when tracing list failures.
                        NLog.i(TAG, "genOfflineTopicList onFailure: " + (error != null ? error.getMessage() : null));
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 获取我的回答
     * @param start 起始位置
     * @param count 获取条数
     * @param sort 列表类型
     */
    public void getMyOfflineAnswers(int start, int count, String sort) {
        // Same request shape as the topic lists, but answers by the current user are fetched from
        // their own server method.
        if (mContext == null) return;
        String urlString = "http://server.example:8061/api?m=getMyOfflineAnswers";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        nameValuePair.add(new BasicNameValuePair("startPos", Integer.toString(start)));
        nameValuePair.add(new BasicNameValuePair("pageSize", Integer.toString(count)));
        // The optional sort is again sent under the "tab" key and left out when null.
        if (sort != null) {
            nameValuePair.add(new BasicNameValuePair("tab", sort));
        }

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "getMyOfflineAnswers responseBody: " + new String(responseBody));
                        // The body is parsed into the my-answer list response, and the listener
                        // receives a List of MyOfflineAnswer together with the server status.
                        GetMyOfflineAnswerListRes listRes = ResponseParser.parse(
                                new String(responseBody), GetMyOfflineAnswerListRes.class);
                        int stateCodeTmp = listRes.getStatusCode();
                        List<MyOfflineAnswer> answerList = listRes.getMyOfflineAnswerList();
                        mCallback.onRequestFinished(answerList, ""+stateCodeTmp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 获取分类标签
     */
    public void getOfflineTags() {
        // Takes no arguments: the tag request is fully determined by the login fields and fixed
        // paging.
        if (mContext == null) return;
        String urlString = "http://server.example:8061/api?m=getOfflineTags";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        // Paging is hard-coded to startPos 0 and pageSize 10, so callers cannot request other
        // pages of tags through this method.
        nameValuePair.add(new BasicNameValuePair("startPos", "0"));
        nameValuePair.add(new BasicNameValuePair("pageSize", "10"));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "getOfflineTags responseBody: " + new String(responseBody));
                        GetOfflineTagsRes tagsRes = ResponseParser.parse(
                                new String(responseBody), GetOfflineTagsRes.class);
                        int stateCodeTmp = tagsRes.getStatusCode();
                        // The listener receives the tags as plain strings, the same element type
                        // genOfflineTopic accepts for its tag argument.
                        List<String> tags = tagsRes.getOfflineTags();
                        mCallback.onRequestFinished(tags, ""+stateCodeTmp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 获取问题详情
     * @param offId 问题id
     */
    public void getOfflineTopicDetail(String offId) {
        if (mContext == null) return;
        String urlString = "http://server.example:8061/api?m=getOfflineTopicDetail";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        // The question id is sent as off_id, the same key genOfflineTopic's success handler reads
        // back from the server, so an id returned there can be passed here.
        nameValuePair.add(new BasicNameValuePair("off_id", offId));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "getOfflineTopicDetail responseBody: " + new String(responseBody));
                        GetOfflineTopicDetailRes topicDetailRes = ResponseParser.parse(
                                new String(responseBody), GetOfflineTopicDetailRes.class);
                        int stateCodeTmp = topicDetailRes.getStatusCode();
                        // The listener receives a single OfflineQuestion, the same result type
                        // transferFromOrder delivers.
                        OfflineQuestion question = topicDetailRes.getDetail();
                        mCallback.onRequestFinished(question, ""+stateCodeTmp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 获取回答详细
     * @param answerId 回答id
     */
    public void getOfflineAnswerDetail(String answerId) {
        if (mContext == null) return;
        String urlString = "http://server.example:8061/api?m=getOfflineAnswerDetail";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        // The answer is addressed by answer_id, the key under which replyOfflineTopic receives a
        // new answer's id.
        nameValuePair.add(new BasicNameValuePair("answer_id", answerId));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "getOfflineAnswerDetail responseBody: " + new String(responseBody));
                        GetOfflineAnswerDetailRes answerDetailRes = ResponseParser.parse(
                                new String(responseBody), GetOfflineAnswerDetailRes.class);
                        int stateCodeTmp = answerDetailRes.getStatusCode();
                        // The listener receives a single OfflineAnswer built by ResponseParser
                        // from the detail response.
                        OfflineAnswer answer = answerDetailRes.getDetail();
                        mCallback.onRequestFinished(answer, ""+stateCodeTmp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 获取回答列表
     * @param start 起始位置
     * @param count 获取的问题个数
     * @param offId 问题id
     */
    public void getOfflineAnswerList(int start, int count, String offId) {
        if (mContext == null) return;
        // This server method is shared with getOfflineReplyList; sending off_id here, rather than
        // answer_id, is what asks for the answers to a question.
        String urlString = "http://server.example:8061/api?m=getOfflineContentList";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        // The question id is sent before the paging fields; all three are always present, even
        // when offId is null.
        nameValuePair.add(new BasicNameValuePair("off_id", offId));
        nameValuePair.add(new BasicNameValuePair("startPos", Integer.toString(start)));
        nameValuePair.add(new BasicNameValuePair("pageSize", Integer.toString(count)));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "getOfflineAnswerList responseBody: " + new String(responseBody));
                        // Parsed as an answer-list response, so the listener receives a List of
                        // OfflineAnswer.
                        GetOfflineAnswerListRes answerListRes = ResponseParser.parse(
                                new String(responseBody), GetOfflineAnswerListRes.class);
                        int stateCodeTmp = answerListRes.getStatusCode();
                        List<OfflineAnswer> offlineAnswerList = answerListRes.getOfflineAnswerList();
                        mCallback.onRequestFinished(offlineAnswerList, ""+stateCodeTmp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 获取回答评论列表
     * @param start 起始位置
     * @param count 获取的问题个数
     * @param answerId 回答id
     */
    public void getOfflineReplyList(int start, int count, String answerId) {
        if (mContext == null) return;
        // Same server method as getOfflineAnswerList; this call sends answer_id instead of off_id
        // to ask for the replies under one answer.
        String urlString = "http://server.example:8061/api?m=getOfflineContentList";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        nameValuePair.add(new BasicNameValuePair("answer_id", answerId));
        nameValuePair.add(new BasicNameValuePair("startPos", Integer.toString(start)));
        nameValuePair.add(new BasicNameValuePair("pageSize", Integer.toString(count)));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "getOfflineReplyList responseBody: " + new String(responseBody));
                        // Parsed into the reply-list response type, so the listener receives a
                        // List of OfflineReply rather than answers.
                        GetOfflineReplayListRes replyListRes = ResponseParser.parse(
                                new String(responseBody), GetOfflineReplayListRes.class);
                        int stateCodeTmp = replyListRes.getStatusCode();
                        List<OfflineReply> offlineReplayList = replyListRes.getOfflineReplayList();
                        mCallback.onRequestFinished(offlineReplayList, ""+stateCodeTmp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 对话题添加回答
     * @param offId 问题 id
     * @param msg 消息
     * @param replyId 被回复对象 id
     */
    public void replyOfflineTopic(String offId, List<OfflineAnswerMessage> msg, String replyId) {
        if (mContext == null) return;
        // Three methods post to replyOffline; they differ in the fields they send and in the id
        // they read back. This one sends no answer_id and reads answer_id from the reply.
        String urlString = "http://server.example:8061/api?m=replyOffline";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        nameValuePair.add(new BasicNameValuePair("off_id", offId));
        // The answer content is sent as a Gson JSON array of OfflineAnswerMessage, unlike the
        // plain-text overload of replyOfflineAnswer.
        nameValuePair.add(new BasicNameValuePair("msg", (new Gson()).toJson(msg)));
        // reply_id is optional and is left out of the form when null.
        if (replyId != null) {
            nameValuePair.add(new BasicNameValuePair("reply_id", replyId));
        }

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "replyOfflineTopic responseBody: " + new String(responseBody));
                        // Defaults give (null, "-1") if the body cannot be parsed at all.
                        String answerId = null;
                        int stateCodeTmp = -1;
                        try {
                            String strTmp = new String(responseBody);
                            JSONObject jsObj = new JSONObject(strTmp);
                            // As in genOfflineTopic, a reply carrying statusCode but no answer_id
                            // still passes its status on, with a null id.
                            stateCodeTmp = (Integer) jsObj.get("statusCode");
                            answerId = (String) jsObj.get("answer_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // One notification per successful HTTP response, carrying the new
                            // answer's id when the server returned one.
                            mCallback.onRequestFinished(answerId, "" + stateCodeTmp);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }
                });
    }

    /**
     * 简易回复离线问题（纯文字）
     * @param offId 问题id
     * @param answer_id 回答id
     * @param comments 回复内容
     */
    public void replyOfflineAnswer(String offId, String answer_id, String comments) {
        // Plain-text variant: no message list and no reply_id are involved.
        if (mContext == null) return;
        // All three arguments are logged before the request is built, so a rejected reply can be
        // matched to its inputs.
        NLog.i(TAG, "replyOfflineAnswer offId param: " + offId);
        NLog.i(TAG, "replyOfflineAnswer answer_id param: " + answer_id);
        NLog.i(TAG, "replyOfflineAnswer comments param: " + comments);
        String urlString = "http://server.example:8061/api?m=replyOffline";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        nameValuePair.add(new BasicNameValuePair("off_id", offId));
        // Here msg is the comment text itself, form-encoded as is, not a JSON array.
        nameValuePair.add(new BasicNameValuePair("msg", comments));
        // answer_id is always sent, even when null, which is what sets this call apart from
        // replyOfflineTopic on the same server method.
        nameValuePair.add(new BasicNameValuePair("answer_id", answer_id));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NLog.i(TAG, "replyOfflineAnswer responseBody: " + new String(responseBody));
                        int stateCodeTmp = -1;
                        String answerIdTmp = null;
                        try {
                            String res = new String(responseBody);
                            JSONObject responseJson = new JSONObject(res);
                            // Reads the same answer_id key as replyOfflineTopic, not the
                            // answer_reply_id key the list overload reads.
                            stateCodeTmp = (Integer) responseJson.get("statusCode");
                            answerIdTmp = (String) responseJson.get("answer_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Delivers the id read from answer_id, or null if it was missing, with
                            // the parsed status or -1.
                            mCallback.onRequestFinished(answerIdTmp, "" + stateCodeTmp);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 发布对离线问题的回答的回复
     * @param offId 离线问题id
     * @param answerId 回答id
     * @param msg 回复内容
     * @param replyId 被回复对象 id（可选参数）
     */
    public void replyOfflineAnswer(String offId, String answerId, List<OfflineAnswerMessage> msg, String replyId) {
        // Structured variant for replying to an answer: it sends answer_id, a JSON message list
        // and an optional reply_id.
        if (mContext == null) return;
        String urlString = "http://server.example:8061/api?m=replyOffline";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        nameValuePair.add(new BasicNameValuePair("off_id", offId));
        nameValuePair.add(new BasicNameValuePair("answer_id", answerId));
        // The message list is serialised with Gson exactly as in replyOfflineTopic.
        nameValuePair.add(new BasicNameValuePair("msg", (new Gson()).toJson(msg)));
        // When replyId is null the field is omitted, so the reply targets the answer itself rather
        // than another reply.
        if (replyId != null) {
            nameValuePair.add(new BasicNameValuePair("reply_id", replyId));
        }

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Unlike the other handlers, this success path writes no log entry for the
                        // raw body.
                        int stateCodeTmp = -1;
                        String answerReplyId = null;
                        try {
                            String res = new String(responseBody);
                            JSONObject responseJson = new JSONObject(res);
                            stateCodeTmp = (Integer) responseJson.get("statusCode");
                            // Reads answer_reply_id, the id of the created reply. A reply with
                            // statusCode but no such key yields, for example, (null, "0").
                            answerReplyId = (String) responseJson.get("answer_reply_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The listener gets the reply id, not an answer id, so callers of the
                            // two overloads must expect different ids.
                            mCallback.onRequestFinished(answerReplyId, "" + stateCodeTmp);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 对离线回答进行评分
     * @param answerId 回答id
     * @param action 评分
     */
    public void rateOfflineAnswer(String answerId, String action) {
        if (mContext == null) return;
        // Answers and replies are both rated through rateOffline; which item is rated depends on
        // whether answer_id or answer_reply_id is sent.
        String urlString = "http://server.example:8061/api?m=rateOffline";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        nameValuePair.add(new BasicNameValuePair("answer_id", answerId));
        // action is passed through unchanged; its allowed values are set by the server.
        nameValuePair.add(new BasicNameValuePair("action", action));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Only the status code is read from the body; any other fields are
                        // ignored.
                        NLog.i(TAG, "rateOfflineAnswer responseBody: " + new String(responseBody));
                        int stateCodeTmp = -1;
                        try {
                            String res = new String(responseBody);
                            JSONObject responseJson = new JSONObject(res);
                            stateCodeTmp = (Integer) responseJson.get("statusCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The result is always null for a rating, so the listener acts only on
                            // the status string.
                            mCallback.onRequestFinished(null, "" + stateCodeTmp);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }

    /**
     * 对离线评论进行评分
     * @param replyId 回复 id
     * @param action 评分
     */
    public void rateOfflineReply(String replyId, String action) {
        if (mContext == null) return;
        String urlString = "http://server.example:8061/api?m=rateOffline";
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userID", CommonUtil.getUserId(mContext)));
        nameValuePair.add(new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext)));
        // The reply is addressed by answer_reply_id, the same key replyOfflineAnswer's list
        // overload reads back, so an id obtained there can be rated here.
        nameValuePair.add(new BasicNameValuePair("answer_reply_id", replyId));
        nameValuePair.add(new BasicNameValuePair("action", action));

        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onRequestFinished(null, "-1");
            return;
        }
        HttpUtil.post(mContext, urlString, formEntity, "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The status defaults to -1 and stays there unless a numeric statusCode is
                        // read from the body.
                        int stateCodeTmp = -1;
                        try {
                            String res = new String(responseBody);
                            JSONObject responseJson = new JSONObject(res);
                            stateCodeTmp = (Integer) responseJson.get("statusCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // As with rating an answer, the listener receives a null result and
                            // only the status text.
                            mCallback.onRequestFinished(null, "" + stateCodeTmp);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Failure mapping is the same as elsewhere: a Throwable gives "-1",
                        // otherwise the HTTP status as text.
                        if (error != null) {
                            mCallback.onRequestFinished(null, "-1");
                        } else {
                            mCallback.onRequestFinished(null, "" + statusCode);
                        }
                    }

                });
    }
}
