/*
 * IniFile fills module from the sections MODULE1, MODULE2 and onward, and getModule picks one by
 * name.
 */
package melmevan.core.launch;

import melmevan.exception.ExceptionMelmevan;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed modules.ini: the numbered sections MODULE1, MODULE2, ...
 */
public class ModulesIni {
	List<CallModule> module = new ArrayList<CallModule>();

	/**
	 * The first module whose name matches, ignoring case; none gives an exception with code 0.
	 */
	public CallModule getModule(String name) throws ExceptionMelmevan {
		for (CallModule cm : module) {
			if (cm.getName().equalsIgnoreCase(name))
				return cm;
		}
		throw new ExceptionMelmevan("Module " + name + " absent de modules.ini", 0);
	}
}
