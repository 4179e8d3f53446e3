/*
 * Holds one inquiry about a property: the sender's contact details, the message and its time, and
 * the agent and property it concerns with their pictures. It only stores values, with no checking
 * or formatting.
 */
package com.alralor.ajmanproperties.models;

public class InquiryModel
{
    /**
     * The ids are ints and read 0 until they are set.
     */
    private int inquiryId;
    private int agentId;
    private String senderName;
    private String senderEmail;
    private String senderNumber;
    private int propertyId;
    private String message;
    /**
     * Kept as the received String; no date parsing happens here.
     */
    private String sendingDateTime;
    private String agentName;
    /**
     * Stored as given; nothing here adds a base address.
     */
    private String profilePic;
    private String propertyTitle;
    private String propertyPic;

    public void setInquiryId(int inquiryId)
    {
        this.inquiryId = inquiryId;
    }

    public void setAgentId(int agentId)
    {
        this.agentId = agentId;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }

    public String getSenderEmail()
    {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail)
    {
        this.senderEmail = senderEmail;
    }

    public String getSenderNumber()
    {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber)
    {
        this.senderNumber = senderNumber;
    }

    public void setPropertyId(int propertyId)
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

    public void setSendingDateTime(String sendingDateTime)
    {
        this.sendingDateTime = sendingDateTime;
    }

    public void setAgentName(String agentName)
    {
        this.agentName = agentName;
    }

    public void setProfilePic(String profilePic)
    {
        this.profilePic = profilePic;
    }

    public String getPropertyTitle()
    {
        return propertyTitle;
    }

    public void setPropertyTitle(String propertyTitle)
    {
        this.propertyTitle = propertyTitle;
    }

    public String getPropertyPic()
    {
        return propertyPic;
    }

    public void setPropertyPic(String propertyPic)
    {
        this.propertyPic = propertyPic;
    }
}
