package melmevan.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A table with headers (entetes) and rows (lignes). Header names match without regard to case.
 */
public abstract class Table<T> implements Iterable<ILigne<T>> {
	private final String[] entetes;
	private final List<ILigne<T>> lignes = new ArrayList<ILigne<T>>();

	protected Table(String[] entetes) {
		this.entetes = entetes;
	}

	private class Ligne implements ILigne<T> {
		private final Object[] values;

		Ligne(Object[] values) {
			this.values = values;
		}

		public String getValueString(String col) {
			int i = indexOfEntete(col);
			return i < 0 ? null : getValueString(i);
		}

		public String getValueString(int col) {
			return values[col] == null ? "" : values[col].toString();
		}

		public void setValueString(String col, String value) {
			values[indexOfEntete(col)] = value;
		}

		public Object[] getLigne() {
			return values.clone();
		}
	}

	public String[] getEntetes() {
		return entetes;
	}

	public String getEntete(int i) {
		return entetes[i];
	}

	public int indexOfEntete(String name) {
		for (int i = 0; i < entetes.length; i++) {
			if (entetes[i].equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	public List<ILigne<T>> getLignes() {
		return lignes;
	}

	public List<ILigne<T>> getLignes(IFiltering f) {
		List<ILigne<T>> l = new ArrayList<ILigne<T>>();
		for (ILigne<T> ligne : lignes) {
			if (f.filter(ligne))
				l.add(ligne);
		}
		return l;
	}

	/**
	 * Null past the last row.
	 */
	public ILigne<T> getLignes(int i) {
		return i < lignes.size() ? lignes.get(i) : null;
	}

	public void createLine(Object[] values) {
		lignes.add(new Ligne(Arrays.copyOf(values, entetes.length)));
	}

	public int size() {
		return lignes.size();
	}

	@Override
	public Iterator<ILigne<T>> iterator() {
		return lignes.iterator();
	}
}
