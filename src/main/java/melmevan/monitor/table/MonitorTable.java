package melmevan.monitor.table;

import melmevan.exception.ExceptionMelmevan;
import melmevan.service.IListManager;
import melmevan.service.ServiceManager;
import melmevan.table.ILigne;
import melmevan.table.Table;

/**
 * A monitored table, loaded once through its request; its key columns default to the first header.
 */
public class MonitorTable {
	private static final String ZIP_TABLE = "table/";

	private final String id;
	private final String request;
	private final String zipFolder;
	private String[] cols;
	private Table<?> cache;
	private boolean change;

	public MonitorTable(String id, String request, String zipFolder) {
		this.id = id;
		this.request = request;
		this.zipFolder = zipFolder;
	}

	/**
	 * From a row of the monitor list: CodeInterne, Requete and Cle (key columns, comma-separated).
	 */
	public static MonitorTable create(ILigne<?> def) {
		MonitorTable mt = new MonitorTable(def.getValueString("CodeInterne"), def.getValueString("Requete"), ZIP_TABLE);
		mt.setCol(def.getValueString("Cle").split(","));
		return mt;
	}

	public Table<?> getCache() throws ExceptionMelmevan {
		if (cache == null)
			cache = ((IListManager) ServiceManager.getInstance().get(IListManager.class)).getList(request);
		return cache;
	}

	public void setCol(String[] cols) {
		this.cols = cols;
	}

	/**
	 * The entry name in the zip.
	 */
	public String getIdCSV() {
		return zipFolder + id + ".csv";
	}

	public DiffTable compare(Table<?> previous) throws ExceptionMelmevan {
		Table<?> t = getCache();
		return new DiffTable(previous, t, cols != null ? cols : new String[] { t.getEntete(0) });
	}

	public void setChange(boolean change) {
		this.change = change;
	}
}
