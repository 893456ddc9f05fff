package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A time slot of EasyLesson on one day at one office, with the lessons it holds. It is Parcelable
 * (and deliberately not Serializable, which would make Intent.putExtra ambiguous).
 * JSON form (an element of "slot"):
 * {"data":"yyyy-MM-dd","ora_inizio":"09:00","ora_fine":"13:00","sede":"...","qr":"text or empty",
 *  "prenotazioni":[ EasyLessonLezione, ... ]}
 */
public class EasyLessonSlot implements Parcelable
{
	private Date data;
	private String ora_inizio;
	private String ora_fine;
	private String sede;
	/**
	 * Never null; empty when the student has no booked lesson in the slot.
	 */
	private String qr;
	private ArrayList<EasyLessonLezione> prenotazioni = new ArrayList<EasyLessonLezione>();

	/**
	 * data is read as yyyy-MM-dd (midnight, default time zone); a date in another shape throws
	 * JSONException.
	 */
	public EasyLessonSlot(JSONObject o) throws JSONException
	{
		try
		{
			data = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(o.getString("data"));
		}
		catch (ParseException e)
		{
			throw new JSONException("Data non valida: " + o.getString("data"));
		}
		ora_inizio = o.optString("ora_inizio", "");
		ora_fine = o.optString("ora_fine", "");
		sede = o.optString("sede", "");
		qr = o.isNull("qr") ? "" : o.getString("qr");
		JSONArray lezioni = o.optJSONArray("prenotazioni");
		for (int i = 0; lezioni != null && i < lezioni.length(); i++)
		{
			prenotazioni.add(new EasyLessonLezione(lezioni.getJSONObject(i)));
		}
	}

	protected EasyLessonSlot(Parcel in)
	{
		data = new Date(in.readLong());
		ora_inizio = in.readString();
		ora_fine = in.readString();
		sede = in.readString();
		qr = in.readString();
		prenotazioni = in.createTypedArrayList(EasyLessonLezione.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(data.getTime());
		dest.writeString(ora_inizio);
		dest.writeString(ora_fine);
		dest.writeString(sede);
		dest.writeString(qr);
		dest.writeTypedList(prenotazioni);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<EasyLessonSlot> CREATOR = new Creator<EasyLessonSlot>()
	{
		@Override
		public EasyLessonSlot createFromParcel(Parcel in)
		{
			return new EasyLessonSlot(in);
		}

		@Override
		public EasyLessonSlot[] newArray(int size)
		{
			return new EasyLessonSlot[size];
		}
	};

	public Date getData()
	{
		return data;
	}

	public String getOra_inizio()
	{
		return ora_inizio;
	}

	public String getOra_fine()
	{
		return ora_fine;
	}

	public String getSede()
	{
		return sede;
	}

	public String getQr()
	{
		return qr;
	}

	public List<EasyLessonLezione> getPrenotazioni()
	{
		return prenotazioni;
	}
}
