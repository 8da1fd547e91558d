package melmevan.lecteur.serveur.traitement.apcv;

import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the segments of an ApCV request by group name: the invoice groups and signatures already
 * there, the ApCV context (APCV_*), the Vitale segments (VITALE*), the PS card (CARTEPS*), the PS
 * assertion (ASSERTIONPS), and the segments to format, which are all the others.
 */
public class ExtractCmdApCV {
	private static final List<String> SIGNER = List.of("FSESEC", "DRESEC", "SIGNFSEAPCV", "SIGNDREAPCV", "OCCURFACT");

	private final List<ByteArray> lstFormater = new ArrayList<ByteArray>();
	private final List<ByteArray> lstSigner = new ArrayList<ByteArray>();
	private final List<ByteArray> lstVitale = new ArrayList<ByteArray>();
	private final ListGroupData lstCtxAPCV = new ListGroupData();
	private final ListGroupData lstCartePS = new ListGroupData();
	private ByteArray assertionPS;

	public void extractCmd(List<ByteArray> l) {
		for (ByteArray s : l) {
			String name = s.split((byte) '|')[0].convertToString();
			if (SIGNER.contains(name))
				lstSigner.add(s);
			else if (name.startsWith("APCV_"))
				lstCtxAPCV.add(new GroupData(s));
			else if (name.startsWith("VITALE"))
				lstVitale.add(s);
			else if (name.startsWith("CARTEPS"))
				lstCartePS.add(new GroupData(s));
			else if (name.equals("ASSERTIONPS"))
				assertionPS = s;
			else
				lstFormater.add(s);
		}
	}

	public List<ByteArray> getLstFormater() {
		return lstFormater;
	}

	public List<ByteArray> getLstSigner() {
		return lstSigner;
	}

	public ListGroupData getLstCtxAPCV() {
		return lstCtxAPCV;
	}

	public List<ByteArray> getLstVitale() {
		return lstVitale;
	}

	public ListGroupData getLstCartePS() {
		return lstCartePS;
	}

	/**
	 * Null when the request holds none.
	 */
	public ByteArray getAssertionPS() {
		return assertionPS;
	}
}
