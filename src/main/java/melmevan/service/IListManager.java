package melmevan.service;

import melmevan.communication.priorite.PrioriteExecutorService;
import melmevan.exception.ExceptionMelmevan;
import melmevan.table.Table;

/**
 * Data access. A request is a database function id followed by its values, separated by '|';
 * "csv" lists the CSV files of the csv folder and "csv:&lt;id&gt;" reads one.
 */
public interface IListManager {
	Table<?> getList(String request) throws ExceptionMelmevan;

	/**
	 * Hands the rows of in to the copy function of fnCmd; column 0 of the result holds the keys.
	 */
	Table<?> getFonction(PrioriteExecutorService.Priority p, String fnCmd, Table<?> in) throws ExceptionMelmevan;
}
