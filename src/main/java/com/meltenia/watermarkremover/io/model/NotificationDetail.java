/*
 * Bundles one notification's channel id, title and text for Util.generateNotification; the three
 * values are set only by the constructor and read back through getters, since no setters exist.
 */
package com.meltenia.watermarkremover.io.model;

/**
 * What Util.generateNotification posts: the channel it goes to, its title and its text.
 */
public class NotificationDetail {
    String channelId;
    String title;
    String description;
    public NotificationDetail(String channelId, String title, String description) {
        this.channelId = channelId;
        this.title = title;
        this.description = description;
    }
    public String getChannelId() {
        return channelId;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
}
