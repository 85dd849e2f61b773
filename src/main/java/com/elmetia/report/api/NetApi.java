package com.elmetia.report.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.model.ListModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyDataModel;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.network.request.NetRequests;

import java.util.ArrayList;

/**
 * The requests of the topic screens: topics, replies, likes and reports; each returns the request's
 * tag. Lists come as a model.Pagination; the other calls answer with the reply's data. A list goes
 * by its offset (the rows the list holds), and a reply by its own id, so the page numbers and the
 * topic of a reply call are not sent.
 */
public class NetApi {
    /**
     * A page of a category's topics, newest first, as ListModels.
     * @param categoryId 0 for every category
     * @param offset the rows that the list holds already
     */
    public static int requestTopics(int categoryId, int page, int count, long offset, KTNetRequestListener listener) {
        // Topic lists need no session.
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("topic/list"), false, listener);
        // 0 is sent as is and means every category.
        request.addParameter("category_id", categoryId);
        return sendPage(request, count, offset, new Pagination("items", ListModel.class));
    }

    /**
     * A page of a user's topics, newest first, as TopicDetailModels; the Pagination's requestTime
     * is the server's time.
     */
    public static int queryUserTopics(String userId, int page, int count, long offset, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("topic/user/list"), false, listener);
        request.addParameter("user_id", userId);
        return sendPage(request, count, offset, new Pagination("items", TopicDetailModel.class));
    }

    /**
     * The topics and replies of a category whose text holds the keyword, as ListModels.
     */
    public static int searchTopics(int categoryId, String keyword, int page, int count, long offset, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("topic/search"), false, listener);
        request.addParameter("category_id", categoryId);
        request.addParameter("keyword", keyword);
        return sendPage(request, count, offset, new Pagination("items", ListModel.class));
    }

    /**
     * A page of a topic's replies, oldest first, as ReplyDataModels. (The two zeros that the
     * detail page passes, order and filter, are not sent: the server has one order.)
     */
    public static int loadReplies(long topicId, int page, int count, int order, int filter, long offset, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("reply/list"), false, listener);
        request.addParameter("topic_id", topicId);
        return sendPage(request, count, offset, new Pagination("replies", ReplyDataModel.class));
    }

    /**
     * @param images JPEG data, sent as "image0", "image1"...
     */
    public static int publishTopic(String content, int categoryId, ArrayList<byte[]> images, KTNetRequestListener listener) {
        // Signed in and sent with method 1; category_id is added after the content and images.
        KTNetRequest request = post("topic/publish", content, images, listener);
        request.addParameter("category_id", categoryId);
        return NetRequests.send(request);
    }

    public static int publishReply(String content, ArrayList<byte[]> images, long topicId, KTNetRequestListener listener) {
        KTNetRequest request = post("reply/publish", content, images, listener);
        request.addParameter("topic_id", topicId);
        return NetRequests.send(request);
    }

    public static int deleteTopic(long topicId, KTNetRequestListener listener) {
        return send("topic/delete", "topic_id", topicId, null, listener);
    }

    public static int deleteReply(long topicId, long replyId, KTNetRequestListener listener) {
        return send("reply/delete", "reply_id", replyId, null, listener);
    }

    public static int likeTopic(String topicId, KTNetRequestListener listener) {
        // The topic id comes as a String here and as a long in deleteTopic; both go out as
        // "topic_id".
        return send("topic/like", "topic_id", topicId, null, listener);
    }

    public static int likeReply(long replyId, long topicId, KTNetRequestListener listener) {
        return send("reply/like", "reply_id", replyId, null, listener);
    }

    /**
     * @param reason the value of one of AccountState.reportTypes
     */
    public static int reportTopic(Long topicId, String reason, KTNetRequestListener listener) {
        return send("topic/report", "topic_id", topicId, reason, listener);
    }

    public static int reportReply(Long replyId, String reason, KTNetRequestListener listener) {
        return send("reply/report", "reply_id", replyId, reason, listener);
    }

    private static int sendPage(KTNetRequest request, int count, long offset, Pagination pagination) {
        // Example: count 20 and offset 40 ask for the rows after the 40 already shown.
        request.addParameter("count", count);
        request.addParameter("offset", offset);
        // Each call passes a new Pagination, so lists loading at the same time never share one
        // result object.
        request.setSuccessObject(pagination);
        return NetRequests.send(request);
    }

    private static KTNetRequest post(String path, String content, ArrayList<byte[]> images, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl(path), true, listener);
        request.addParameter("content", content);
        // null images sends the text alone; the images go out as image0, image1… in list order.
        for (int i = 0; images != null && i < images.size(); i++) {
            request.addParameter("image" + i, images.get(i));
        }
        // The same method as send(), the signed-in POST.
        request.setHttpMethod(1);
        return request;
    }

    /**
     * A signed-in POST about one topic or reply, with the reason of a report.
     */
    private static int send(String path, String key, Object id, String reason, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl(path), true, listener);
        request.addParameter(key, id);
        // reason is added on every call and is null except for reports.
        request.addParameter("reason", reason);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }
}
