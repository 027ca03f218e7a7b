/**
 * Turns a millisecond count since 1970 into a date and/or time string, with the layouts chosen by
 * the format bit flags. The static format methods build a throwaway instance whose constructor
 * calls setTime. setTime shifts the seconds by a whole-hour zone offset and splits off the hour,
 * minute and second. It then walks years from 1970, and months through the shared DAYS_PER_MONTH
 * table, to fill the public fields. toString appends every layout whose bit is set.
 */
public final class DateTimeFormat
{
	public static final String[] MONTH_NAMES;
	
	private static final int[] DAYS_PER_MONTH;
	
	/**
	 * Left-pads with zeros to at least two characters, so 7 gives "07" and 42 is unchanged.
	 */
	private static final String padTwoDigits(long number)
	{
		String string = String.valueOf(number);
		while (string.length() < 2)
		{
			string = new StringBuffer("0").append(string).toString();
		}
		return string;
	}
	
	public int year;
	public int month;
	public int dayOfYear;
	public int dayOfMonth;
	public int hour;
	public int minute;
	public int second;
	// bit flags: 0x1 d/m/y, 0x2 m/d/y, 0x4 day month-name year, 0x8 month-name day year, 0x10 time
	public int format;
	public boolean daylightSaving;
	
	private DateTimeFormat(long millis, int timeZoneOffset, int format)
	{
		// daylightSaving must be assigned before setTime, which reads it; the default flags are
		// replaced at once by setTime's argument.
		this.format = 0x11;
		this.daylightSaving = false;
		setTime(millis, timeZoneOffset, format);
	}
	
	private void reset()
	{
		this.year = 0;
		this.month = 0;
		this.dayOfYear = 0;
		this.dayOfMonth = 0;
		this.hour = 0;
		this.minute = 0;
		this.second = 0;
		this.format = 0x11;
	}
	
	private boolean setTime(long millis, int timeZoneOffset, int format)
	{
		try
		{
			this.format = format;
			// Works in seconds; timeZoneOffset counts hours, so an offset of 2 adds 7200.
			long timestamp = millis / 1000 + 3600L * timeZoneOffset;
			if (this.daylightSaving)
			{
				timestamp += 3600;
			}
			// Example: 90061 seconds gives days 1 and 3661 left over, which splits into hour 1,
			// minute 1 and second 1.
			long days = timestamp / 86400;
			timestamp -= 86400L * days;
			this.hour = formatDate(timestamp / 3600);
			timestamp -= 3600L * this.hour;
			this.minute = formatDate(timestamp / 60);
			timestamp -= 60L * this.minute;
			this.second = formatDate(timestamp);
			this.year = 1970;
			// Subtracts whole years, counting each year divisible by 4 as 366 days, until days is
			// the zero-based day of the year.
			while (days >= (this.year % 4 == 0 ? 366 : 365))
			{
				days -= (this.year % 4 == 0 ? 366 : 365);
				this.year += 1;
			}
			this.dayOfYear = formatDate(days);
			this.month = 0;
			int dayOfMonth = 1;
			int month = 0;
			int dayOfYear = this.dayOfYear;
			if (this.year % 4 == 0)
			{
				DAYS_PER_MONTH[1] = 29;
			}
			else
			{
				DAYS_PER_MONTH[1] = 28;
			}
			// Subtracts month lengths until the remainder fits. For example, day of year 40 with a
			// 28-day February leaves 9 after January, giving month index 1 and dayOfMonth 10.
			for (int monthIndex = 0; monthIndex <= 11; monthIndex++)
			{
				month = DAYS_PER_MONTH[monthIndex];
				if (dayOfYear < month)
				{
					this.month = monthIndex;
					dayOfMonth = dayOfYear + 1;
					break;
				}
				dayOfYear -= month;
			}
			this.dayOfMonth = dayOfMonth;
			// Stored 1-based; toString subtracts 1 again to index MONTH_NAMES.
			this.month += 1;
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including an int overflow in formatDate's Integer.parseInt, zeroes the
			// fields and restores the default flags.
			e.printStackTrace();
			reset();
		}
		return false;
	}
	
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// Set flags append their layouts in flag order, with nothing between date layouts. Only
		// the time part gets a leading space, and only when another bit is set alongside 0x10.
		if ((this.format & 0x1) == 1)
		{
			buffer.append(new StringBuffer(String.valueOf(this.dayOfMonth)).append("/").append(this.month).append("/").append(
					this.year).toString());
		}
		if ((this.format & 0x2) == 2)
		{
			buffer.append(new StringBuffer(String.valueOf(this.month)).append("/").append(this.dayOfMonth).append("/").append(
					this.year).toString());
		}
		if ((this.format & 0x4) == 4)
		{
			buffer.append(new StringBuffer(String.valueOf(this.dayOfMonth)).append(" ").append(MONTH_NAMES[this.month - 1])
					.append(" ").append(this.year).toString());
		}
		if ((this.format & 0x8) == 8)
		{
			buffer.append(new StringBuffer(String.valueOf(MONTH_NAMES[this.month - 1])).append(" ").append(this.dayOfMonth)
					.append(" ").append(this.year).toString());
		}
		if ((this.format & 0x10) == 16)
		{
			if (this.format > 16)
			{
				buffer.append(" ");
			}
			buffer.append(new StringBuffer(String.valueOf(padTwoDigits(this.hour))).append(":").append(padTwoDigits(this.minute))
					.append(":").append(padTwoDigits(this.second)).toString());
		}
		return buffer.toString();
	}
	
	private static int formatDate(long unformattedDate)
	{
		String string = String.valueOf(unformattedDate);
		return Integer.parseInt(string);
	}
	
	public static String format(long millis, int timeZoneOffset, int format)
	{
		DateTimeFormat dateTimeFormat = new DateTimeFormat(millis, timeZoneOffset, format);
		return dateTimeFormat.toString();
	}
	
	public static String formatTimestamp(String timestamp, int timeZoneOffset, int format)
	{
		long millis = Utils.parseLongOr(timestamp, 0L);
		// Only positive values are scaled from seconds to milliseconds; zero and negatives pass
		// through unchanged.
		if (millis > 0)
		{
			millis *= 1000;
		}
		return format(millis, timeZoneOffset, format);
	}
	
	static
	{
		MONTH_NAMES = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		DAYS_PER_MONTH = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	}
}
