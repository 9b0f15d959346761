/*
 * Holds a span split into days, hours, minutes, seconds and milliseconds, printing it as
 * clock-style text or totalling it in milliseconds or seconds.
 */
package archive;

import java.text.NumberFormat;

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
	
	public String toString() {
		String dur = "";
		
		// Days appear only when positive; e.g. 1 day, 2 h, 3 min, 4 s, 5 ms prints as "1
		// 02:03:04.005", while zero days gives "02:03:04.005".
		if (getDays() > 0) {
			dur += getDays() + " ";
		}
		
		NumberFormat df = NumberFormat.getIntegerInstance();
		df.setMinimumIntegerDigits(2);
		
		dur += df.format(getHours()) + ":" +
				df.format(getMinutes()) + ":" +
				df.format(getSeconds()) +".";
		
		// Milliseconds get three digits, so 5 prints as 005 and the fraction reads correctly.
		df.setMinimumIntegerDigits(3);
		dur += df.format(getMillis());
		
		return dur;
	}
	
	/**
	 * Each term is multiplied in long arithmetic, so large day counts do not overflow.
	 */
	public long toMillis() {
		return (long) millis + (seconds * 1000L) + (minutes * 60000L) + (hours * 3600000L) +
			(days * 86400000L);
	}
	
	public double toSeconds() {
		return (double) toMillis() / 1000D; 
	}
}
