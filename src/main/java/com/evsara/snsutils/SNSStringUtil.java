/*
 * Small static string helpers: a guarded English plural, a null-tolerant array lookup, and parsing
 * of dash- and colon-separated date-time text into a Date using the local calendar.
 */
package com.evsara.snsutils;

import java.util.Date;
import java.util.GregorianCalendar;

import org.atteo.evo.inflector.English;

public class SNSStringUtil {

	/**
	 * Returns the word unchanged when freq is 1, when it holds anything but ASCII letters and
	 * spaces, or when its last character is not lowercase; e.g. "HP" stays "HP", and an empty word
	 * stays empty because its last character is still '\0'.
	 */
	public static String getPluralWord(String word,int freq)
	{
		if(freq == 1)
			return word;
		
		//test if word contains other characters other than english letters
		char endch = '\0';
		for(int i=0;i<word.length();i++)
		{
			endch = word.charAt(i);
			if(endch>='a' && endch<='z' || endch>='A' && endch<='Z' || endch==' ')
				continue;
			else
				return word;
		}
		
		//test if needs plural
		if(endch<'a'||endch>'z')
			return word;
		
		return English.plural(word, freq);
	}

	/**
	 * Null array or key gives false; null elements are skipped.
	 */
	public static boolean stringArrayExists(String[] array,String key)
	{
		if(array==null || key==null)
			return false;
		for(int i=0;i<array.length;i++)
		{
			if(array[i]!=null && array[i].equals(key))
				return true;
		}
		return false;
	}
	
    //返回字符串表示的0-99之间的数字
    public static int parseTwoDigitString(String str)
    {
    	// Needs a non-empty string: "7" gives 7, "07" gives 7, and "12" goes through
    	// Integer.valueOf.
    	int val = 0;
    	if(str.length() == 1)
    		val = str.charAt(0)-'0';
    	else if(str.charAt(0)=='0')
    		val = str.charAt(1)-'0';
    	else
    		val = Integer.valueOf(str);
    	return val;
    }
	
	/**
	 * Returns null for null or empty input or fewer than three dash parts; a time part is
	 * optional, e.g. "8:07" gives hour 8, minute 7, second 0.
	 */
	public static Date convertStringToDate(String dateStr)
	{
		if(dateStr==null||dateStr.length()==0)
			return null;
		
		String[] strarr = dateStr.split(" ");
		String[] numstr = strarr[0].split("-");
		
		if(numstr.length<3)
			return null;

		int year = Integer.valueOf(numstr[0]);
		int mon = SNSStringUtil.parseTwoDigitString(numstr[1]);
		int d = SNSStringUtil.parseTwoDigitString(numstr[2]);
		int hour = 0;
		int min=0;
		int sec=0;
		if(strarr.length>1)
		{
			numstr = strarr[1].split(":");
			hour = SNSStringUtil.parseTwoDigitString(numstr[0]);
			if(numstr.length>1)
				min = SNSStringUtil.parseTwoDigitString(numstr[1]);
			if(numstr.length>2)
				sec = SNSStringUtil.parseTwoDigitString(numstr[2]);
		}
		
		// Month is reduced by one because GregorianCalendar months start at 0, so "03" becomes 2.
		GregorianCalendar cal = new GregorianCalendar(year,mon-1,d,hour,min,sec);
		return cal.getTime();	
	}

}
