/*
 * Holds one chat message: sender and recipient, the property it concerns, the text and time,
 * display names, a picture and a side flag. Values are stored as given, with no checks, and fields
 * keep Java's defaults until set: null for the strings and false for left.
 */
package com.alralor.ajmanproperties.models;

public class ChatMessage
{
    /**
     * Identifiers are Strings here, so equality checks need equals rather than ==.
     */
    private String messageId;
    private String messageGroupId;
    private String senderId;
    private String recipientId;
    private String propertyId;
    private String message;
    /**
     * The time stays the raw String it was set with; nothing here parses it.
     */
    private String createdTime;
    private String senderName;
    private String recipientName;
    private String propertyName;
    /**
     * Stored as given; nothing here adds a base address.
     */
    private String userPic;
    /**
     * false until setLeft(true) is called; isLeft follows the boolean getter naming.
     */
    private boolean left;

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public void setMessageGroupId(String messageGroupId)
    {
        this.messageGroupId = messageGroupId;
    }

    public String getSenderId()
    {
        return senderId;
    }

    public void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    public String getRecipientId()
    {
        return recipientId;
    }

    public void setRecipientId(String recipientId)
    {
        this.recipientId = recipientId;
    }

    public String getPropertyId()
    {
        return propertyId;
    }

    public void setPropertyId(String propertyId)
    {
        this.propertyId = propertyId;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setCreatedTime(String createdTime)
    {
        this.createdTime = createdTime;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }

    public void setRecipientName(String recipientName)
    {
        this.recipientName = recipientName;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public String getUserPic()
    {
        return userPic;
    }

    public void setUserPic(String userPic)
    {
        this.userPic = userPic;
    }

    public boolean isLeft()
    {
        return left;
    }

    public void setLeft(boolean left)
    {
        this.left = left;
    }
}
