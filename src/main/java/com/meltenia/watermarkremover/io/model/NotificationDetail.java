package com.meltenia.watermarkremover.io.model;

/**
 * What Util.generateNotification posts: the channel it goes to, its title and its text.
 */
public class NotificationDetail {
    String channelId;
    String title;
    String discription;
    public NotificationDetail(String channelId, String title, String discription) {
        this.channelId = channelId;
        this.title = title;
        this.discription = discription;
    }
    public String getChannelId() {
        return channelId;
    }
    public String getTitle() {
        return title;
    }
    public String getDiscription() {
        return discription;
    }
}
