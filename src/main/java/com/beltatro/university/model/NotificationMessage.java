/*
 * Holds one push notification as sent by the server: an id, the text and its creation and
 * expiration dates. All are set once by the constructor and only read afterwards;
 * JSONManagerNotifications builds one for each entry of the message list.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A push notification message: id, text, creation and expiration dates.
 */
public class NotificationMessage implements Serializable
{
	/**
	 * A fixed value lets serialized copies still be read back after the class is rebuilt.
	 */
	private static final long serialVersionUID = 1L;

	private String messageId;
	private String text;
	private Date creationDate;
	private Date expirationDate;

	public NotificationMessage(String messageId, String text, Date creationDate, Date expirationDate)
	{
		this.messageId = messageId;
		this.text = text;
		this.creationDate = creationDate;
		this.expirationDate = expirationDate;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public String getText()
	{
		return text;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}
}
