/*
 * Plain data holders that Gson fills from the social web service's JSON replies and FriendService
 * reads to drive the UI and notifications. Every string starts empty and every list starts as an
 * empty ArrayList, so a field missing from the JSON keeps that default rather than becoming null;
 * an explicit JSON null still overwrites it.
 */
package com.dalnorex.multimcconnect.social;

import java.util.ArrayList;
import java.util.List;

public final class FriendModels {
    private FriendModels() {
    }

    /**
     * Full snapshot of the server state; FriendService replaces its copy wholesale on each
     * successful refresh instead of merging.
     */
    public static final class SocialState {
        public SelfView self = new SelfView();
        public List<FriendView> friends = new ArrayList<>();
        public List<RequestView> incomingRequests = new ArrayList<>();
        public List<RequestView> outgoingRequests = new ArrayList<>();
        public List<NotificationView> notifications = new ArrayList<>();
        public String hostedServerName = "";
    }

    public static final class SelfView {
        public String username = "";
        public String displayName = "";
    }

    public static final class FriendView {
        public String username = "";
        public String displayName = "";
        public boolean favorite;
        public boolean online;
        public String activityState = "";
        public String activityDetail = "";
        public String hostedServerName = "";
        public String lastMessage = "";
        public String lastMessageFrom = "";
        public String lastMessageAt = "";
    }

    public static final class RequestView {
        public String username = "";
        public String displayName = "";
        public String createdAt = "";
        public boolean online;
        public String activityState = "";
        public String activityDetail = "";
        public String direction = "";
    }

    /**
     * The id is the key FriendService uses to show each notification once and to dismiss it; for
     * type "game-invite", connectUrl is matched exactly when an invite is dismissed by URL.
     */
    public static final class NotificationView {
        public String id = "";
        public String createdAt = "";
        public String type = "";
        public String from = "";
        public String message = "";
        public String serverName = "";
        public String connectUrl = "";
    }

    /**
     * FriendService copies messages into an immutable list and treats a null list as empty.
     */
    public static final class ConversationState {
        public List<MessageView> messages = new ArrayList<>();
    }

    public static final class MessageView {
        public String id = "";
        public String type = "";
        public String from = "";
        public String to = "";
        public String message = "";
        public String serverName = "";
        public String connectUrl = "";
        public String createdAt = "";
    }
}
