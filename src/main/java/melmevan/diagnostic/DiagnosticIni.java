package melmevan.diagnostic;

import melmevan.monitor.configuration.SectionRunModule;
import melmevan.monitor.configuration.SectionTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed diagnostic.ini: the task sections [TASK1], [TASK2], ... and the diagnostic-module
 * sections [DIAGNOSTIC1], [DIAGNOSTIC2], ...
 */
public class DiagnosticIni {
	List<SectionTask> task = new ArrayList<SectionTask>();
	List<SectionRunModule> diagnostic = new ArrayList<SectionRunModule>();

	public List<SectionTask> getTasks() {
		return task;
	}

	public List<SectionRunModule> getDiagnostics() {
		return diagnostic;
	}
}
