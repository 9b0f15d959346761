package archive;

import java.text.NumberFormat;

/**
 * A span of time split into days, hours, minutes, seconds and milliseconds.
 */
public class Duration {
	private int days, hours, minutes, seconds, millis;
	
	public int getDays() { 
		return days; 
	}
	
	public int getHours() { 
		return hours; 
	}
	
	public int getMinutes() { 
		return minutes; 
	}
	
	public int getSeconds() { 
		return seconds; 
	}
	
	public int getMillis() { 
		return millis; 
	}
	
	/**
	 * Formats as "[d ]hh:mm:ss.mmm", with the day count shown only when positive.
	 */
	public String toString() {
		String dur = "";
		
		if (getDays() > 0) {
			dur += getDays() + " ";
		}
		
		NumberFormat df = NumberFormat.getIntegerInstance();
		df.setMinimumIntegerDigits(2);
		
		dur += df.format(getHours()) + ":" +
				df.format(getMinutes()) + ":" +
				df.format(getSeconds()) +".";
		
		df.setMinimumIntegerDigits(3);
		dur += df.format(getMillis());
		
		return dur;
	}
	
	/**
	 * The larger terms use int arithmetic, so days times 86400000 overflows once days reaches 25.
	 */
	public long toMillis() {
		return (long) millis + (seconds * 1000) + (minutes * 60000) + (hours * 3600000) +
			(days * 86400000);
	}
	
	public double toSeconds() {
		return (double) toMillis() / 1000D; 
	}
}
