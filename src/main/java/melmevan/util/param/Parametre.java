package melmevan.util.param;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A named and ranked request parameter with its value.
 */
public class Parametre {
	private final String name;
	private final String libelle;
	private final boolean requis;
	private final String nomCol;
	private final int rang;
	private String value = "";

	public Parametre(String name, String libelle, boolean requis, String nomCol, int rang) {
		this.name = name;
		this.libelle = libelle;
		this.requis = requis;
		this.nomCol = nomCol;
		this.rang = rang;
	}

	public String libelle() {
		return libelle;
	}

	public boolean requis() {
		return requis;
	}

	public String paramColumn() {
		return nomCol;
	}

	public int rang() {
		return rang;
	}

	public Parametre setValue(String v) {
		value = v;
		return this;
	}

	/**
	 * The parameters of an enum of IEnumParametre, each a new copy.
	 */
	public static Parametre[] listeParametres(Class<?> enumClass) {
		Object[] constants = enumClass.getEnumConstants();
		Parametre[] l = new Parametre[constants.length];
		for (int i = 0; i < l.length; i++)
			l[i] = ((IEnumParametre) constants[i]).getParametre();
		return l;
	}

	/**
	 * The request: its id, then the values in rank order, separated by '|'.
	 */
	public static String buildRequete(String requeteId, Parametre[] params) {
		Parametre[] sorted = params.clone();
		Arrays.sort(sorted, Comparator.comparingInt(Parametre::rang));
		StringBuilder sb = new StringBuilder(requeteId);
		for (Parametre p : sorted)
			sb.append('|').append(p.value);
		return sb.toString();
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
