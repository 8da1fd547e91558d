package melmevan.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The clock and its date formats.
 */
public class TimeManager {
	public static final Format FORMAT_DATE = new Format("yyyyMMdd");
	public static final Format FORMAT_DATE_HMS = new Format("yyyyMMddHHmmss");
	private static final TimeManager INSTANCE = new TimeManager();

	public static class Format {
		private final String pattern;

		Format(String pattern) {
			this.pattern = pattern;
		}

		public String getTimeStamp(Date d) {
			return new SimpleDateFormat(pattern).format(d);
		}

		public String currentTimeStamp() {
			return getTimeStamp(INSTANCE.getCurrentDate());
		}
	}

	public static TimeManager getInstance() {
		return INSTANCE;
	}

	public Date getCurrentDate() {
		return new Date();
	}

	public Date addTimeDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public Date addTimeDays(int days) {
		return addTimeDays(getCurrentDate(), days);
	}
}
