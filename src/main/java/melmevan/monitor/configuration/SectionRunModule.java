package melmevan.monitor.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * One diagnostic module: its name, the module of modules.ini it runs with its arguments, the
 * numbers of the tasks it belongs to and whether it is enabled.
 */
public class SectionRunModule {
	String name;
	String module;
	String moduleArgs;
	List<String> numTask = new ArrayList<String>();
	boolean enabled;

	public String getName() {
		return name;
	}

	public String getModule() {
		return module;
	}

	public String getModuleArgs() {
		return moduleArgs;
	}

	public List<String> getNumTask() {
		return numTask;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
