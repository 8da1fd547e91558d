/*
 * Checks that SectionTask.checkFin holds with no fin set and on the fin day itself, and fails once
 * that day is past.
 */
package melmevan.monitor.configuration;

import melmevan.time.TimeManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SectionTaskTest {
	@Test
	void checkFinHoldsUntilTheLastDay() {
		SectionTask t = new SectionTask();
		assertTrue(t.checkFin());
		// fin is set directly, in the date form TimeManager.FORMAT_DATE gives.
		t.fin = TimeManager.FORMAT_DATE.currentTimeStamp();
		assertTrue(t.checkFin());
		t.fin = TimeManager.FORMAT_DATE.getTimeStamp(TimeManager.getInstance().addTimeDays(-1));
		assertFalse(t.checkFin());
	}
}
