package melmevan.SSVFunction;

/**
 * The SSV groups the commands use, by name and number.
 */
public enum SSVGroupe {
	PS(101), BENEF(104), ACTE(120), AMC(130), FSESEC(150), OCCURFACT(157), DRESEC(160), SIGNFSEAPCV(170), SIGNDREAPCV(180);

	public final int numero;

	SSVGroupe(int numero) {
		this.numero = numero;
	}

	/**
	 * The number of a group name; -1 when unknown.
	 */
	public static int numero(String name) {
		for (SSVGroupe g : values()) {
			if (g.name().equals(name))
				return g.numero;
		}
		return -1;
	}

	/**
	 * The name of a group number; null when unknown.
	 */
	public static String nom(int numero) {
		for (SSVGroupe g : values()) {
			if (g.numero == numero)
				return g.name();
		}
		return null;
	}
}
