/*
 * Declares the parameters of the lab statistics query, each with a label, a required flag and a
 * column reference, and hands out fresh Parametre objects built from them.
 */
package melmevan.stat.mail;

import melmevan.util.param.IEnumParametre;
import melmevan.util.param.Parametre;

public interface EnumsStat {

	
	public enum V_STAT_LABO_PARAM implements IEnumParametre {
		IDLabo("Identifiant labo", true, "\"DOSSIER_GEN:IDLabo\""), NumIDFactPS(
				"Numéro de facturation du PS", true,
				"\"DOSSIER_GEN:NumIDFactPS\""), DateDebut("DateDebut", true,
				"\"FSE_DRE:TypeFacture\""), DateFin("DateFin", true, "\"FSE_DRE:TypeFacture\""), Rep1("rep1", false,
				"\"FSE_DRE:TypeFacture\""), Rep2("rep2", false,
				"\"FSE_DRE:TypeFacture\"");

		private Parametre templ;

		V_STAT_LABO_PARAM() {

		}

		V_STAT_LABO_PARAM(String libelle, boolean requis, String nomCol) {

			this.templ = new Parametre(name(), libelle, requis, nomCol,
					this.ordinal());
		}

		/**
		 * Builds a new object on each call, so a caller can set its value without changing the
		 * shared template of the constant.
		 */
		public Parametre getParametre() {

			return new Parametre(this.name(), this.templ.libelle(),
					this.templ.requis(), this.templ.paramColumn(), this.templ.rang());
		}

		@Override
		public Parametre[] listeParametres() {
			return Parametre.listeParametres(this.getClass());
		}


	}

}
