/*
 * Builds a lesson from its JSON object, where only entry_id and nome are required, and copies it
 * field by field through a Parcel; the Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them.
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lesson inside an EasyLesson slot, with the student's booking state and the seats. It is
 * Parcelable because it travels inside a Parcelable EasyLessonSlot.
 * JSON form (an element of a slot's "prenotazioni"):
 * {"entry_id":11,"nome":"...","aula":"B1","ora_inizio":"09:00","ora_fine":"11:00","prenotata":true,
 *  "last_minute":false,"prenotabile":true,"posto":12,"capacita":100,"presenti":40,"note":null}
 */
public class EasyLessonLezione implements Parcelable
{
	private int entry_id;
	private String nome;
	private String aula;
	private String ora_inizio;
	private String ora_fine;
	private boolean prenotata;
	private boolean last_minute;
	private boolean prenotabile;
	private int posto;
	private int capacita;
	private int presenti;
	/**
	 * null when the lesson has no note.
	 */
	private String note;

	/**
	 * A missing entry_id or nome throws JSONException; the other fields fall back to an empty
	 * string, false or 0.
	 */
	public EasyLessonLezione(JSONObject o) throws JSONException
	{
		entry_id = o.getInt("entry_id");
		nome = o.getString("nome");
		aula = o.optString("aula", "");
		ora_inizio = o.optString("ora_inizio", "");
		ora_fine = o.optString("ora_fine", "");
		prenotata = o.optBoolean("prenotata", false);
		last_minute = o.optBoolean("last_minute", false);
		prenotabile = o.optBoolean("prenotabile", false);
		posto = o.optInt("posto", 0);
		capacita = o.optInt("capacita", 0);
		presenti = o.optInt("presenti", 0);
		// isNull is true both for a missing key and for a JSON null, so note stays null instead of
		// becoming the text that optString would return for a null value.
		note = o.isNull("note") ? null : o.getString("note");
	}

	protected EasyLessonLezione(Parcel in)
	{
		entry_id = in.readInt();
		nome = in.readString();
		aula = in.readString();
		ora_inizio = in.readString();
		ora_fine = in.readString();
		// Booleans travel as one byte each, 1 or 0, and any non-zero byte reads back as true.
		prenotata = in.readByte() != 0;
		last_minute = in.readByte() != 0;
		prenotabile = in.readByte() != 0;
		posto = in.readInt();
		capacita = in.readInt();
		presenti = in.readInt();
		note = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(entry_id);
		dest.writeString(nome);
		dest.writeString(aula);
		dest.writeString(ora_inizio);
		dest.writeString(ora_fine);
		// Same field order as the Parcel constructor; adding or moving a field here means changing
		// both places.
		dest.writeByte((byte) (prenotata ? 1 : 0));
		dest.writeByte((byte) (last_minute ? 1 : 0));
		dest.writeByte((byte) (prenotabile ? 1 : 0));
		dest.writeInt(posto);
		dest.writeInt(capacita);
		dest.writeInt(presenti);
		// note may be null; Parcel.writeString accepts null and readString gives it back as null.
		dest.writeString(note);
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no flags are reported.
		return 0;
	}

	/**
	 * EasyLessonSlot passes this CREATOR to createTypedArrayList to rebuild its prenotazioni list.
	 */
	public static final Creator<EasyLessonLezione> CREATOR = new Creator<EasyLessonLezione>()
	{
		@Override
		public EasyLessonLezione createFromParcel(Parcel in)
		{
			return new EasyLessonLezione(in);
		}

		@Override
		public EasyLessonLezione[] newArray(int size)
		{
			return new EasyLessonLezione[size];
		}
	};

	public int getEntry_id()
	{
		return entry_id;
	}

	public String getNome()
	{
		return nome;
	}

	public String getAula()
	{
		return aula;
	}

	public String getOra_inizio()
	{
		return ora_inizio;
	}

	public String getOra_fine()
	{
		return ora_fine;
	}

	public boolean isPrenotata()
	{
		return prenotata;
	}

	public boolean isLast_minute()
	{
		return last_minute;
	}

	public boolean isPrenotabile()
	{
		return prenotabile;
	}

	public int getPosto()
	{
		return posto;
	}

	public int getCapacita()
	{
		return capacita;
	}

	public int getPresenti()
	{
		return presenti;
	}

	public String getNote()
	{
		return note;
	}
}
