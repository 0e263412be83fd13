/*
 * Works out the trial state from a properties file in the user's home folder named by keyName, so
 * setKeyName and setDaysLimit must be called before any check. checkStatus writes the first-use
 * time on its first run and compares later runs against it. An entry added by registerKey
 * overrides the dates.
 */
package protection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The trial check. Its record, the first-use time and any registration, lies in a file named by
 * the key name in the user's home folder.
 */
public class Protection {
	public static final int STATUS_TRIAL = 1;
	public static final int STATUS_EXPIRED = 2;
	public static final int STATUS_REGISTERED = 3;
	public static final int STATUS_CLOCK_BACK = 6;

	/**
	 * Milliseconds in one day: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private int daysLimit;
	private String keyName;
	private long daysUsed;

	public void setDaysLimit(int days) {
		this.daysLimit = days;
	}

	public void setKeyName(String name) {
		this.keyName = name;
	}

	private File recordFile() {
		return new File(System.getProperty("user.home"), keyName);
	}

	private Properties load() {
		Properties record = new Properties();
		File f = recordFile();
		if (f.exists()) {
			try {
				FileInputStream in = new FileInputStream(f);
				record.load(in);
				in.close();
			} catch (IOException e) {
				System.out.println("Cannot read " + f);
			}
		}
		return record;
	}

	private void save(Properties record) {
		try {
			FileOutputStream out = new FileOutputStream(recordFile());
			record.store(out, null);
			out.close();
		} catch (IOException e) {
			System.out.println("Cannot write " + recordFile());
		}
	}

	/**
	 * Registration is tested before any date, so a registered record never expires. A firstUse
	 * that does not parse counts as expired, and a clock set earlier than firstUse gives
	 * STATUS_CLOCK_BACK. Days are whole days rounded down: first use 10 days and 5 hours ago with
	 * a limit of 14 gives daysUsed 10, a trial with 4 days left, and 14 full days gives expired.
	 */
	public int checkStatus() {
		Properties record = load();
		long now = System.currentTimeMillis();
		if (record.getProperty("firstUse") == null) {
			record.setProperty("firstUse", String.valueOf(now));
			save(record);
		}
		if (record.getProperty("registered") != null) return STATUS_REGISTERED;
		long firstUse;
		try {
			firstUse = Long.parseLong(record.getProperty("firstUse"));
		} catch (NumberFormatException e) {
			return STATUS_EXPIRED;
		}
		if (now < firstUse) return STATUS_CLOCK_BACK;
		daysUsed = (now - firstUse) / DAY;
		return daysUsed < daysLimit ? STATUS_TRIAL : STATUS_EXPIRED;
	}

	/**
	 * Reads daysUsed as left by the last checkStatus, so it returns the full limit before any
	 * check.
	 */
	public int getDaysLeft() {
		return (int) (daysLimit - daysUsed);
	}

	public void registerKey(String email) {
		Properties record = load();
		record.setProperty("registered", email);
		save(record);
	}
}
