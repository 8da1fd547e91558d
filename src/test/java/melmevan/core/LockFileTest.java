package melmevan.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LockFileTest {
	@TempDir
	Path tmp;

	@Test
	void aLockIsHeldWhileItsProcessRuns() throws Exception {
		String dir = tmp.toString();
		assertFalse(LockFile.testLock(dir, "diagLecteur"));
		Files.writeString(tmp.resolve("diagLecteur.lock"), ProcessHandle.current().pid() + "\n");
		assertTrue(LockFile.testLock(dir, "diagLecteur"));
		Process p = new ProcessBuilder("true").start();
		p.waitFor();
		Files.writeString(tmp.resolve("diagLecteur.lock"), Long.toString(p.pid()));
		assertFalse(LockFile.testLock(dir, "diagLecteur"));
	}
}
