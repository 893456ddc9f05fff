package com.beltatro.university.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One lesson of a subject: start and end time and the room, known by name. The Room object is
 * linked later by State (setRoom) and may stay null when no office has a room with that name.
 */
public class Lezione implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Date startTime;
	private Date endTime;
	private String roomName;
	private Room room;

	public Lezione(Date startTime, Date endTime, String roomName)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.roomName = roomName;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public String getRoomName()
	{
		return roomName;
	}

	public Room getRoom()
	{
		return room;
	}

	public void setRoom(Room room)
	{
		this.room = room;
	}
}
