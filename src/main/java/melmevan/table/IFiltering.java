package melmevan.table;

/**
 * A row filter.
 */
public interface IFiltering {
	int update();

	boolean filter(ILigne<?> ligne);
}
