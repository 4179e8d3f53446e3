/*
 * Holds one agent's profile as SignInActivity.saveAgent parses it, together with an
 * AgentDashboardModel carrying the dashboard counts. The object is kept in DataHolder and
 * serialized to the agentJSON preference, so a new field is saved only if it gets a getter and
 * setter pair.
 */
package com.alralor.ajmanproperties.models;

/**
 * Saved as JSON by Jackson in the preference agentJSON, so every field has a getter and a setter.
 */
public class AgentModel
{
    /**
     * The int ids read 0 until they are set.
     */
    private int agentId;
    private String agentName;
    private String agentEmail;
    private String agentNumber;
    private String agentCountry;
    private String agentCity;
    private int agencyId;
    /**
     * Kept as the text the server sends; nothing here checks it against known roles.
     */
    private String role;
    private String agencyName;
    /**
     * Holds the full picture URL, which saveAgent builds from the base address and the response's
     * path.
     */
    private String profilePic;
    /**
     * Kept as the server's string and not parsed.
     */
    private String packageStatus;
    /**
     * Serialized as a nested object along with the agent; it is null until setDashboardModel is
     * called.
     */
    private AgentDashboardModel dashboardModel;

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

    public String getAgentEmail()
    {
        return agentEmail;
    }

    public void setAgentEmail(String agentEmail)
    {
        this.agentEmail = agentEmail;
    }

    public String getAgentNumber()
    {
        return agentNumber;
    }

    public void setAgentNumber(String agentNumber)
    {
        this.agentNumber = agentNumber;
    }

    public String getAgentCountry()
    {
        return agentCountry;
    }

    public void setAgentCountry(String agentCountry)
    {
        this.agentCountry = agentCountry;
    }

    public String getAgentCity()
    {
        return agentCity;
    }

    public void setAgentCity(String agentCity)
    {
        this.agentCity = agentCity;
    }

    public int getAgencyId()
    {
        return agencyId;
    }

    public void setAgencyId(int agencyId)
    {
        this.agencyId = agencyId;
    }

    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public String getAgencyName()
    {
        return agencyName;
    }

    public void setAgencyName(String agencyName)
    {
        this.agencyName = agencyName;
    }

    public String getProfilePic()
    {
        return profilePic;
    }

    public void setProfilePic(String profilePic)
    {
        this.profilePic = profilePic;
    }

    public String getPackageStatus()
    {
        return packageStatus;
    }

    public void setPackageStatus(String packageStatus)
    {
        this.packageStatus = packageStatus;
    }

    public AgentDashboardModel getDashboardModel()
    {
        return dashboardModel;
    }

    public void setDashboardModel(AgentDashboardModel dashboardModel)
    {
        this.dashboardModel = dashboardModel;
    }
}
