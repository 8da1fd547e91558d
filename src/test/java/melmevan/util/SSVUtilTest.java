/*
 * Checks SSVUtil against the SSV data form. Segments written as a group sequence must read back
 * unchanged, and invoice groups are taken out or replaced by group number. segments() and text()
 * convert between strings and ByteArray.
 */
package melmevan.util;

import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroupWriter;
import melmevan.exception.ParameterException;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SSVUtilTest {
	static List<ByteArray> segments(String... s) {
		List<ByteArray> l = new ArrayList<ByteArray>();
		for (String x : s)
			l.add(new ByteArray(x));
		return l;
	}

	static List<String> text(List<ByteArray> l) {
		List<String> t = new ArrayList<String>();
		for (ByteArray b : l)
			t.add(b.convertToString());
		return t;
	}

	@Test
	void segmentsSurviveTheSsvDataForm() throws Exception {
		SSVDataBlockSeq seq = new SSVDataBlockSeq();
		// The values include a non-ASCII letter, empty fields and a field after empty ones, and
		// all of these must survive the trip.
		List<String> in = List.of("PS|12345678|Dr \u00e9 Martin", "ACTE||", "FSESEC|FSE|QUJD||||1");
		SSVDataGroupWriter.writeGroupSeq(seq, segments(in.toArray(new String[0])));
		assertEquals(in, text(new SSVUtil().toSegments(seq.writeData())));
		// A group name the writer does not know throws ParameterException.
		assertThrows(ParameterException.class, () -> SSVDataGroupWriter.writeGroupSeq(new SSVDataBlockSeq(), segments("INCONNU|1")));
	}

	@Test
	void invoiceGroupsAreExtractedAndReplacedByNumber() {
		SSVUtil u = new SSVUtil();
		List<ByteArray> target = segments("PS|1", "FSESEC|a", "ACTE|2", "DRESEC|b", "DRESEC|c");
		// Only the segments of the given group numbers come back, in input order.
		assertEquals(List.of("FSESEC|a", "DRESEC|b", "DRESEC|c"), text(u.extractGroups(target, new int[] { 150, 160 })));
		u.replaceGroups(target, segments("DRESEC|x", "REMOTELOG|6|y"), new int[] { 150, 160 });
		// The single DRESEC replaces both DRESEC segments at the place of the first. FSESEC stays
		// because the replacement has none, and REMOTELOG is not among the numbers, so it is not
		// inserted.
		assertEquals(List.of("PS|1", "FSESEC|a", "ACTE|2", "DRESEC|x"), text(target));
		u.replaceGroups(target, segments("FSESEC|z", "DRESEC|w"), new int[] { 150, 160 });
		// A replacement holding both groups swaps each one in place.
		assertEquals(List.of("PS|1", "FSESEC|z", "ACTE|2", "DRESEC|w"), text(target));
	}
}
