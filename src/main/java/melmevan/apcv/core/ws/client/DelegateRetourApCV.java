/*
 * Collects one trace record per ApCV web-service request and copies each record's SOAP request and
 * response files into a service folder for the practitioner and timestamp. The constructor
 * resolves the service, response and index folders from the ApCV ini section. Subclasses supply
 * callService and creerReq. extract takes the raw reply and rebuilds the trace list: one inner
 * trace per SOAP request row, or one default trace when the reply carries none. The last trace
 * receives the status code and the card data. Inner traces read the outer timestamp and service
 * folder, and they share the static counter.
 */
package melmevan.apcv.core.ws.client;

import melmevan.apcv.core.ws.ITraceReqApCV;
import melmevan.apcv.ini.ApCVIniManager;
import melmevan.constant.IApCV;
import melmevan.exception.ExceptionMelmevan;
import melmevan.ins.ini.INSIniManager;
import melmevan.monitor.file.ZipTrace;
import melmevan.table.ILigne;
import melmevan.table.Table;
import melmevan.tlsi.contexte.ContexteBAMAdapter;
import melmevan.tlsi.contexte.ContexteLPSAdapter;
import melmevan.tlsi.ini.ServiceUtil;
import melmevan.util.ByteArray;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;
import melmevan.util.apcv.ApCVUtil;
import melmevan.util.file.FileTool;
import melmevan.util.ins.INSUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class DelegateRetourApCV {
	IApCV.APCV_AUTH_CODE_STATUT statutAuth;// retour GetAuth
	IApCV.APCV_SIGN_CODE_STATUT statutSign;// retour VersionSignature
	List<TraceReqRetourApCV> lstReq = new ArrayList<TraceReqRetourApCV>();
	String folderData;
	File folderService;
	File folderReponse;
	File folderIndex;
	String _timestamp;
	String info;// texte historisé au départ de la requête : appel ws + valeur vitale

	/**
	 * Static, so the counter is shared by every delegate and request suffixes keep rising across
	 * instances.
	 */
	static int count = 0;

	public String getCountStr() {
		// The modulo keeps the value between 0 and 9998, and lpad makes it four digits: a count of
		// 12 gives "0012".
		int c = count++ % 9999;
		return StringUtils.lpad(String.valueOf(c), 4, "0");
	}

	/**
	 * Each folder is resolved once, here, so later changes to the ini section do not move an
	 * existing delegate's folders.
	 */
	public DelegateRetourApCV(String folderData, String numeroPS, String timestamp) {
		this._timestamp = timestamp;
		this.folderData = folderData;
		folderReponse = getFolderReponse(null, folderData, numeroPS, timestamp);
		folderService = getFolderService(null, folderData, numeroPS, timestamp);
		folderIndex = getFolderIndex(null, folderData, numeroPS, timestamp);
	}

	public List<TraceReqRetourApCV> getLstTraceReq() {
		return lstReq;
	}

	public String getTraceFolderReponse() {
		return folderReponse.getPath();
	}

	public String getTraceFolderIndex() {
		return folderIndex.getPath();
	}

	public TraceReqRetourApCV getLastReq() {
		return lstReq.size() > 0 ? lstReq.get(lstReq.size() - 1) : null;
	}

	public String getCodeStatut() {
		return (lstReq.size() == 0 ? null : getLastReq().getCodeStatut());
	}

	// lancement de la méthode callService de l'implementation
	public abstract ArrayList<ByteArray> callService() throws ExceptionMelmevan;

	// lancement de la méthode creerReq de l'implementation
	public abstract void creerReq(IApCV.APCV_WS ws, ContexteLPSAdapter contexteLPS, ContexteBAMAdapter contexteBAM,
			Table<?> table, ListGroupData lstGroupData);

	// ajoute une nouvelle trace de requête et mémorise le texte associé
	public ITraceReqApCV nouvelleRequete(String info) {
		// The info text is stored on the delegate, so each call overwrites the previous one;
		// extract reads it only when it builds a default trace.
		TraceReqRetourApCV traceRetour = new TraceReqRetourApCV();
		this.lstReq.add(traceRetour);
		this.info = info;
		return traceRetour;
	}

	// lancement de l'extraction des traces depuis les résultats de la requête soap
	public void extract(ArrayList<ByteArray> reponse) {
		// Clearing drops every earlier trace, including those from nouvelleRequete, so the list
		// reflects only this reply.
		this.lstReq.clear();
		ArrayList<ByteArray> lstErr = new ArrayList<ByteArray>();
		ArrayList<ByteArray> retourTraces = new ArrayList<ByteArray>();
		ArrayList<ByteArray> retCarte = new ArrayList<ByteArray>();
		ArrayList<ByteArray> zipTrace = new ArrayList<ByteArray>();
		// Fills retCarte, retourTraces and lstErr from the reply and returns the status string,
		// which is later applied to the last trace.
		String resultat = ApCVUtil.extractReponseApCV(reponse, retCarte, retourTraces, lstErr);
		// Keeps the first non-empty RepertoireSOAP among the rows; saveTrace resolves relative
		// file names against it.
		String folderReq = "";
		if (!retourTraces.isEmpty()) {
			this.folderService.mkdirs();
			// zipTrace is filled alongside the table, and zipTrace.get(n) relies on one entry per
			// row.
			Table<?> tbInfoReqApCV = ApCVUtil.extractReqSOAP(retourTraces, zipTrace);
			for (int n = 0; n < tbInfoReqApCV.size(); n++) {
				ILigne<?> lReqApCV = tbInfoReqApCV.getLignes(n);
				TraceReqRetourApCV rep = new TraceReqRetourApCV();
				rep.extractTrace(lReqApCV, zipTrace.get(n));
				folderReq = (folderReq.isEmpty() ? lReqApCV.getValueString("RepertoireSOAP") : folderReq);
				this.lstReq.add(rep);
			}
			// Copying waits until every row has been read, so every trace resolves its files
			// against the same folderReq.
			for (TraceReqRetourApCV traceRet : this.lstReq) {
				saveTrace(folderReq, traceRet);
			}
			// Writes the service folder and file names back into each row, so the table points at
			// the copies; the response name becomes the copied name when saveTrace set it.
			for (int n = 0; n < tbInfoReqApCV.size(); n++) {
				TraceReqRetourApCV rep = this.lstReq.get(n);
				String folderService = rep.getTraceFolderService();
				String fichierReq = rep.getTraceFichierRequete();
				String fichierRep = rep.getTraceFichierReponse();
				ILigne<?> lReqApCV = tbInfoReqApCV.getLignes(n);
				lReqApCV.setValueString("RepertoireSOAP", folderService);
				lReqApCV.setValueString("FichierSoapIn", fichierReq);
				lReqApCV.setValueString("FichierSoapOut", fichierRep);
				// Runs once per row, and each run passes the whole table.
				ApCVUtil.updateTraces(tbInfoReqApCV, reponse);
			}
		} else {
			// With no trace in the reply, one default row is built with a fresh message ID and
			// this trace's timestamp-count, and a flag tells whether errors were extracted.
			TraceReqRetourApCV rep = new TraceReqRetourApCV();
			Table<?> tbInfoReqApCV = ApCVUtil.defaultTrace(this.folderService.getPath(), defaultMessageID(),
					rep.getTimeStampCount(), this.info, lstErr.size() > 0);
			rep.emptyTrace(tbInfoReqApCV.getLignes(0));
			this.lstReq.add(rep);
		}
		TraceReqRetourApCV lastResult = getLastReq();
		if (lastResult != null) {
			lastResult.setCodeStatut(resultat);
			lastResult.setRetourCarte(retCarte);
		}
	}

	/**
	 * Falls back to a random UUID when ServiceUtil fails, so a message ID is still returned.
	 */
	private String defaultMessageID() {
		try {
			return ServiceUtil.nextUUID(INSIniManager.getInstance().getFolderIni()).toString();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
		return UUID.randomUUID().toString();
	}

	// force la copie des fichiers du timestamp de la requete
	private void saveTrace(String folderTrace, TraceReqRetourApCV traceRet) {
		// Pass 0 handles the request file and pass 1 the response file.
		for (int retour = 0; retour < 2; retour++) {
			String fichReq = (retour == 0 ? traceRet.getTraceFichierRequete() : traceRet.getTraceFichierReponse());
			if (!StringUtils.isEmpty(fichReq)) {
				File repPath = getPath(folderTrace, fichReq);
				File newPath = new File(this.folderService, repPath.getName());
				// A file that already sits in the service folder is neither copied nor renamed.
				if (!newPath.equals(repPath)) {
					// An existing target is not overwritten, but the response name still switches
					// to it.
					if (!newPath.exists()) {
						try {
							FileTool.copyFile(repPath, newPath);
						} catch (IOException e) {
							e.printStackTrace();
							// On a failed copy, the trace keeps the original response name.
							continue;
						}
					}
					// Only the response name is overridden; the request name stays as the row
					// gives it.
					if (retour != 0) {
						traceRet.setTraceReponse(newPath.getName());
					}
				}
			}
		}
	}

	/**
	 * Absolute names are kept, and relative names are joined to folderReq.
	 */
	private File getPath(String folderReq, String fichReponse) {
		File oldf = new File(fichReponse);
		if (!oldf.isAbsolute()) {
			// repertoire relatif
			oldf = new File(folderReq, fichReponse);
		}
		return oldf;
	}

	/**
	 * An inner, non-static class, so each trace reads its delegate's timestamp, service folder and
	 * counter.
	 */
	public class TraceReqRetourApCV implements ITraceReqApCV {
		/**
		 * Matches 18 leading digits (14 plus 4) followed by an underscore and any remainder.
		 */
		private static final String PATTERN_TIMESTAMPCOUNT = "^[0-9]{14}[0-9]{4}[_].*";

		String codeStatut = "";
		String typeVitale = "";
		String timestampcount;// Genere un nom unique de répertoire par requête
		String traceReponse;// alternative automatique
		ILigne<?> lReqApCV;// requete extraite depuis les réponses APCV
		ListGroupData lstGrp = new ListGroupData();

		public TraceReqRetourApCV() {
			// The outer timestamp followed by the four-digit counter, so a 14-digit timestamp with
			// count 7 ends in "0007".
			this.timestampcount = DelegateRetourApCV.this._timestamp + getCountStr();
		}

		public void setCodeStatut(String statut) {
			this.codeStatut = statut;
		}

		public void setTypeCarte(String type) {
			this.typeVitale = type;
		}

		public void setTraceReponse(String traceRep) {
			this.traceReponse = traceRep;
		}

		/**
		 * Each call appends groups, and a conversion failure leaves lstGrp unchanged.
		 */
		public void setRetourCarte(ArrayList<ByteArray> retCarte) {
			try {
				lstGrp.addAll(new SSVUtil().conversionTrace(retCarte));
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
			}
		}

		public void extractTrace(ILigne<?> lReq, ByteArray encoded) {
			this.lReqApCV = lReq;
			String fichierRequete = getTraceFichierRequete();
			String nameRequete = new File(fichierRequete).getPath();
			// The test runs on the File path form, but the 18 characters are cut from the raw
			// name; "123456789012340007_x" yields "123456789012340007".
			if (nameRequete.matches(PATTERN_TIMESTAMPCOUNT)) {
				// The 18-digit timestamp-count that starts the request file name replaces the generated
				// value.
				this.timestampcount = fichierRequete.substring(0, 18);
			}
			// The zipped trace is unpacked into the service folder only when it is present and
			// non-empty.
			if (encoded != null && encoded.length() != 0) {
				ZipTrace.extractTrace(this.getTraceFolderService(), encoded);
			}
		}

		public void emptyTrace(ILigne<?> lReq) {
			this.lReqApCV = lReq;
		}

		// ####################################### getter
		@Override
		public String getCodeStatut() {
			return codeStatut;
		}

		@Override
		public String getMessageID() {
			return (lReqApCV == null ? "" : lReqApCV.getValueString("MessageID"));
		}

		@Override
		public String getTimeStamp() {
			// Before a row is attached, the outer timestamp stands in for DateHeureRequeteApCV.
			return (lReqApCV == null ? DelegateRetourApCV.this._timestamp
					: lReqApCV.getValueString("DateHeureRequeteApCV"));
		}

		@Override
		public String getTimeStampCount() {
			return this.timestampcount;
		}

		@Override
		public String getTraceFolderService() {
			return DelegateRetourApCV.this.folderService.getPath();
		}

		@Override
		public String getTraceFichierRequete() {
			return (lReqApCV == null ? "" : lReqApCV.getValueString("FichierSoapIn"));
		}

		@Override
		public String getTraceFichierReponse() {
			// A name set by saveTrace takes precedence over the row's FichierSoapOut.
			return (traceReponse != null ? traceReponse
					: (lReqApCV == null ? "" : lReqApCV.getValueString("FichierSoapOut")));
		}

		/**
		 * Both arguments are ignored and the folder resolved at construction is returned.
		 */
		@Override
		public String getTraceFolderReponse(String folderData, String numeroPS) {
			return DelegateRetourApCV.this.getTraceFolderReponse();
		}

		@Override
		public String getTraceFolderIndex(String folderData, String numeroPS) {
			return DelegateRetourApCV.this.getTraceFolderIndex();
		}

		@Override
		public boolean hasTrace() {
			return true;
		}

		@Override
		public String traceInfoSOAP() {
			return ApCVUtil.detailInfoReqSOAP(getMessageID(), getTimeStamp());
		}

		@Override
		public void loadCasReponse(String cas, boolean extern) {
		}

		@Override
		public ListGroupData getLstGrpReponse() {
			return this.lstGrp;
		}

		@Override
		public String getTypeVitale() {
			return this.typeVitale;
		}
	}

	/**
	 * If reading the ini fails, folder stays null and is still passed to getFolderINS.
	 */
	private File getFolderService(File folderService, String folderData, String numeroPS, String timestamp) {
		String folder = null;
		try {
			folder = ApCVIniManager.getInstance().getApCVIni().getSectionApCV().getFolderService();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
		return INSUtil.getFolderINS(folderService, folderData, folder, numeroPS, timestamp);
	};

	private File getFolderReponse(File folderReponse, String folderData, String numeroPS, String timestamp) {
		String folder = null;
		try {
			folder = ApCVIniManager.getInstance().getApCVIni().getSectionApCV().getFolderReponse();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
		return INSUtil.getFolderINS(folderReponse, folderData, folder, numeroPS, timestamp);
	};

	private File getFolderIndex(File folderIndex, String folderData, String numeroPS, String timestamp) {
		String folder = null;
		try {
			folder = ApCVIniManager.getInstance().getApCVIni().getSectionApCV().getFolderIndex();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
		return INSUtil.getFolderINS(folderIndex, folderData, folder, numeroPS, timestamp);
	}
}
