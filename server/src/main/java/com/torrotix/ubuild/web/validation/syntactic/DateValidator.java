package com.torrotix.ubuild.web.validation.syntactic;

import com.torrotix.integration.origami.commons.util.SynchronizedDateFormat;

import java.text.ParseException;
import java.util.Date;

public class DateValidator implements Validator{
	
	boolean nullPermitted;
	private boolean valid = false;
	protected Date value = null; 
	protected String format = null;
	
	/**
	 * The format is a date pattern; the default "dd MM yyyy" accepts input such as "05 03 2020".
	 */
	public DateValidator(boolean nullPermitted, String format) {
    	this.nullPermitted = nullPermitted;
    	this.format = format;
    }
    
    public DateValidator(boolean nullPermitted) {
    	this(nullPermitted, "dd MM yyyy");
    }
    
	@Override
	public void reset() {
		this.value = null;
		valid = false;
	}
	
	@Override
	public Object objectValue() {
		return this.value;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	public Date value() {
		return this.value;
	}
	
	/**
	 * 
	 * @param str			A <code>string</code> value.
	 * @return 				A <code>boolean</code>.
	 * 						<code>true</code> if the value is valid.
	 * 						<code>false</code> if the value is invalid.
	 */
	public boolean validate(String str) {
		// Cleared first so a failed parse or a rejected null never reports an earlier result.
		valid = false;
		
		/*
		 * Test for null value.
		 */
		if (this.nullPermitted && (str == null)) {
			valid = true;
			this.value = null;
			
		/*
		 * Test for date defined in the format.
		 */
		} else if (str != null) {
			try {
				// Determine if the parsing is throwing any exceptions
				this.value = SynchronizedDateFormat.getInstance(format).parse(str);
				valid = true;
			} catch (ParseException ex) {
				valid = false;
				ex.printStackTrace();
			}
		}
		return valid;
	}
}
