package melmevan.monitor.table;

/**
 * The getFonction commands that copy a table through a database function.
 */
public class CopyTable {
	public static String functionCopy_Cmd(String copyFn, String table) {
		return copyFn + "|" + table;
	}

	/**
	 * With the marks the function writes on a created and on an updated row.
	 */
	public static String functionCopy_Cmd(String copyFn, String table, String created, String updated) {
		return functionCopy_Cmd(copyFn, table) + "|" + created + "|" + updated;
	}
}
