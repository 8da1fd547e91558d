package melmevan.monitor.table;

import melmevan.table.ILigne;
import melmevan.table.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CheckTable {
	/**
	 * True when both tables have the same headers and the same rows, in any order.
	 */
	public boolean compare(Table<?> a, Table<?> b) {
		return Arrays.equals(a.getEntetes(), b.getEntetes()) && rows(a).equals(rows(b));
	}

	private static List<String> rows(Table<?> t) {
		List<String> l = new ArrayList<String>();
		for (ILigne<?> ligne : t.getLignes())
			l.add(Arrays.toString(ligne.getLigne()));
		Collections.sort(l);
		return l;
	}
}
