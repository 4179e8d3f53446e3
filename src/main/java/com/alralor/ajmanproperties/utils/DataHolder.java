/*
 * Holds process-wide shared state in one lazily created instance: property, agent, inquiry, chat
 * and city lists, current selections, search filters, billing packages and an observer list.
 * Screens and services write through the setters and read back through the getters. Most getters
 * return the held object itself, so a caller's edits change the shared state. notifyAllObservers
 * calls only the last-added observer. Two helpers sit alongside: one reads an image's EXIF
 * rotation, and one builds a ChatMessage from chat JSON, choosing its side from the current agent.
 */
package com.alralor.ajmanproperties.utils;

import android.media.ExifInterface;
import android.util.Log;

import com.anjlab.android.iab.v3.SkuDetails;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.models.ChatMessage;
import com.alralor.ajmanproperties.models.InquiryModel;
import com.alralor.ajmanproperties.models.PropertyCityDetail;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.observers.Observer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DataHolder {

    /**
     * Null until the first getInstance call, which creates the single instance.
     */
    private static DataHolder holder = null;

    private List<PropertyModel> propertiesList = new ArrayList<>();
    private PropertyModel selectedProperty;
    private AgentModel currentAgent;
    private int currentOperation;
    private List<PropertyModel> nearByProperties = new ArrayList<>();
    private String lastURL;
    private List<InquiryModel> inquiriesList = new ArrayList<>();
    private List<ChatMessage> chatList = new ArrayList<>();
    private InquiryModel selectedInquiry;
    private ChatMessage selectedChat;
    /**
     * Kept in the order added. Duplicates are allowed, and removeObserver drops only the first
     * match.
     */
    private static final ArrayList<Observer> observers = new ArrayList<Observer>();

    /**
     * Until set, the request issued on a chat push goes to an empty URL.
     */
    private String chatHistoryURL = "";
    private List<ChatMessage> chatHistory = new ArrayList<>();

    private int isSearchByCity = 0;

    private List<PropertyCityDetail> citiesList = new ArrayList<>();
    private PropertyCityDetail selectedCityCountry;
    private List<PropertyCityDetail> sameCountryCitiesList = new ArrayList<>();

    private int selectedTab = 0;
    /**
     * The getters return these live maps, so a caller who edits one changes the held filter
     * without calling a setter.
     */
    private HashMap<String, String> slectedFilter = new HashMap<>();
    private HashMap<String, String> tempFilter = new HashMap<>();

    private SkuDetails selectedPackage;
    private List<SkuDetails> packageDetailList = new ArrayList<>();
    private List<AgentModel> childAgentList = new ArrayList<>();

    private DataHolder() {
    }

    public static DataHolder getInstance() {
        if (holder == null) {
            holder = new DataHolder();
        }
        return holder;
    }

    public PropertyModel getSelectedProperty() {
        return selectedProperty;
    }

    public void setSelectedProperty(PropertyModel selectedProperty) {
        this.selectedProperty = selectedProperty;
    }

    public List<PropertyModel> getPropertiesList() {
        // If the field was set to null, a new empty list is returned but not stored, so items
        // added to it are lost. Otherwise the held list itself is returned.
        return propertiesList == null ? new ArrayList<PropertyModel>() : propertiesList;
    }

    public void setPropertiesList(List<PropertyModel> propertiesList) {
        this.propertiesList = propertiesList;
    }

    public AgentModel getCurrentAgent() {
        return currentAgent;
    }

    public void setCurrentAgent(AgentModel currentAgent) {
        this.currentAgent = currentAgent;
    }

    public List<PropertyModel> getNearByProperties() {
        return nearByProperties == null ? new ArrayList<PropertyModel>() : nearByProperties;
    }

    public void setNearByProperties(List<PropertyModel> nearByProperties) {
        this.nearByProperties = nearByProperties;
    }

    public String getLastURL() {
        return lastURL;
    }

    public void setLastURL(String lastURL) {
        this.lastURL = lastURL;
    }

    public InquiryModel getSelectedInquiry() {
        return selectedInquiry;
    }

    public void setSelectedInquiry(InquiryModel selectedInquiry) {
        this.selectedInquiry = selectedInquiry;
    }

    public void setInquiriesList(List<InquiryModel> inquiriesList) {
        this.inquiriesList = inquiriesList;
    }

    public List<ChatMessage> getChatList() {
        // Same null rule as getPropertiesList: a fallback list is not kept.
        return chatList == null ? new ArrayList<ChatMessage>() : chatList;
    }

    public void setChatList(List<ChatMessage> chatList) {
        this.chatList = chatList;
    }

    public ChatMessage getSelectedChat() {
        return selectedChat;
    }

    public void setSelectedChat(ChatMessage selectedChat) {
        this.selectedChat = selectedChat;
    }

    public int getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(int currentOperation) {
        this.currentOperation = currentOperation;
    }

    public void removeObserver(Observer o) {
        observers.remove(o);
    }

    public void addObserver(Observer o) {
        observers.add(o);
    }

    /**
     * Only the observer added last has onNotify called. Earlier ones are skipped, and with none
     * registered nothing happens.
     */
    public void notifyAllObservers() {
        if (observers.size() > 0) {
            observers.get(observers.size() - 1).onNotify();
            Log.i("Observer", "Notify Fragment");
        }
    }

    public String getChatHistoryURL() {
        return chatHistoryURL;
    }

    public void setChatHistoryURL(String chatHistoryURL) {
        this.chatHistoryURL = chatHistoryURL;
    }

    public List<ChatMessage> getChatHistory() {
        // Unlike getChatList, there is no null guard: after setChatHistory(null) this returns
        // null.
        return chatHistory;
    }

    public void setChatHistory(List<ChatMessage> chatHistory) {
        this.chatHistory = chatHistory;
    }

    public int getIsSearchByCity() {
        return isSearchByCity;
    }

    public void setIsSearchByCity(int isSearchByCity) {
        this.isSearchByCity = isSearchByCity;
    }

    public List<PropertyCityDetail> getCitiesList() {
        // Unlike the property and chat getters, this stores the new empty list, so items added to
        // it persist.
        if (citiesList == null) {
            citiesList = new ArrayList<>();
        }
        return citiesList;
    }

    public void setCitiesList(List<PropertyCityDetail> citiesList) {
        this.citiesList = citiesList;
    }

    public PropertyCityDetail getSelectedCityCountry() {
        return selectedCityCountry;
    }

    public void setSelectedCityCountry(PropertyCityDetail selectedCityCountry) {
        this.selectedCityCountry = selectedCityCountry;
    }

    public List<PropertyCityDetail> getSameCountryCitiesList() {
        if (sameCountryCitiesList == null) {
            sameCountryCitiesList = new ArrayList<>();
        }
        return sameCountryCitiesList;
    }

    public void setSameCountryCitiesList(List<PropertyCityDetail> sameCountryCitiesList) {
        this.sameCountryCitiesList = sameCountryCitiesList;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public HashMap<String, String> getSlectedFilter() {
        return slectedFilter;
    }

    public void setSlectedFilter(HashMap<String, String> slectedFilter) {
        this.slectedFilter = slectedFilter;
    }

    public HashMap<String, String> getTempFilter() {
        return tempFilter;
    }

    public void setTempFilter(HashMap<String, String> tempFilter) {
        this.tempFilter = tempFilter;
    }

    public List<SkuDetails> getPackageDetailList() {
        return packageDetailList;
    }

    public void setPackageDetailList(List<SkuDetails> packageDetailList) {
        this.packageDetailList = packageDetailList;
    }

    public SkuDetails getSelectedPackage() {
        return selectedPackage;
    }

    public void setSelectedPackage(SkuDetails selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    public List<AgentModel> getChildAgentList() {
        return childAgentList;
    }

    public void setChildAgentList(List<AgentModel> childAgentList) {
        this.childAgentList = childAgentList;
    }

    /**
     * Converts the EXIF orientation tag to a rotation in degrees: 90, 180 or 270. A missing tag,
     * flip orientations and read errors all give 0.
     */
    public static int getImageOrientation(String imagePath) {
        int rotate = 0;
        try {

            File imageFile = new File(imagePath);

            // Throws IOException when the file cannot be read; the catch below then leaves rotate
            // at 0.
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Only group_id is optional and becomes "" when absent. A missing required key throws
     * JSONException, which is caught below. Fields set before that key keep their values, later
     * ones stay at ChatMessage's defaults, and the message is still returned.
     */
    public ChatMessage parseMessage(JSONObject data) {
        ChatMessage message = new ChatMessage();
        try {
            message.setMessageId(data.getString("id"));
            message.setMessageGroupId(data.has("group_id") ? data.getString("group_id") : "");
            message.setSenderId(data.getString("sender_id"));
            message.setRecipientId(data.getString("recipient_id"));
            message.setPropertyId(data.getString("property_id"));
            message.setMessage(data.getString("message"));
            message.setCreatedTime(data.getString("datetime_created"));
            message.setSenderName(data.getString("sender_name"));
            message.setRecipientName(data.getString("recipient_name"));
            message.setPropertyName(data.getString("property_name"));
            // With no agent logged in, a sender name containing "guest" in any case, for example
            // "Guest 12", gives setLeft(false).
            if (DataHolder.getInstance().getCurrentAgent() == null && message.getSenderName().toLowerCase().contains("guest")) {
                message.setLeft(false);
            } else {
                // Adding "" turns the agent id into text so it can be compared with sender_id. For
                // example, agent id 42 with sender_id "42" gives false, and "7" gives true.
                if (DataHolder.getInstance().getCurrentAgent() != null && message.getSenderId().equals(DataHolder.getInstance().getCurrentAgent().getAgentId() + "")) {
                    message.setLeft(false);
                } else {
                    message.setLeft(true);
                }
            }
        } catch (Exception e) {
            // Errors are only printed, so callers always get a message object, possibly a partly
            // filled one.
            e.printStackTrace();
        }
        return message;
    }
}
