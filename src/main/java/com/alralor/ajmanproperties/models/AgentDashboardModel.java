/*
 * Holds four dashboard figures for agents, sale properties, rent properties and inquiries as plain
 * strings, set and read through getters and setters with no parsing or checks.
 */
package com.alralor.ajmanproperties.models;

public class AgentDashboardModel
{
	private String agents;
	private String saleProperties;
	private String rentProperties;
	private String inquiries;

	public String getAgents()
	{
		return agents;
	}

	public void setAgents(String agents)
	{
		this.agents = agents;
	}

	public String getSaleProperties()
	{
		return saleProperties;
	}

	public void setSaleProperties(String saleProperties)
	{
		this.saleProperties = saleProperties;
	}

	public String getRentProperties()
	{
		return rentProperties;
	}

	public void setRentProperties(String rentProperties)
	{
		this.rentProperties = rentProperties;
	}

	public String getInquiries()
	{
		return inquiries;
	}

	public void setInquiries(String inquiries)
	{
		this.inquiries = inquiries;
	}
}
