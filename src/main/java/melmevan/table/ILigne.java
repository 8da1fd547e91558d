package melmevan.table;

/**
 * One row of a table.
 */
public interface ILigne<T> {
	/**
	 * The cell of the named column, "" when empty; null when the table has no such column.
	 */
	String getValueString(String col);

	String getValueString(int col);

	void setValueString(String col, String value);

	Object[] getLigne();
}
