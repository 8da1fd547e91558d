/*
 * STAND-IN for the native SSV library and the Vitale and CPS cards it reaches (the vendor's
 * native module and card readers, which cannot be had here). It formats, encrypts, hashes and
 * signs the invoice groups FSESEC and DRESEC of the input zone for real, with Java's own
 * cryptography; the cards' keys, the CPS PIN and the encryption key come from cartes.properties
 * in the working folder. See README, "Stand-ins".
 *
 * An invoice group's fields: 0 its kind (FSE or DRE), 1 its content in Base64 (encrypted once
 * field 5 is 1), 2 the Vitale or ApCV signature, 3 the ApCV hash, 4 the CPS signature.
 */
package melmevan.SSVFunction;

import melmevan.filemanager.FileManager;
import melmevan.time.TimeManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SSVCallerNativeImpl implements SSVCaller {
	public static final int FONCTION_INCONNUE = 1;
	public static final int GROUPE_ABSENT = 2;
	public static final int CODE_PORTEUR_ERRONE = 3;
	public static final int CARTE_ABSENTE = 4;
	public static final int CLE_EXPIREE = 5;
	public static final int CLE_EXPIRE_BIENTOT = 6;
	public static final int SIGNATURE_ABSENTE = 7;

	private static final String[] FSE = { "PS", "BENEF", "ACTE" };
	private static final String[] DRE = { "PS", "BENEF", "AMC" };

	private final SSVMemoryZoneNativeImplE in;
	private final SSVMemoryZoneNativeImplS out;
	private String message = "";

	public SSVCallerNativeImpl(SSVMemoryZoneNativeImplE in, SSVMemoryZoneNativeImplS out) {
		this.in = in;
		this.out = out;
	}

	private static class Erreur extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Erreur(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int call(String function, String... params) {
		message = "";
		List<SSVDataGroup> groups = SSVDataBlockSeq.read(in.getZone(0)).getGroups();
		SSVDataBlockSeq result = new SSVDataBlockSeq();
		try {
			int ret = 0;
			switch (function) {
			case "FORMATER":
			case "FORMATERV2":
				formater(groups, params[0], result);
				break;
			case "CHIFFRER":
				ret = chiffrer(factures(groups), cartes(), result);
				break;
			case "SIGNERVITALE":
				String vitale = cle(cartes(), "vitale.cle");
				for (SSVDataGroup f : factures(groups))
					result.getGroups().add(signer(f, 2, vitale, f.getField(1)));
				break;
			case "SIGNERCPS":
				Properties cartes = cartes();
				String cle = cle(cartes, "cps.cle");
				if (!params[0].equals(cartes.getProperty("cps.pin")))
					throw new Erreur(CODE_PORTEUR_ERRONE, "code porteur de la carte CPS erron\u00e9");
				for (SSVDataGroup f : factures(groups))
					result.getGroups().add(signer(f, 4, cle, f.getField(1) + "|" + f.getField(2) + "|" + f.getField(3)));
				break;
			case "HASHFACTURE":
				for (SSVDataGroup f : factures(groups)) {
					SSVDataGroup g = copie(f);
					g.setField(3, base64(MessageDigest.getInstance("SHA-256").digest(bytes(params[0] + f.getField(1)))));
					result.getGroups().add(g);
				}
				break;
			case "AJOUTERSIGNATURE":
				ajouterSignature(groups, result);
				break;
			default:
				throw new Erreur(FONCTION_INCONNUE, "fonction inconnue " + function);
			}
			out.setZone(0, result.writeData());
			return ret;
		} catch (Erreur e) {
			message = e.getMessage();
			return e.code;
		} catch (IOException | GeneralSecurityException e) {
			message = e.toString();
			return FONCTION_INCONNUE;
		}
	}

	private static Properties cartes() throws IOException {
		Properties p = new Properties();
		try (InputStream s = new FileInputStream(FileManager.getInstance().getProgramLocation().getFile("cartes.properties"))) {
			p.load(s);
		}
		return p;
	}

	private static String cle(Properties cartes, String name) throws Erreur {
		String cle = cartes.getProperty(name, "");
		if (cle.isEmpty())
			throw new Erreur(CARTE_ABSENTE, "carte absente (" + name + ")");
		return cle;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String base64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static List<SSVDataGroup> factures(List<SSVDataGroup> groups) {
		List<SSVDataGroup> l = new ArrayList<SSVDataGroup>();
		for (SSVDataGroup g : groups) {
			if (g.getNumero() == SSVGroupe.FSESEC.numero || g.getNumero() == SSVGroupe.DRESEC.numero)
				l.add(g);
		}
		return l;
	}

	/**
	 * The last group of that number; null when absent.
	 */
	private static SSVDataGroup groupe(List<SSVDataGroup> groups, int numero) {
		SSVDataGroup found = null;
		for (SSVDataGroup g : groups) {
			if (g.getNumero() == numero)
				found = g;
		}
		return found;
	}

	private static SSVDataGroup copie(SSVDataGroup g) {
		SSVDataGroup c = new SSVDataGroup(g.getNumero());
		c.getFields().addAll(g.getFields());
		return c;
	}

	/**
	 * The FSE (type 1), the DRE (type 2) or both (type 3), each built from the input groups it
	 * needs.
	 */
	private static void formater(List<SSVDataGroup> groups, String type, SSVDataBlockSeq result) throws Erreur {
		if (!Arrays.asList("1", "2", "3").contains(type))
			throw new Erreur(FONCTION_INCONNUE, "type de facture inconnu " + type);
		if (!type.equals("2"))
			result.getGroups().add(facture(groups, SSVGroupe.FSESEC, "FSE", FSE));
		if (!type.equals("1"))
			result.getGroups().add(facture(groups, SSVGroupe.DRESEC, "DRE", DRE));
	}

	private static SSVDataGroup facture(List<SSVDataGroup> groups, SSVGroupe groupe, String kind, String[] needed) throws Erreur {
		StringBuilder content = new StringBuilder();
		for (String name : needed) {
			if (groupe(groups, SSVGroupe.numero(name)) == null)
				throw new Erreur(GROUPE_ABSENT, "groupe " + name + " absent pour la " + kind);
			for (SSVDataGroup found : groups) {
				if (found.getNumero() != SSVGroupe.numero(name))
					continue;
				content.append(name);
				for (int i = 0; i < found.getFields().size(); i++)
					content.append('|').append(found.getField(i));
				content.append('\n');
			}
		}
		SSVDataGroup f = new SSVDataGroup(groupe.numero);
		f.setField(0, kind);
		f.setField(1, base64(bytes(content.toString())));
		f.setField(5, "");
		return f;
	}

	/**
	 * Encrypts field 1 with the encryption key, unless already done; a key expired is an error, one
	 * expiring within 30 days a warning.
	 */
	private int chiffrer(List<SSVDataGroup> factures, Properties cartes, SSVDataBlockSeq result)
			throws Erreur, GeneralSecurityException {
		String cle = cle(cartes, "chiffrement.cle");
		String expiration = cartes.getProperty("chiffrement.expiration", "");
		TimeManager tm = TimeManager.getInstance();
		if (TimeManager.FORMAT_DATE.currentTimeStamp().compareTo(expiration) > 0)
			throw new Erreur(CLE_EXPIREE, "cl\u00e9 de chiffrement expir\u00e9e le " + expiration);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(bytes(cle)), 16), "AES"));
		for (SSVDataGroup f : factures) {
			SSVDataGroup g = copie(f);
			if (!"1".equals(f.getField(5))) {
				g.setField(1, base64(cipher.doFinal(bytes(f.getField(1)))));
				g.setField(5, "1");
			}
			result.getGroups().add(g);
		}
		if (TimeManager.FORMAT_DATE.getTimeStamp(tm.addTimeDays(30)).compareTo(expiration) <= 0)
			return 0;
		message = "cl\u00e9 de chiffrement expirant le " + expiration;
		return CLE_EXPIRE_BIENTOT;
	}

	private static SSVDataGroup signer(SSVDataGroup f, int field, String cle, String data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(bytes(cle), "HmacSHA256"));
		SSVDataGroup g = copie(f);
		g.setField(field, base64(mac.doFinal(bytes(data))));
		return g;
	}

	/**
	 * Puts the signature of SIGNFSEAPCV into FSESEC and that of SIGNDREAPCV into DRESEC.
	 */
	private static void ajouterSignature(List<SSVDataGroup> groups, SSVDataBlockSeq result) throws Erreur {
		for (SSVDataGroup f : factures(groups)) {
			int numero = f.getNumero() == SSVGroupe.FSESEC.numero ? SSVGroupe.SIGNFSEAPCV.numero : SSVGroupe.SIGNDREAPCV.numero;
			SSVDataGroup signature = groupe(groups, numero);
			if (signature == null)
				throw new Erreur(SIGNATURE_ABSENTE, "signature " + SSVGroupe.nom(numero) + " absente");
			SSVDataGroup g = copie(f);
			g.setField(2, signature.getField(0));
			result.getGroups().add(g);
		}
	}
}
