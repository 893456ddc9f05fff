package com.beltatro.university.model;

import java.util.ArrayList;

/**
 * A copy of a teaching period owned by one profile (Orario), so that the subjects and show flags
 * set on it do not touch the shared period of the university. The copy has its own subject list
 * (the subjects themselves are shared until the list is replaced).
 */
public class PeriodoDidatticoPerProfilo extends PeriodoDidattico
{
	private static final long serialVersionUID = 1L;

	public PeriodoDidatticoPerProfilo(PeriodoDidattico p)
	{
		super(p.getId(), p.getName(), p.getUrlCalendario(), p.getStartDate(), p.getEndDate(), p.getTimestamp(),
				p.abilitato(), p.getFacoltaId(), new ArrayList<Insegnamento>(p.getInsegnamenti()), p.getAnnoAccademico());
		setExamPeriod(p.isExamPeriod());
	}
}
