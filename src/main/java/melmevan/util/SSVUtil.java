package melmevan.util;

import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroup;
import melmevan.SSVFunction.SSVGroupe;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between segments NAME|field|..., parsed groups and SSV data.
 */
public class SSVUtil {
	public ListGroupData conversion(List<ByteArray> segments) {
		ListGroupData l = new ListGroupData();
		for (ByteArray s : segments)
			l.add(new GroupData(s));
		return l;
	}

	private static boolean in(ByteArray segment, int[] groupIds) {
		int numero = SSVGroupe.numero(segment.split((byte) '|')[0].convertToString());
		for (int id : groupIds) {
			if (id == numero)
				return true;
		}
		return false;
	}

	public List<ByteArray> extractGroups(List<ByteArray> source, int[] groupIds) {
		List<ByteArray> l = new ArrayList<ByteArray>();
		for (ByteArray s : source) {
			if (in(s, groupIds))
				l.add(s);
		}
		return l;
	}

	/**
	 * Each group of target with a number of groupIds that source also holds gives way to the
	 * source's groups of that number, in the place of its first one.
	 */
	public void replaceGroups(List<ByteArray> target, List<ByteArray> source, int[] groupIds) {
		for (int id : groupIds) {
			List<ByteArray> news = extractGroups(source, new int[] { id });
			int first = -1;
			for (int i = target.size() - 1; i >= 0 && !news.isEmpty(); i--) {
				if (in(target.get(i), new int[] { id })) {
					target.remove(i);
					first = i;
				}
			}
			if (first >= 0)
				target.addAll(first, news);
		}
	}

	/**
	 * The segments of an SSV data zone.
	 */
	public List<ByteArray> toSegments(byte[] raw) {
		List<ByteArray> l = new ArrayList<ByteArray>();
		for (SSVDataGroup g : SSVDataBlockSeq.read(raw).getGroups()) {
			ByteArray b = new ByteArray(SSVGroupe.nom(g.getNumero()));
			for (byte[] f : g.getFields()) {
				b.append("|");
				b.append(f);
			}
			l.add(b);
		}
		return l;
	}
}
