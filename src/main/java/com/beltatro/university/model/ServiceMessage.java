package com.beltatro.university.model;

import java.io.Serializable;

/**
 * The university's service message: its text, the server's timestamp (epoch ms; a newer one
 * replaces the stored message) and whether the user has already seen it.
 */
public class ServiceMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String text = "";
	private long serviceTimestamp = 0;
	private boolean shown = false;

	public ServiceMessage()
	{
	}

	public ServiceMessage(String text, long serviceTimestamp)
	{
		this.text = text;
		this.serviceTimestamp = serviceTimestamp;
	}

	public String getText()
	{
		return text;
	}

	public long getServiceTimestamp()
	{
		return serviceTimestamp;
	}

	public boolean isShown()
	{
		return shown;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}
}
