/*
 * Runs the diagnostic launcher as a whole program on a temporary working folder and judges it by
 * what it leaves behind. folder() writes modules.ini, diagnostic.ini and one folder per module
 * whose shell command leaves marker files. Each test asserts on those files and on log/export.log.
 * The first test runs the tasks once in the foreground. The other two start the launcher as a
 * separate service process, let it run, then terminate it.
 */
package melmevan.diagnostic;

import melmevan.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StartRunDiagnosticTest {
	@TempDir
	Path tmp;

	/** Modules a, b, c each write a file in their folder; b also takes the lock; c is in task 2 alone. */
	File folder(String tasks, int enabledC) throws Exception {
		File dir = Launch.folder(tmp);
		for (String m : new String[] { "a", "b", "c" })
			new File(dir, m).mkdir();
		// b's script writes its own shell PID to diagLecteur.lock before touching ran, then sleeps
		// 20 s, so a test can tell b has started and can later end it by that PID.
		Files.writeString(new File(dir, "b/lock.sh").toPath(), "echo $$ > diagLecteur.lock\ntouch ran\nsleep 20\n");
		Files.writeString(new File(dir, "modules.ini").toPath(), "[MODULE1]\nName=update\nDir=.\nCommand=true\n"
				+ "[MODULE2]\nName=a\nDir=a\nCommand=touch ran\n[MODULE3]\nName=b\nDir=b\nCommand=sh lock.sh\n"
				+ "[MODULE4]\nName=c\nDir=c\nCommand=touch ran\n");
		// Within a task the diagnostics keep file order, so task 2 holds da, then dc, then db, and
		// the first test relies on that order; dx names a module that modules.ini lacks.
		Files.writeString(new File(dir, "diagnostic.ini").toPath(), tasks
				+ "[DIAGNOSTIC1]\nName=da\nModule=a\nModuleArgs=arg\nNumTask=1,2\nEnabled=1\n"
				+ "[DIAGNOSTIC2]\nName=dc\nModule=c\nNumTask=2\nEnabled=" + enabledC + "\n"
				+ "[DIAGNOSTIC3]\nName=db\nModule=b\nNumTask=2,3\nEnabled=1\n"
				+ "[DIAGNOSTIC4]\nName=dx\nModule=inconnu\nNumTask=1\nEnabled=1\n");
		return dir;
	}

	/**
	 * The 60 s limit fails the test rather than letting it hang if the run waits on a module such
	 * as b, whose script sleeps 20 s.
	 */
	@Test
	@Timeout(60)
	void runsEachTaskOnceAndStopsAtADisabledModule() throws Exception {
		File dir = folder("[TASK1]\n[TASK2]\n", 0);
		// dx names no module of modules.ini: it is logged and the run goes on
		assertEquals(0, Launch.modules(dir, "diagnostic"));
		assertTrue(Launch.read(new File(dir, "log/export.log")).contains("Module inconnu absent de modules.ini"));
		assertTrue(new File(dir, "a/ran").exists());
		// a/arg can only appear if ModuleArgs is added to the command, turning touch ran into
		// touch ran arg.
		assertTrue(new File(dir, "a/arg").exists());
		assertFalse(new File(dir, "c/ran").exists());
		// db comes after the disabled dc in task 2, so a missing b/ran shows the task stopped at
		// dc; with enabledC=0, c itself never ran.
		assertFalse(new File(dir, "b/ran").exists());
	}

	@Test
	void serviceSchedulesTasksThenSendsQuitToAModuleHoldingItsLock() throws Exception {
		// task 2 is past its last day: never scheduled; task 3 runs b last
		File dir = folder("[TASK1]\nDelaiSec=60\n[TASK2]\nDelaiSec=60\nFin=20000101\n[TASK3]\nInitialDelaiS=1\nDelaiSec=60\n", 1);
		Process p = Launch.start(dir, "melmevan.core.launch.LaunchModules", "diagnostic", "service");
		File lock = new File(dir, "b/diagLecteur.lock");
		// Polls up to 100 times at 100 ms, about 10 s, until b has written its PID, which shows
		// task 3 has reached b.
		for (int i = 0; i < 100 && lock.length() == 0; i++)
			Thread.sleep(100);
		// The quit file and the Arret du service log line are expected after destroy(), so the
		// service's stop handling must run on this termination.
		p.destroy();
		p.waitFor();
		// b's shell may still be sleeping, so it is ended by PID to keep it from outliving the
		// test; if b never wrote its PID, reading or parsing the lock throws and the test errors.
		ProcessHandle.of(Long.parseLong(Files.readString(lock.toPath()).trim())).ifPresent(ProcessHandle::destroy);
		assertTrue(new File(dir, "a/ran").exists());
		assertTrue(new File(dir, "b/ran").exists());
		assertTrue(new File(dir, "b/quit").exists());
		// c belongs only to task 2, whose Fin day is long past, so it is never scheduled even
		// though enabledC is 1 here.
		assertFalse(new File(dir, "c/ran").exists());
		assertTrue(Launch.read(new File(dir, "log/export.log")).contains("Diagnostic :Arret du service"));
	}

	@Test
	void tasksDueAtTheSameMomentEachLaunchTheirOwnModule() throws Exception {
		// Eight tasks, each with its own module and all due after 1 s and then every 1 s, fall due
		// together. This checks that no task launches another task's module.
		File dir = Launch.folder(tmp);
		StringBuilder modules = new StringBuilder(), diagnostics = new StringBuilder();
		for (int i = 1; i <= 8; i++) {
			new File(dir, "m" + i).mkdir();
			Files.writeString(new File(dir, "m" + i + "/run.sh").toPath(), "echo m" + i + " >> ../runs.txt\n");
			modules.append("[MODULE" + i + "]\nName=m" + i + "\nDir=m" + i + "\nCommand=sh run.sh\n");
			diagnostics.append("[TASK" + i + "]\nInitialDelaiS=1\nDelaiSec=1\n[DIAGNOSTIC" + i + "]\nName=d" + i + "\nModule=m" + i
					+ "\nNumTask=" + i + "\nEnabled=1\n");
		}
		Files.writeString(new File(dir, "modules.ini").toPath(), modules.toString());
		Files.writeString(new File(dir, "diagnostic.ini").toPath(), diagnostics.toString());
		Process p = Launch.start(dir, "melmevan.core.launch.LaunchModules", "diagnostic", "service");
		Thread.sleep(4000);
		p.destroy();
		p.waitFor();
		String log = Launch.read(new File(dir, "log/export.log"));
		List<String> runs = Files.readAllLines(new File(dir, "runs.txt").toPath());
		assertFalse(log.contains("ERROR"), log);
		for (int i = 1; i <= 8; i++) {
			// A split with limit -1 keeps the trailing empty piece, so the piece count minus one
			// equals the number of occurrences. For example, a log holding ":d3:Execution tache"
			// twice splits into 3 pieces, giving 2.
			long launched = log.split(":d" + i + ":Execution tache", -1).length - 1;
			long ran = Collections.frequency(runs, "m" + i);
			// ran may fall short of launched when a launch just before destroy() had not yet
			// appended its line. The test fails if a module never ran or ran more often than its
			// task logged a launch.
			assertTrue(ran > 0 && ran <= launched, "m" + i + " ran " + ran + " for " + launched + " launches\n" + log);
		}
	}
}
