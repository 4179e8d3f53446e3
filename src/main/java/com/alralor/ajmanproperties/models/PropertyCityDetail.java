/*
 * Pairs a city and its country with an int count. The count starts at 0 and the strings at null
 * until the setters run, and no values are checked.
 */
package com.alralor.ajmanproperties.models;

public class PropertyCityDetail
{
    private String cityName;
    private String countryName;
    private int count;

    public String getCityName()
    {
        return cityName;
    }

    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
