/*
 * Formats a size counted in kilobytes. Values under 1000 get KB appended; larger ones are divided
 * by the highest power of 1000 they reach and get a prefix letter from FORMAT_CHARS, rounded to a
 * whole number for a double and to one decimal for a long.
 */
package com.weltadex.dash.extras;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class KBFormat extends NumberFormat {
 
	private static final long serialVersionUID = 1L;
	final static private String FORMAT_CHARS = "MGTPE";   
	
	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo,
			FieldPosition pos) {
		StringBuffer sb ;
		if (number < 1000)
			sb = toAppendTo.append(number + "KB");
        else {	
    		int exp = (int) (Math.log(number) / Math.log(1000));  
    		char pre = FORMAT_CHARS.charAt(Math.min(FORMAT_CHARS.length() - 1, exp - 1));  
    		sb = toAppendTo.append(String.format("%.0f %cB",number / Math.pow(1000, exp), pre)); 
      }
		return sb;
	}
		
	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo,
			FieldPosition pos) {
		StringBuffer sb ;
		if (number < 1000)
			sb = toAppendTo.append(number + "KB");
        else {	
    		// For 2500000 the log base 1000 is about 2.13, so exp is 2, the letter is charAt(1),
    		// G, and the text is 2.5 GB.
    		int exp = (int) (Math.log(number) / Math.log(1000));  
    		char pre = FORMAT_CHARS.charAt(Math.min(FORMAT_CHARS.length() - 1, exp - 1));  
    		sb = toAppendTo.append(String.format("%.1f %cB",number / Math.pow(1000, exp), pre)); 
      }
		return sb;
	}

	@Override
	public Number parse(String string, ParsePosition position) {
		
		return null;
	}

}
