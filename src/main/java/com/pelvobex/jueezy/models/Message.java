package com.pelvobex.jueezy.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * A broadcast notification. Field names are the JSON keys of the Base64 "msg" payload and of the
 * stored notifications, which are deleted by their exact JSON, so the fields are only these. An
 * empty button text hides that button.
 */
public class Message {
    private MessageRecipient messageRecipient;
    private String notificationTitle = "";
    private String notificationBody = "";
    private String title = "";
    private String body = "";
    private String positiveBtnTxt = "";
    private String negativeBtnTxt = "";
    private String action1 = "";
    private String action2 = "";
    private String date = "";

    public Message() {
    }

    public Message(MessageRecipient messageRecipient, String date) {
        this.messageRecipient = messageRecipient;
        this.date = date;
    }

    public MessageRecipient getMessageRecipient() {
        return messageRecipient;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationBody() {
        return notificationBody;
    }

    public void setNotificationBody(String notificationBody) {
        this.notificationBody = notificationBody;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPositiveBtnTxt() {
        return positiveBtnTxt;
    }

    public void setPositiveBtnTxt(String positiveBtnTxt) {
        this.positiveBtnTxt = positiveBtnTxt;
    }

    public String getNegativeBtnTxt() {
        return negativeBtnTxt;
    }

    public void setNegativeBtnTxt(String negativeBtnTxt) {
        this.negativeBtnTxt = negativeBtnTxt;
    }

    public String getAction1() {
        return action1;
    }

    public void setAction1(String action1) {
        this.action1 = action1;
    }

    public String getAction2() {
        return action2;
    }

    public void setAction2(String action2) {
        this.action2 = action2;
    }

    public String getDate() {
        return date;
    }

    /**
     * Orders messages newest first by their "dd/MM/yy hh:mm a" date. A date that cannot be parsed
     * compares as 0.
     */
    public static class MessageComparator implements Comparator<Message> {
        public int compare(Message a, Message b) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy hh:mm a");
            try {
                return format.parse(b.date).compareTo(format.parse(a.date));
            } catch (ParseException e) {
                return 0;
            }
        }
    }
}
