/*
 * Describes one university as data: its faculties and offices, service URLs and links, message
 * fields, and public Boolean switches that all default to true. Most members are plain getters and
 * setters. The rest derive values from the faculty list: faculties that have courses or that have
 * exams, all teaching periods, whether a period is valid, and whether any faculty has push
 * enabled.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Universita implements Serializable {
	private static final long serialVersionUID = -7431249539630308772L;
	
	private String name = "";
	private String code;
	private ArrayList<Facolta> faculties = new ArrayList<Facolta>();
	private ArrayList<Office> sedi = new ArrayList<Office>();
	private String urlFileMapRooms = "";
	private String urlFileDocenti;
	/**
	 * Starts at -1 until a version is set.
	 */
	private int appVersion = -1;
	private String message = "";
	private ServiceMessage serviceMessage = null;
	private String urlEsse3;
	private String wsBadge;
	private String link_help;
	private String badge_messaggio;
	private String link_privacy1;
	private String link_privacy2;
	private Boolean mail_bloccata;
	
	public Boolean profiloagenda = true;
	public Boolean aule = true;
	public Boolean messaggi = true;
	public Boolean extra = true;
	public Boolean rubrica = true;
	
	/**
	 * Defaults to 20 when no other value is set.
	 */
	private int granularita = 20;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ServiceMessage getServiceMessage() {
		return serviceMessage;
	}

	public void setServiceMessage(ServiceMessage message) {
		this.serviceMessage = message;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ArrayList<Facolta> getFaculties() {
		return faculties;
	}

	/**
	 * Keeps only the faculties with at least one course; getFacultiesExams below does the same for
	 * exams.
	 */
	public ArrayList<Facolta> getFacultiesCourses() {
		ArrayList<Facolta> facultiesCourses = new ArrayList<Facolta>();
		for (Facolta f : faculties) {
			if (f.getCourses().size() > 0)
				facultiesCourses.add(f);
		}
		return facultiesCourses;
	}

	public ArrayList<Facolta> getFacultiesExams() {
		ArrayList<Facolta> facultiesExams = new ArrayList<Facolta>();
		for (Facolta f : faculties) {
			if (f.getExams().size() > 0)
				facultiesExams.add(f);
		}
		return facultiesExams;
	}

	public void setFaculties(ArrayList<Facolta> faculties) {
		this.faculties = faculties;
	}

	public void addFaculty(Facolta f) {
		this.faculties.add(f);
	}

	public ArrayList<Office> getOffices() {
		return sedi;
	}

	public void setOffices(ArrayList<Office> offices) {
		this.sedi = offices;
	}

	public String getUrlMapRooms() {
		return urlFileMapRooms;
	}

	public void setUrlMapRooms(String url) {
		this.urlFileMapRooms = url;
	}

	public String getUrlDocenti() {
		return urlFileDocenti;
	}

	public void setUrlDocenti(String url) {
		this.urlFileDocenti = url;
	}

	/**
	 * True once a non-empty map-rooms URL has been set; the field starts as "".
	 */
	public boolean isEasyRoomEnabled() {
		return !urlFileMapRooms.equals("");
	}

	public String getUrlEsse3() {
		return urlEsse3;
	}

	public void setUrlEsse3(String url) {
		this.urlEsse3 = url;
	}

	/**
	 * A null URL and an empty URL both count as disabled.
	 */
	public boolean isEsse3Enabled() {
		return (urlEsse3 != null) && !urlEsse3.equals("");
	}

	public String getUrlFileMap(int floor) {
		for (Office s : this.sedi) {

		}
		return null;
	}

	/**
	 * Flattens the periods of every faculty in faculty order. Periods shared by several faculties
	 * appear once for each faculty.
	 */
	public ArrayList<PeriodoDidattico> getDidacticPeriods()
	{
		ArrayList<PeriodoDidattico> periodi = new ArrayList<PeriodoDidattico>();
		for (Facolta f : this.faculties)
		{
			for (PeriodoDidattico p : f.getPeriodiDidattici())
			{
				periodi.add(p);
			}
		}
		return periodi;
	}
	
	/**
	 * The first period with the same id decides the result through its abilitato() flag. A period
	 * whose id appears in no faculty is invalid.
	 */
	public boolean isValidDidacticPeriod(PeriodoDidattico period) {
		for(Facolta f : faculties)
		{
			for (PeriodoDidattico p : f.getPeriodiDidattici())
			{
				if(p.getId() == period.getId())
				{
					return p.abilitato();
				}
			}
		}

		return false;
	}
	
	public String getLink_privacy1() {
		// Returns "" instead of null, like getLink_privacy2.
		if(link_privacy1 == null)
			return "";
		return link_privacy1;
	}

	public void setLink_privacy1(String link_privacy1) {
		this.link_privacy1 = link_privacy1;
	}

	public String getLink_privacy2() {
		if(link_privacy2 == null)
			return "";
		return link_privacy2;
	}

	public void setLink_privacy2(String link_privacy2) {
		this.link_privacy2 = link_privacy2;
	}
	
	public Boolean getMail_bloccata() {
		// An unset value reads as false.
		return (mail_bloccata == null)?false:mail_bloccata;
	}

	public void setMail_bloccata(Boolean mail_bloccata) {
		this.mail_bloccata = mail_bloccata;
	}

	/**
	 * True as soon as one faculty has push enabled; false when there are no faculties.
	 */
	public boolean isPushEnabled() {
		for(Facolta f : this.faculties){
			if(f.isPushEnabled())
				return true;
		}

		return false;
	}
	
	public String getwsBadge() {
		return wsBadge;
	}

	public void setwsBadge(String url) {
		this.wsBadge = url;
	}
	
	public String getlink_help() {
		return link_help;
	}

	public void setlink_help(String url) {
		this.link_help = url;
	}
	
	public String getbadge_messaggio() {
		return badge_messaggio;
	}

	public void setbadge_messaggio(String badge_messaggio) {
		this.badge_messaggio = badge_messaggio;
	}

	public int getGranularita() {
		return granularita;
	}

	public void setGranularita(int granularita) {
		this.granularita = granularita;
	}
}
