package melmevan.filemanager.log;

/**
 * The log channels; each one is written to its own file.
 */
public enum ILogID {
	export, stat, serveur, facturation
}
