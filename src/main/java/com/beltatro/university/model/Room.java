package com.beltatro.university.model;

import java.io.Serializable;

/**
 * A room (aula) of an office. Lessons are linked to it by name (State.updateRoomsInLessons).
 */
public class Room implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	public Room(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
