/*
 * STAND-IN for the ApCV signing web service (a remote service of the health insurance, which
 * cannot be reached here). It signs each invoice group it receives over the ApCV context and the
 * Vitale data of the request, and answers SIGNFSEAPCV / SIGNDREAPCV and OCCURFACT segments. See
 * README, "Stand-ins".
 */
package melmevan.apcv.core.ws.client;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.ByteArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ServiceSignatureApCV {
	/**
	 * request: the SIGNAPCV command line, then the segments.
	 */
	public ArrayList<ByteArray> signer(List<ByteArray> request) throws ExceptionMelmevan {
		StringBuilder contexte = new StringBuilder();
		boolean apcv = false;
		boolean vitale = false;
		List<ByteArray> factures = new ArrayList<ByteArray>();
		for (ByteArray s : request.subList(1, request.size())) {
			String text = s.convertToString();
			apcv |= text.startsWith("APCV_");
			vitale |= text.startsWith("VITALE");
			if (text.startsWith("FSESEC|") || text.startsWith("DRESEC|"))
				factures.add(s);
			else if (text.startsWith("APCV_") || text.startsWith("VITALE"))
				contexte.append(text).append('\n');
		}
		if (!apcv || !vitale)
			throw new ExceptionMelmevan("Service ApCV : contexte ApCV ou donn\u00e9es Vitale absents", 3010);
		ArrayList<ByteArray> reponse = new ArrayList<ByteArray>();
		try {
			for (ByteArray f : factures) {
				MessageDigest sha = MessageDigest.getInstance("SHA-256");
				sha.update(contexte.toString().getBytes());
				String signature = Base64.getEncoder().encodeToString(sha.digest(f.getBytes()));
				reponse.add(new ByteArray((f.convertToString().startsWith("FSESEC") ? "SIGNFSEAPCV|" : "SIGNDREAPCV|") + signature));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new ExceptionMelmevan("Service ApCV : " + e, e, 3011);
		}
		reponse.add(new ByteArray("OCCURFACT|" + factures.size()));
		return reponse;
	}
}
