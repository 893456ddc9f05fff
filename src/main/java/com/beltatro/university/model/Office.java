package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An office (sede) of the university with its rooms.
 */
public class Office implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private ArrayList<Room> rooms = new ArrayList<Room>();

	public Office(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public ArrayList<Room> getRooms()
	{
		return rooms;
	}

	public void addRoom(Room room)
	{
		rooms.add(room);
	}

	/**
	 * The office keeps no record of which activity runs in its rooms, so there is never one to
	 * return: this always gives null, which State.getAttivitaInAula reads as "not found".
	 */
	public Class getClassInRoomNow(int lessonTypeCode)
	{
		return null;
	}
}
