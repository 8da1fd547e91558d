package melmevan.core.launch;

/**
 * One module of modules.ini: its name, its folder and its command line.
 */
public class CallModule {
	String name;
	String dir;
	String command;

	public String getName() {
		return name;
	}

	public String getDir() {
		return dir;
	}

	public String getCommand() {
		return command;
	}
}
