/*
 * Holds one property listing as PropertyListScreen.onResponse builds it from a server item, along
 * with agent contact fields and a local favourite flag. Values are stored exactly as given, with
 * no parsing or checks, so numbers such as price, beds and coordinates stay Strings. Whether a
 * field ends up null, empty or filled depends on what the parser found in the item.
 */
package com.alralor.ajmanproperties.models;

public class PropertyModel
{
    /**
     * The same id value is looked up in PropertyDatabase during parsing to set favourite.
     */
    private int id;
    private String title;
    private String createdTime;
    /**
     * Full image URLs: null when the item had no property_media, empty when that array was empty.
     * The getter returns this same array, so changes made through it show in the model.
     */
    private String[] imagesList;
    /**
     * Kept as text, so sorting or comparing prices needs parsing first.
     */
    private String price;
    /**
     * null when the item lacked amount_duration, and "" when the key held JSON null.
     */
    private String priceDuration;
    private int agentId;
    /**
     * null when agent_name is absent, and "" when it is JSON null.
     */
    private String agentName;
    /**
     * Set to "" when agency_name is missing or null, so it is not null after onResponse.
     */
    private String agencyName;
    /**
     * A full URL built from the base address and profile_image.
     */
    private String agentImg;
    private String agentNumber;
    /**
     * PropertyListScreen.onResponse does not set agentEmail, agentDesignation, agencyLocation or
     * category, so they stay null on models built there.
     */
    private String agentEmail;
    private String agentDesignation;
    private String agencyLocation;
    /**
     * Set to "" when property_address is missing or JSON null.
     */
    private String popertyAddress;
    private String noOfBeds;
    private String noOfWashrooms;
    private String propertyType;
    /**
     * Size and unit joined by a space, for example "1200 sqft".
     */
    private String propertyArea;
    private String availabilityDate;
    private String propertySummary;
    private String category;
    /**
     * Latitude and longitude are kept as received text, so any code that needs numbers must parse
     * them.
     */
    private String propertyLatitude;
    private String propertyLongitude;
    private String propertyDuration;
    /**
     * type, unitType, propertyCity and propertyCountry fall back to "" when the item lacks them or
     * holds JSON null.
     */
    private String type;
    private String unitType;
    private String propertyCity;
    private String propertyCountry;
    /**
     * Comes from the local PropertyDatabase, not from the server response.
     */
    private boolean favourite;
    /**
     * The list parser does not set it, so it is false on models built there.
     */
    private boolean available;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getCreatedTime()
    {
        return createdTime;
    }

    public void setCreatedTime(String createdTime)
    {
        this.createdTime = createdTime;
    }

    public String[] getImagesList()
    {
        return imagesList;
    }

    public void setImagesList(String[] imagesList)
    {
        this.imagesList = imagesList;
    }

    public String getPrice()
    {
        return price;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public String getPriceDuration()
    {
        return priceDuration;
    }

    public void setPriceDuration(String priceDuration)
    {
        this.priceDuration = priceDuration;
    }

    public int getAgentId()
    {
        return agentId;
    }

    public void setAgentId(int agentId)
    {
        this.agentId = agentId;
    }

    public String getAgentName()
    {
        return agentName;
    }

    public void setAgentName(String agentName)
    {
        this.agentName = agentName;
    }

    public String getAgencyName()
    {
        return agencyName;
    }

    public void setAgencyName(String agencyName)
    {
        this.agencyName = agencyName;
    }

    public String getAgentImg()
    {
        return agentImg;
    }

    public void setAgentImg(String agentImg)
    {
        this.agentImg = agentImg;
    }

    public String getAgentNumber()
    {
        return agentNumber;
    }

    public void setAgentNumber(String agentNumber)
    {
        this.agentNumber = agentNumber;
    }

    public String getAgentEmail()
    {
        return agentEmail;
    }

    public void setAgentEmail(String agentEmail)
    {
        this.agentEmail = agentEmail;
    }

    public String getAgentDesignation()
    {
        return agentDesignation;
    }

    public void setAgentDesignation(String agentDesignation)
    {
        this.agentDesignation = agentDesignation;
    }

    public String getAgencyLocation()
    {
        return agencyLocation;
    }

    public void setAgencyLocation(String agencyLocation)
    {
        this.agencyLocation = agencyLocation;
    }

    public String getPopertyAddress()
    {
        return popertyAddress;
    }

    public void setPopertyAddress(String popertyAddress)
    {
        this.popertyAddress = popertyAddress;
    }

    public String getNoOfBeds()
    {
        return noOfBeds;
    }

    public void setNoOfBeds(String noOfBeds)
    {
        this.noOfBeds = noOfBeds;
    }

    public String getNoOfWashrooms()
    {
        return noOfWashrooms;
    }

    public void setNoOfWashrooms(String noOfWashrooms)
    {
        this.noOfWashrooms = noOfWashrooms;
    }

    public String getPropertyType()
    {
        return propertyType;
    }

    public void setPropertyType(String propertyType)
    {
        this.propertyType = propertyType;
    }

    public String getPropertyArea()
    {
        return propertyArea;
    }

    public void setPropertyArea(String propertyArea)
    {
        this.propertyArea = propertyArea;
    }

    public String getAvailabilityDate()
    {
        return availabilityDate;
    }

    public void setAvailabilityDate(String availabilityDate)
    {
        this.availabilityDate = availabilityDate;
    }

    public String getPropertySummary()
    {
        return propertySummary;
    }

    public void setPropertySummary(String propertySummary)
    {
        this.propertySummary = propertySummary;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getPropertyLatitude()
    {
        return propertyLatitude;
    }

    public void setPropertyLatitude(String propertyLatitude)
    {
        this.propertyLatitude = propertyLatitude;
    }

    public String getPropertyLongitude()
    {
        return propertyLongitude;
    }

    public void setPropertyLongitude(String propertyLongitude)
    {
        this.propertyLongitude = propertyLongitude;
    }

    public String getPropertyDuration()
    {
        return propertyDuration;
    }

    public void setPropertyDuration(String propertyDuration)
    {
        this.propertyDuration = propertyDuration;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getUnitType()
    {
        return unitType;
    }

    public void setUnitType(String unitType)
    {
        this.unitType = unitType;
    }

    public String getPropertyCity()
    {
        return propertyCity;
    }

    public void setPropertyCity(String propertyCity)
    {
        this.propertyCity = propertyCity;
    }

    public String getPropertyCountry()
    {
        return propertyCountry;
    }

    public void setPropertyCountry(String propertyCountry)
    {
        this.propertyCountry = propertyCountry;
    }

    public boolean isFavourite()
    {
        return favourite;
    }

    public void setFavourite(boolean favourite)
    {
        this.favourite = favourite;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }
}
