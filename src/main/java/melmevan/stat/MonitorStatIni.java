package melmevan.stat;

import melmevan.monitor.configuration.SectionInbox;
import melmevan.monitor.configuration.SectionTask;

/**
 * The parsed stat.ini: [TASK], [INBOXMELMEVAN] and [TABLEMELMEVAN].
 */
public class MonitorStatIni {
	SectionInbox inboxMelmevan;
	SectionMonitorTable tableMelmevan;
	SectionTask task;

	/**
	 * The backup folder of the snapshots, the stat and logop requests with their copy functions,
	 * the monitored tables, the start of the window in days before today and whether only changed
	 * tables go into the change zip.
	 */
	public static class SectionMonitorTable {
		String backupDir;
		String copyStat;
		String tableStat;
		String[] tables = new String[0];
		String tableLogOp;
		String copyLogOp;
		int offsetJours;
		boolean modifOnly;

		public String getBackupDir() {
			return backupDir;
		}

		public String getCopyStat() {
			return copyStat;
		}

		public String getTableStat() {
			return tableStat;
		}

		public String[] getTables() {
			return tables;
		}

		public String getTableLogOp() {
			return tableLogOp;
		}

		public String getCopyLogOp() {
			return copyLogOp;
		}

		public int getOffsetJours() {
			return offsetJours;
		}

		public boolean isModifOnly() {
			return modifOnly;
		}
	}

	public SectionInbox getInboxMelmevan() {
		return inboxMelmevan;
	}

	public SectionMonitorTable getTableMelmevan() {
		return tableMelmevan;
	}

	public SectionTask getTask() {
		return task;
	}
}
