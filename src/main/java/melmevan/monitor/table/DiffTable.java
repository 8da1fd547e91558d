/*
 * Indexes each version's rows by a key string built from the key columns and maps it to the row's
 * full contents. A key found only after is added, one found only before is removed, and one found
 * in both with different contents is changed. Rows that share a key collapse to the last one read,
 * since put overwrites the earlier entry.
 */
package melmevan.monitor.table;

import melmevan.table.ILigne;
import melmevan.table.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows added, removed and changed between two versions of a table, matched by their key
 * columns.
 */
public class DiffTable {
	private final boolean sameEntetes;
	private final List<String> added = new ArrayList<String>();
	private final List<String> removed = new ArrayList<String>();
	private final List<String> changed = new ArrayList<String>();

	public DiffTable(Table<?> previous, Table<?> current, String[] keys) {
		sameEntetes = Arrays.equals(previous.getEntetes(), current.getEntetes());
		Map<String, String> before = rows(previous, keys);
		Map<String, String> after = rows(current, keys);
		// The LinkedHashMap keeps row order, so the report lists added and changed keys in the
		// current table's order and removed keys in the previous table's order.
		for (Map.Entry<String, String> e : after.entrySet()) {
			String old = before.get(e.getKey());
			if (old == null)
				added.add(e.getKey());
			else if (!old.equals(e.getValue()))
				changed.add(e.getKey());
		}
		for (String k : before.keySet()) {
			if (!after.containsKey(k))
				removed.add(k);
		}
	}

	private static Map<String, String> rows(Table<?> t, String[] keys) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (ILigne<?> l : t.getLignes()) {
			StringBuilder key = new StringBuilder();
			for (String k : keys)
				key.append(l.getValueString(k)).append(';');
			m.put(key.toString(), Arrays.toString(l.getLigne()));
		}
		return m;
	}

	public boolean isEqual() {
		// Changed headers alone make the tables unequal, even when every row matches.
		return sameEntetes && added.isEmpty() && removed.isEmpty() && changed.isEmpty();
	}

	public String rapport() {
		StringBuilder sb = new StringBuilder();
		if (!sameEntetes)
			sb.append("entetes modifiees\n");
		for (String k : added)
			sb.append("+ ").append(k).append('\n');
		for (String k : removed)
			sb.append("- ").append(k).append('\n');
		for (String k : changed)
			sb.append("* ").append(k).append('\n');
		return sb.toString();
	}
}
