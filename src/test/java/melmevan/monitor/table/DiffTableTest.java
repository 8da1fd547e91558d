/*
 * Checks the DiffTable and CheckTable comparisons of two small tables, and the CSV round trip of
 * TableTool. table() builds a Code and Libelle table from comma-separated rows.
 */
package melmevan.monitor.table;

import melmevan.table.Table;
import melmevan.table.TableLocal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DiffTableTest {
	static Table<?> table(String... rows) {
		Table<?> t = new TableLocal(new String[] { "Code", "Libelle" });
		for (String r : rows)
			t.createLine(r.split(","));
		return t;
	}

	@Test
	void reportsAddedRemovedAndChangedRowsByKey() {
		DiffTable same = new DiffTable(table("A,un", "B,deux"), table("B,deux", "A,un"), new String[] { "Code" });
		// Row order does not count, since rows are matched by the key column Code.
		assertTrue(same.isEqual());
		assertTrue(new CheckTable().compare(table("A,un", "B,deux"), table("B,deux", "A,un")));

		DiffTable diff = new DiffTable(table("A,un", "B,deux"), table("A,uno", "C,trois"), new String[] { "Code" });
		assertFalse(diff.isEqual());
		// Going from A,B to a changed A plus a new C, the report lists added keys (+), then
		// removed (-), then changed (*), each key followed by a semicolon.
		assertEquals("+ C;\n- B;\n* A;\n", diff.rapport());
		assertFalse(new CheckTable().compare(table("A,un"), table("A,uno")));
	}

	@Test
	void csvRoundTripKeepsSeparatorsQuotesAndEmptyCells() {
		Table<?> t = new TableLocal(new String[] { "Code", "Libelle" });
		// The values hold the CSV separator and double quotes, and they must come back unchanged.
		t.createLine(new Object[] { "A;1", "dit \"oui\"" });
		t.createLine(new Object[] { "B", null });
		Table<?> back = TableTool.uncompactCSV(TableTool.compactCSV(t), "t");
		assertEquals("A;1", back.getLignes(0).getValueString("Code"));
		assertEquals("dit \"oui\"", back.getLignes(0).getValueString(1));
		// The null cell comes back as an empty string.
		assertEquals("", back.getLignes(1).getValueString("Libelle"));
		// A null CSV gives an empty table with no headers.
		assertEquals(0, TableTool.uncompactCSV(null, "t").getEntetes().length);
	}
}
