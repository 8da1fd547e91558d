/*
 * Creates the two shared log files once, when the class loads, through the Log4JManager singleton;
 * Compute.traitement writes each command error to logfile.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.log4j.adapter.Log4JManager;

/**
 * The server's logs: log/serveur.log and the invoicing log log/facturation.log.
 */
public class ServerCore {
	public static ILogFile logfile = Log4JManager.getInstance().getLogFile(ILogID.serveur, ServerCore.class);
	public static ILogFile logFacturation = Log4JManager.getInstance().getLogFile(ILogID.facturation, ServerCore.class);
}
