/*
 * Lists the PKCS#11 slots the manager reports for "cryptocps" and turns each into a
 * LecteurCPSResultat built from its slot and token info. Readers whose name contains an excluded
 * substring are dropped. When an ISearchCPS asks for a card search, the holder and card data of
 * each present CPS are read and tested so that only matching readers are kept. The outcome is
 * stored in resultat and returned. Each examined reader is traced to lf if setLogFile was called
 * before listeLecteurs.
 */
package melmevan.tlsi.crypto.cps.detection;

import melmevan.filemanager.log.ILogFile;
import melmevan.service.IRessourceLecteur;
import melmevan.structure.LecteurPCSCIni;
import melmevan.tlsi.crypto.cps.CarteCPS;
import melmevan.tlsi.crypto.cps.InfoCarte;
import melmevan.tlsi.crypto.cps.InfoPS;
import melmevan.tlsi.crypto.exception.CryptoException;
import melmevan.tlsi.log.LogTlsi;
import melmevan.tlsi.pkcs11.Pkcs11Manager;
import melmevan.tlsi.pkcs11.SessionPkcs11;
import melmevan.util.ByteArray;
import melmevan.util.StringUtils;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.ArrayList;
import java.util.List;

public class DetectionLecteurCPS {

	/**
	 * filtreLecteur matches these substrings, case-sensitively, against the trimmed slot
	 * description, and a reader containing any of them is never returned.
	 */
	private static final String[] PCSC_EXCLUDE_CPS = { "PSS Reader",
			"Windows Hello" };
	/**
	 * When null, or when rechercherCarte returns false, every non-excluded slot is returned
	 * without reading its card.
	 */
	ISearchCPS searchCPS;
	ILogFile lf;
	/**
	 * Holds the array last returned by listeLecteurs, including the empty array produced on
	 * CryptoException.
	 */
	LecteurCPSResultat[] resultat;
	Pkcs11Manager manager;

	public DetectionLecteurCPS(Pkcs11Manager manager) {
		this.manager = manager;
	}

	public DetectionLecteurCPS(Pkcs11Manager manager, ISearchCPS searchCPS) {
		this.manager = manager;
		this.searchCPS = searchCPS;
	}

	public void setLogFile(ILogFile lf) {
		this.lf = lf;
	}

	public class LecteurCPSResultat {

		LecteurPCSCIni.LecteurPCSC lecteur;

		/**
		 * Name, card and holder start empty or null so that getInfo and dump work even if
		 * parseInfo, parseToken or registerInfoPS never run for this slot.
		 */
		public LecteurCPSResultat(int slotid) {
			lecteur = new LecteurPCSCIni.LecteurPCSC();
			lecteur.emplacement = slotid;

			lecteur.nomLecteur = "";
			lecteur.carte = null;
			lecteur.infops = null;
		}

		public void parseInfo(SlotInfo slotInfo) {
			lecteur.nomLecteur = StringUtils.notNull(slotInfo
					.getSlotDescription()).trim();
			lecteur.lecteurPhysique = slotInfo.isHwSlot() ? "1" : "0";
			lecteur.typeCarte = "";
			setCPS(slotInfo.isTokenPresent());
		}

		public void parseToken(TokenInfo tokenInfo) {
			if (tokenInfo == null) {
				lecteur.carte = null;
				return;
			}
			lecteur.carte = new LecteurPCSCIni.TokenCarte();
			lecteur.carte.libelle = tokenInfo.getLabel();
			lecteur.carte.constructeur = tokenInfo.getManufacturerID();
			lecteur.carte.numeroSerie = tokenInfo.getSerialNumber();
		}

		public void registerInfoPS(InfoPS infoPSCarte, InfoCarte infoCarte) {
			if (infoPSCarte == null || infoCarte == null) {
				lecteur.infops = null;
			} else {
				lecteur.infops = new LecteurPCSCIni.RegisterInfoPS();
				lecteur.infops.identifiant = infoPSCarte.getIDPorteurCarte();
				lecteur.infops.nomprenoms = infoPSCarte.getNomPrenoms();
				lecteur.infops.numeroCarte = infoCarte.getNumeroSerieCarte();
			}
		}

		/**
		 * For slot 3 with no token this gives " recherche lecteur : PCSC - slot 3, <name>, carte
		 * CPS absente". With a card and holder it appends " carte CPS présente, <label>,
		 * <nomprenoms>".
		 */
		public String getInfo() {
			return new StringBuilder(" recherche lecteur : PCSC - slot ")
					.append(lecteur.emplacement)
					.append(", ")
					.append(lecteur.nomLecteur)
					.append(lecteur.carte == null ? ", carte CPS absente"
							: new StringBuilder(" carte CPS présente, ")
									.append(StringUtils
											.notNull(lecteur.carte.libelle))
									.append(lecteur.infops == null ? ""
											: new StringBuilder(", ").append(
													StringUtils.notNull(
															lecteur.infops.nomprenoms))
													.toString()).toString())
					.toString();
		}

		public void dump(ILogFile lf) {
			StringBuilder sb = new StringBuilder();
			sb.append(getInfo());
			if (lecteur.carte != null) {
				sb.append("\n");
				sb.append(lecteur.carte.toString());
			}
			if (lecteur.infops != null) {
				sb.append("\n");
				sb.append(lecteur.infops.toString());
			}
			// Sends the summary line, followed by the card and holder details on their own lines,
			// to the trace log.
			LogTlsi.dump(false, lf, new ByteArray(sb.toString()),
					" trace detection lecteur cps");
		}

		public LecteurPCSCIni.LecteurPCSC getLecteur() {
			return lecteur;
		}

		public boolean vitaleOuAutreCartePresente() {
			return lecteur.vitaleOuAutreCartePresente();
		}

		public boolean cpsPresente() {
			return lecteur.cpsPresente();
		}

		/**
		 * Codes cartePresente as "1" when a token is present and "0" otherwise.
		 * setVitaleOuAutreCarte writes "2" to the same field, so whichever call runs last decides
		 * the value.
		 */
		private void setCPS(boolean presente) {
			lecteur.cartePresente = presente ? "1" : "0";
		}

		public void setVitaleOuAutreCarte(boolean presente) {
			lecteur.cartePresente = presente ? "2" : "0";
		}
	}

	/****
	 * Retourne la liste des lecteurs CPS (tous les lecteurs ne sont pas
	 * retournés).
	 */
	public LecteurCPSResultat[] listeLecteurs() {
		try {
			// A CryptoException thrown anywhere inside this try ends the whole listing with an
			// empty array.
			Slot[] slots = manager.getSlotList("cryptocps");
			List<LecteurCPSResultat> lstResultat = new ArrayList<LecteurCPSResultat>(
					slots.length);
			List<LecteurCPSResultat> lstresultatPorteurCarte = null;

			for (int n = 0; n < slots.length; n++) {
				LecteurCPSResultat lecteur = null;
				try {
					// The long slot ID is narrowed to int for the stored location.
					int slotID = (int) slots[n].getSlotID();
					lecteur = new LecteurCPSResultat(slotID);
					lecteur.parseInfo(slots[n].getSlotInfo());
					TokenInfo tokenInfo = Pkcs11Manager.getTokenInfo(slots[n]);
					lecteur.parseToken(tokenInfo);

					if (filtreLecteur(lecteur)) {
						if (searchCPS == null || !searchCPS.rechercherCarte()) {
							lstResultat.add(lecteur);
						} else {
							String nomLecteur = lecteur.getLecteur().nomLecteur;
							// Only slots with a present CPS are opened and read. Readers without
							// one are still returned at the else branch.
							if (lecteur.cpsPresente()) {
								Token t = slots[n].getToken();
								CarteCPS carteCPS = SessionPkcs11
										.createInfoCarteCPS(nomLecteur, t);
								// Each continue skips the reader, but the finally block still
								// traces it.
								if (carteCPS == null)
									continue;
								InfoPS infoPS = carteCPS.getInfoPS();
								if (infoPS == null || !infoPS.hasInfoPS())
									continue;
								InfoCarte infoCarte = carteCPS.getInfoCarte();
								if (infoCarte == null || !infoCarte.hasInfo())
									continue;
								lecteur.registerInfoPS(infoPS, infoCarte);
								// A match on both holder and card goes straight to the result. A
								// match on the holder alone, tested with a null card, goes to a
								// fallback list.
								if (searchCPS.test(infoPS, infoCarte)) {
									lstResultat.add(lecteur);
								} else if (searchCPS.test(infoPS, null))
									(lstresultatPorteurCarte = lstresultatPorteurCarte == null ? new ArrayList<DetectionLecteurCPS.LecteurCPSResultat>(
											2) : lstresultatPorteurCarte)
											.add(lecteur);
							} else {
								lstResultat.add(lecteur);
							}
						}
					}
				} catch (TokenException exc) {
					// on ne s'y attend pas
					exc.printStackTrace();
				} finally {
					// Runs after a normal pass, a continue or a TokenException, so every reader
					// constructed before the failure gets traced.
					if (lf != null && lecteur != null) {
						lecteur.dump(lf);
					}
				}
			}

			// The fallback replaces the result only when there is no full match and exactly one
			// holder-only match. Two holder-only matches therefore give an empty array.
			if (lstresultatPorteurCarte != null
					&& lstresultatPorteurCarte.size() == 1
					&& lstResultat.isEmpty())
				lstResultat = lstresultatPorteurCarte;

			return resultat = lstResultat.toArray(new LecteurCPSResultat[lstResultat.size()]);
		} catch (CryptoException ex) {

			ex.printStackTrace();
			return resultat= new LecteurCPSResultat[0];
		}
	}

	private boolean filtreLecteur(LecteurCPSResultat lecteur) {
		String nomLecteur = lecteur.getLecteur().nomLecteur;
		for (String exclude : PCSC_EXCLUDE_CPS) {
			int idx = nomLecteur.indexOf(exclude);
			if (idx >= 0)
				return false;
		}

		return true;
	}

	/**
	 * Returns null whatever the arguments.
	 */
	public LecteurCPSResultat getRessourceModif(String nomResource, IRessourceLecteur.RESSOURCE_LOGIQUE type) {
		return null;
	}
}
