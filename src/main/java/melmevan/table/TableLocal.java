package melmevan.table;

/**
 * An in-memory table.
 */
public class TableLocal extends Table<Object> {
	public TableLocal(String[] entetes) {
		super(entetes);
	}

	/**
	 * A table with the model's headers and no row.
	 */
	public TableLocal(Table<?> model) {
		super(model.getEntetes());
	}
}
