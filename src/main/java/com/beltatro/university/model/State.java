/*
 * Holds one user's saved state: timetables, the university they belong to, a privacy flag and a
 * map of notification messages keyed by message id. Setting the timetables, adding one, or setting
 * the university re-links each lesson to the Room object of the same name found in the
 * university's offices, so the university should be set before timetables with lessons are stored.
 * Notification messages are merged from an incoming list by id, and a deleted message stays in the
 * map as an id mapped to null. getNotificationsProfile turns the saved timetables into a JSON
 * array.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State implements Serializable
{
	private static final long serialVersionUID = -7789892966116817719L;
	
	private boolean privacyChecked = false;
	
	public boolean isPrivacyChecked()
	{
		return privacyChecked;
	}

	public void setPrivacyChecked(boolean privacyChecked)
	{
		this.privacyChecked = privacyChecked;
	}

	/**
	 * Saved timetables, both course and exam ones; the two getOrariSalvati_ methods below split
	 * them by the kind of their period.
	 */
	public ArrayList<Orario> orariSalvati = new ArrayList<Orario>();

	public ArrayList<Docente> docenti = new ArrayList<Docente>();

	public ArrayList<Orario> getOrariSalvati()
	{
		return orariSalvati;
	}

	public void setOrariSalvati(ArrayList<Orario> orariSalvati)
	{
		// The new list is kept as given, and its lessons are re-linked to this state's rooms.
		this.orariSalvati = orariSalvati;
		updateRoomsInLessons();
	}

	public void addOrario(Orario o)
	{
		orariSalvati.add(o);
		updateRoomsInLessons();
	}

	public ArrayList<Orario> getOrariSalvati_Corsi()
	{
		ArrayList<Orario> orari = new ArrayList<Orario>();
		for (Orario o : orariSalvati)
		{
			if (o.getPeriodoDidattico().isCoursePeriod())
			{
				orari.add(o);
			}
		}
		return orari;
	}

	public ArrayList<Orario> getOrariSalvati_Esami()
	{
		ArrayList<Orario> orari = new ArrayList<Orario>();
		for (Orario o : orariSalvati)
		{
			if (o.getPeriodoDidattico().isExamPeriod())
			{
				orari.add(o);
			}
		}
		return orari;
	}

	/**
	 * Searches every period of every faculty and keeps the last one whose id matches, so with
	 * duplicate ids the later faculty wins; with no match it returns a new, empty PeriodoDidattico
	 * rather than null.
	 */
	public PeriodoDidattico GetPeriodoDidatticoFromId(int tid)
	{
		PeriodoDidattico result = new PeriodoDidattico();
		for (Facolta f : university.getFaculties())
		{
			for (PeriodoDidattico p : f.getPeriodiDidattici())
			{
				if (p.getId() == tid)
					result = p;
			}
		}
		return result;

	}

	private Universita university;



	public Universita getUniversity()
	{
		return university;
	}

	public void setUniversity(Universita university)
	{
		this.university = university;
		updateRoomsInLessons();
	}

	/**
	 * For each lesson in each saved timetable, swaps in the Room object whose name equals the
	 * lesson's room name; lessons with no matching room keep their current room.
	 */
	private void updateRoomsInLessons()
	{
		for (Orario o: orariSalvati)
		{
			for (Insegnamento i: o.getInsegnamenti())
			{
				for (Lezione l: i.getLezioni())
				{
					Room aulaSalvata = getRoom(l.getRoomName());
					if (aulaSalvata != null)
						l.setRoom(aulaSalvata);
				}
			}
		}
	}
	
	/**
	 * Returns null when no room matches. The break leaves only the inner loop, so the search goes
	 * on through later offices, and a later office with a room of the same name replaces the
	 * earlier match.
	 */
	private Room getRoom(String aulaNome)
	{
		Room aula = null;
		for (Office s: university.getOffices())
		{
			for (Room a: s.getRooms())
			{
				if (a.getName().equals(aulaNome))
				{
					aula = a;
					break;
				}
			}
		}
		return aula;
	}

	

	public ArrayList<Office> getAllOffices()
	{
		return university.getOffices();
	}
	
	//Dall'id della classe ritorno l'attivita se la trovo altrimenti null
	public Class getAttivitaInAula(int lessonTypeCode){
		Class attivita = null;
		for (Office s : university.getOffices()) 
		{
			attivita = s.getClassInRoomNow(lessonTypeCode);
			if (attivita != null)
				return attivita;
		}
		return attivita;
	}

	/**
	 * Builds one JSON object per course shown in each saved timetable. The period id goes under
	 * "periodo_didattico" for a course period and under "sessione" otherwise.
	 */
	public JSONArray getNotificationsProfile() throws JSONException {
		JSONArray jsonUserVisions = new JSONArray();
		for(Orario o : orariSalvati)
		{
			PeriodoDidattico periodo = o.getPeriodoDidattico();
			String anno_accademico = periodo.getAnnoAccademico();
			String codice_facolta = o.getFacoltaId();
			FiltroOrario filtro = o.getFiltro();
			String codice_curriculum = filtro.getCurriculum();
			for (Insegnamento i : o.getInsegnamentiDaMostrare()) {
				JSONObject json = new JSONObject();
				json.put("anno_accademico", anno_accademico);
				json.put("facolta", codice_facolta);
				json.put("insegnamento",i.getCodice());
				if (periodo.isCoursePeriod())
					json.put("periodo_didattico", periodo.getId());
				else
					json.put("sessione", periodo.getId());
				List<Curriculum> curricula = i.getAllCurriculum();
				// Fills the degree, year and curriculum keys from the first curriculum whose name
				// equals the filter's curriculum and whose year equals the filter's year; if none
				// matches, those keys are left out.
				for(Curriculum c : curricula)
				{
					if(c.getNome().equals(codice_curriculum) && c.getAnnoCorso().equals(filtro.getAnno())){
						json.put("corso_di_laurea", c.getLaureaCodice());
						json.put("anno_corso", c.getAnnoCorso());
						json.put("curriculum", c.getCodice());
						break;
					}
				}
				jsonUserVisions.put(json);
			}
		}

		return jsonUserVisions;
	}
	
	private java.util.Map<String,NotificationMessage> notificationMessages = new HashMap<String,NotificationMessage>();
	
	/**
	 * Collects the expired messages first and marks them afterwards through deleteMessage.
	 * Messages with no expiration date are never cleaned here.
	 */
	public void cleanupNotificationMessages()
	{
		List<NotificationMessage> toBeCleaned = new ArrayList<NotificationMessage>();
		// Recreates an empty map when the map is null, for example after SetNotificationMap(null).
		if(notificationMessages == null)
			notificationMessages = new HashMap<String,NotificationMessage>();
		Date now = new Date();
		
		for(NotificationMessage m : notificationMessages.values())
		{
			if(m != null)
			{
				Date d = m.getExpirationDate();
				if(d != null && d.before(now))
				{
					toBeCleaned.add(m);
				}
			}
		}
		
		for(NotificationMessage m : toBeCleaned)
		{
			deleteMessage(m);
		}
	}
	
	/**
	 * First adds the messages whose id is not yet a key, then drops every key whose id is absent
	 * from the incoming list. Existing entries, including null ones left by deleteMessage, are not
	 * replaced. For example, a map holding a and b merged with [b, c] ends as b (the old entry)
	 * and c.
	 */
	public void setNotificationMessages(ArrayList<NotificationMessage> messages)
	{
		for(NotificationMessage message : messages)
		{
			String messageId = message.getMessageId();
			if(!notificationMessages.containsKey(messageId))
			{
				notificationMessages.put(messageId, message);
			}
		}
		
		// The keys are copied to a list, so entries can be removed from the map while walking
		// through them.
		List<String> keys = new ArrayList<String>(notificationMessages.keySet());
		
		for(int i = 0; i < keys.size(); i++)
		{
			String key = keys.get(i);
			
			boolean hasMessageStillInUniversity = false;
			for(NotificationMessage message : messages)
			{
				if(key.compareTo(message.getMessageId()) == 0)
				{
					hasMessageStillInUniversity = true;
					break;
				}
			}
			
			if(!hasMessageStillInUniversity)
			{
				//Delete the message
				notificationMessages.remove(key);
			}
		}
	}
	
	public Collection<NotificationMessage> getNotificationMessages()
	{
		Date now = new Date();
		ArrayList<NotificationMessage> activeNotifications = new ArrayList<NotificationMessage>();
		// Only non-null messages that expire after now are returned.
		for(NotificationMessage m : notificationMessages.values())
		{
			if(m != null && now.before(m.getExpirationDate()))
			{
				activeNotifications.add(m);
			}
		}
		
		//Sort by creation date, oldest first
		Collections.sort(activeNotifications, new Comparator<NotificationMessage>()
				{

					@Override
					public int compare(NotificationMessage lhs, NotificationMessage rhs)
					{
						return lhs.getCreationDate().compareTo(rhs.getCreationDate());
					}
			
				});
		
		return activeNotifications;
	}
	
	public java.util.Map<String,NotificationMessage> GetNotificationMap()
	{
		return notificationMessages;
	}
	
	public void SetNotificationMap(java.util.Map<String,NotificationMessage> map)
	{
		notificationMessages = map;
	}
	
	public NotificationMessage updateMessage(NotificationMessage message)
	{
		notificationMessages.put(message.getMessageId(),message);
		return message;
	}
	
	/**
	 * Keeps the id mapped to null instead of removing it. While the id is still in the incoming
	 * list, setNotificationMessages does not add the message again; it drops the key once the id
	 * disappears from that list.
	 */
	public void deleteMessage(NotificationMessage message)
	{
		notificationMessages.put(message.getMessageId(), null);
	}
}
