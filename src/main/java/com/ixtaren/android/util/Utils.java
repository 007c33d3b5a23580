package com.ixtaren.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.widget.TextView;

public class Utils
{
	/**
	 * Sets the text of the view; a null text shows as empty.
	 */
	public static void setViewText(TextView view, String text)
	{
		view.setText(text != null ? text : "");
	}

	/**
	 * Parses the backend's and Graph's dates: yyyy-MM-dd'T'HH:mm:ss with optional fraction and
	 * optional Z or +hh:mm (or +hhmm), or a plain yyyy-MM-dd. Without a zone the device's is used.
	 *
	 * @return the date, or null when the text is null or not such a date
	 */
	public static Date parseDateFromISO8601(String text)
	{
		if (text == null)
		{
			return null;
		}
		String s = text.trim();
		String pattern;
		if (s.length() == 10)
		{
			pattern = "yyyy-MM-dd";
		}
		else
		{
			s = s.replaceFirst("\\.\\d+", "");
			if (s.endsWith("Z"))
			{
				s = s.substring(0, s.length() - 1) + "+0000";
			}
			else if (s.matches(".*[+-]\\d\\d:\\d\\d$"))
			{
				s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
			}
			pattern = s.matches(".*[+-]\\d{4}$") ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setLenient(false);
		try
		{
			return format.parse(s);
		}
		catch (ParseException e)
		{
			return null;
		}
	}
}
