package com.beltatro.university.model;

import com.beltatro.university.activity.ActivityMaterie;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A saved timetable profile: faculty and university names, its teaching period (whose subjects
 * are the whole timetable), the path chosen in ActivityCurriculum (FiltroOrario), a label, and the
 * subjects the profile shows. Two Orario objects are equal when they are the same profile: each
 * profile gets an id when it is created, which survives serialization (intents, Store), renaming
 * and a changed filter, so ArrayList.remove/indexOf find it in the saved list.
 */
public class Orario implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id = UUID.randomUUID().toString();
	private String facolta = "";
	private String universita = "";
	private PeriodoDidattico periodoDidattico = new PeriodoDidattico();
	private long tsPeriodoDidattico = 0;
	private FiltroOrario filtro;
	private String etichetta = "";
	private ArrayList<Insegnamento> insegnamentiDaMostrare = new ArrayList<Insegnamento>();

	/**
	 * The combined course codes the server matched to an automatically created profile.
	 */
	public List<String> codici_combinati = new ArrayList<String>();

	public Orario()
	{
	}

	public String getFacolta()
	{
		return facolta;
	}

	public void setFacolta(String facolta)
	{
		this.facolta = facolta;
	}

	public void setUniversita(String universita)
	{
		this.universita = universita;
	}

	public PeriodoDidattico getPeriodoDidattico()
	{
		return periodoDidattico;
	}

	public void setPeriodoDidattico(PeriodoDidattico periodoDidattico)
	{
		this.periodoDidattico = periodoDidattico;
	}

	public void setTSPeriodoDidattico(long ts)
	{
		this.tsPeriodoDidattico = ts;
	}

	public FiltroOrario getFiltro()
	{
		return filtro;
	}

	public void setFiltro(FiltroOrario filtro)
	{
		this.filtro = filtro;
	}

	public String getEtichetta()
	{
		return etichetta;
	}

	public void setEtichetta(String etichetta)
	{
		this.etichetta = etichetta;
	}

	public String getFacoltaId()
	{
		return periodoDidattico.getFacoltaId();
	}

	/**
	 * The degree course of the chosen path, "" before a path is chosen.
	 */
	public String getCorsoLaurea()
	{
		return filtro == null ? "" : filtro.getCorso();
	}

	/**
	 * All the subjects of the period's timetable.
	 */
	public ArrayList<Insegnamento> getInsegnamenti()
	{
		return periodoDidattico.getInsegnamenti();
	}

	/**
	 * The subjects this profile shows.
	 */
	public ArrayList<Insegnamento> getInsegnamentiDaMostrare()
	{
		return insegnamentiDaMostrare;
	}

	public void EraseInsegnamentiOrario()
	{
		insegnamentiDaMostrare.clear();
	}

	public void addInsegnamentoOrario(Insegnamento i)
	{
		insegnamentiDaMostrare.add(i);
	}

	/**
	 * True when the chosen path is a deactivated degree course: its degree type is
	 * ActivityMaterie.CORSO_DISATTIVATO.
	 */
	public boolean corsoLaureaDisattivato()
	{
		return filtro != null && ActivityMaterie.CORSO_DISATTIVATO.equals(filtro.getLaureaTipo());
	}

	/**
	 * The subjects of the deactivated degree course of the chosen path (any year and curriculum):
	 * those with a curriculum of type CORSO_DISATTIVATO whose degree name is the path's course.
	 */
	public ArrayList<Insegnamento> getInsegnamentiCorsiDisattivati()
	{
		ArrayList<Insegnamento> result = new ArrayList<Insegnamento>();
		if (filtro == null)
			return result;
		for (Insegnamento i : getInsegnamenti())
		{
			for (Curriculum c : i.getAllCurriculum())
			{
				if (ActivityMaterie.CORSO_DISATTIVATO.equals(c.getLaureaTipo()) && filtro.getCorso().equals(c.getLaureaNome()))
				{
					result.add(i);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The distinct degree types found in the curricula of the period's subjects, sorted.
	 */
	public ArrayList<String> getLaureeTipo()
	{
		return valori(null, null, null);
	}

	/**
	 * The distinct degree course names of that type, sorted.
	 */
	public ArrayList<String> getCorsi(String laureaTipo)
	{
		return valori(laureaTipo, null, null);
	}

	/**
	 * The distinct years of that degree course, sorted.
	 */
	public ArrayList<String> getAnni(String laureaTipo, String corso)
	{
		return valori(laureaTipo, corso, null);
	}

	/**
	 * The distinct curriculum names of that degree course and year, sorted.
	 */
	public ArrayList<String> getCurricula(String laureaTipo, String corso, String anno)
	{
		return valori(laureaTipo, corso, anno);
	}

	/**
	 * Walks the chain laureaTipo -> laureaNome -> annoCorso -> nome: with the given leading levels
	 * fixed (null = not fixed, and every later argument is null too), it collects the distinct
	 * values of the next level. Curricula with a null field on the way are skipped.
	 */
	private ArrayList<String> valori(String laureaTipo, String corso, String anno)
	{
		ArrayList<String> valori = new ArrayList<String>();
		for (Insegnamento i : getInsegnamenti())
		{
			for (Curriculum c : i.getAllCurriculum())
			{
				String valore;
				if (c.getLaureaTipo() == null)
					continue;
				if (laureaTipo == null)
				{
					valore = c.getLaureaTipo();
				}
				else if (!laureaTipo.equals(c.getLaureaTipo()) || c.getLaureaNome() == null)
				{
					continue;
				}
				else if (corso == null)
				{
					valore = c.getLaureaNome();
				}
				else if (!corso.equals(c.getLaureaNome()) || c.getAnnoCorso() == null)
				{
					continue;
				}
				else if (anno == null)
				{
					valore = c.getAnnoCorso();
				}
				else if (!anno.equals(c.getAnnoCorso()))
				{
					continue;
				}
				else
				{
					valore = c.getNome();
				}
				if (valore != null && !valori.contains(valore))
					valori.add(valore);
			}
		}
		Collections.sort(valori);
		return valori;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Orario))
			return false;
		return id.equals(((Orario) o).id);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}
}
