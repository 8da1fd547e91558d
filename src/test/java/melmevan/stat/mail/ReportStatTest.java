/*
 * Checks ReportStat's row copy, which keeps only rows whose NumIDFactPS has exactly 8 characters
 * and then takes keys back into those rows. Also checks the request string built by getStatCmd.
 */
package melmevan.stat.mail;

import melmevan.table.Table;
import melmevan.table.TableLocal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReportStatTest {
	@Test
	void copiesOnlyRowsWithAnEightCharacterPsNumberThenWritesTheKeysBack() {
		Table<?> t = new TableLocal(new String[] { "IDStat", "IDLabo", "NumIDFactPS" });
		t.createLine(new Object[] { null, "L1", "12345678" });
		t.createLine(new Object[] { null, "L2", "1234567" });
		t.createLine(new Object[] { null, "L3", "123456789" });
		t.createLine(new Object[] { null, "L4", "87654321" });
		// StatModifTable is an inner class, so it is created through a ReportStat instance, here
		// built with null.
		ReportStat.StatModifTable copy = new ReportStat(null).new StatModifTable();
		Table<?> copied = copy.copyTable(t);
		// L2 (7 characters) and L3 (9) are dropped, leaving L1 and L4 in their order.
		assertEquals(2, copied.size());
		assertEquals("L4", copied.getLignes(1).getValueString("IDLabo"));

		Table<?> keys = new TableLocal(new String[] { "IDStat" });
		keys.createLine(new Object[] { "41" });
		keys.createLine(new Object[] { "42" });
		// Keys go row by row into the column of the same name, 41 to L1 and 42 to L4.
		copy.copyKeys(keys);
		assertEquals("41", copied.getLignes(0).getValueString("IDStat"));
		assertEquals("42", copied.getLignes(1).getValueString("IDStat"));
		// a key column the copy lacks goes into its first column
		Table<?> other = new TableLocal(new String[] { "Cle" });
		other.createLine(new Object[] { "7" });
		copy.copyKeys(other);
		assertEquals("7", copied.getLignes(0).getValueString(0));
		assertEquals("L1", copied.getLignes(0).getValueString("IDLabo"));
	}

	@Test
	void theStatRequestTakesItsValuesInRankOrder() {
		// The arguments are joined by | in the order given.
		assertEquals("facture.v_stat_labo|L1|12345678|20261210|20261216",
				ReportStat.getStatCmd("facture.v_stat_labo", "L1", "12345678", "20261210", "20261216"));
	}
}
