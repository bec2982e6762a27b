package com.renrevik.util.flashtrax;

import java.util.regex.Pattern;

/**
 * A regular expression and the text that replaces each of its matches.
 */
public class PatternReplacement {

	private final Pattern pattern;
	private final String replacement;

	/**
	 * @param pRegex
	 * @param pReplacement
	 *            may refer to groups of pRegex as $1, $2, ...
	 */
	public PatternReplacement(String pRegex, String pReplacement) {
		// The regex is compiled once, so an invalid one throws PatternSyntaxException here, not on
		// use.
		pattern = Pattern.compile(pRegex);
		replacement = pReplacement;
	}

	/**
	 * @param pInput
	 * @return pInput with every match replaced
	 */
	public String replaceAll(String pInput) {
		// In the replacement, '$' and backslash are special; a literal dollar sign must be
		// escaped.
		return pattern.matcher(pInput).replaceAll(replacement);
	}
}
