package com.torrotix.integration.origami.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This file filter only accepts those files whose names match the
 * pattern provided to the constructor. 
 */
public class RegexFileFilter 
	implements FileFilter {
	
	private Pattern pattern;
	
	public RegexFileFilter(Pattern pattern){
		super();
		this.pattern = pattern;
	}
	
	public boolean accept(File file){
		boolean result = false;
		// Only the last name component is tested, and the whole name must match, not just part of
		// it.
		Matcher matcher = pattern.matcher(file.getName());
		if (matcher.matches()){
			result = true;
		}
		return result;
	}
}
