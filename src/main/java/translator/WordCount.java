package translator;

import java.util.ResourceBundle;

/**
 * This class handles word counting. Words are counted in a very simplistic way
 * (as people sometimes would do it by hand with Word, for example): a group of
 * consecutive non-whitespace characters is considered a word
 */

public class WordCount {

	int tcharacters = 0;// with all chars, include whitespaces
	int tnowhites = 0;
	int twords = 0;
	float tprice = 0f;

	/**
	 * Default billing is 0 words for 0.0 dollars, so the price stays 0 and no billing text is
	 * shown.
	 */
	private String[] fields = { "0", "words", "0.0", "dollars" };
	int number;
	String unit;
	float amount;
	String currency;
	String wordsName= ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORDS");	
	String charactersName= ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS");	
	

	/**
	 * Reads the billing settings: number, unit, amount and currency.
	 */
	public WordCount() {

		// Billing must be exactly four whitespace-separated fields, for example "1000 words 12.5
		// EUR". Any other count falls back to the default. A non-numeric number or amount throws
		// NumberFormatException.
		String[] sfields = AppPreferences.billing.split("\\s");
		if (sfields != null && sfields.length == 4) {
			fields = sfields;
		}
		String num = fields[0];
		String am = fields[2];
		if (num != null && am != null) {
			number = Integer.parseInt(num);
			amount = Float.parseFloat(am);
			unit = fields[1];
			currency = fields[3];
		}
	}
	/**
	 * sets the count of non-whitespace characters
	 * @param c
	 */
	public void setCharsCount(int c) {
		tnowhites=c;
	}
	
	public void setAllCharsCount(int c) {
		tcharacters=c;
	}
	
	public void setWordCount(int c) {
		twords=c;
	}
		
	public int getCharsCount() {
		return tnowhites;
	}
	
	public int getAllCharsCount() {
		return tcharacters;
	}
	
	public int getWordCount() {
		return twords;
	}
	
	public String getCountMessage() {

		String billing = "";
		if (unit != null && currency != null) {

			if (unit.equals("x-characters")) {
				// With number 0 the float division gives Infinity or NaN rather than throwing.
				// Example: 2500 words at 12.5 per 1000 gives 31.25.
				tprice = (tcharacters * amount) / number;

			} else if (unit.equals("characters")) {
				tprice = (tnowhites * amount) / number;
			} else if (unit.equals("words")) {
				tprice = (twords * amount) / number;
			}
			// Rounds to 2 places, for example 31.2549 to 31.25. A price of 0 yields an empty
			// message.
			tprice = round(tprice, 2);
			if (tprice > 0) {
				String val = String.valueOf(tprice);
				billing = val + " " + currency;
			}
		}

		return billing;
	}
	/**
	 * Same formula as getCountMessage but without rounding or building text.
	 */
	public void setBilling(){//only call it when not displaying anything
		if (unit != null && currency != null) {
			if (unit.equals("x-characters")) {
				tprice = (tcharacters * amount) / number;
			} else if (unit.equals("characters")) {
				tprice = (tnowhites * amount) / number;
			} else if (unit.equals("words")) {
				tprice = (twords * amount) / number;
			}			
		}		
	}
	
	 float round(float val, int places) {
		    // The intermediate long holds val times 10^places. Very large prices lose precision in
		    // the float.
		    long factor = (long) Math.pow(10,places);
			val = val * factor;
		    long tmp = Math.round(val);
		    return (float) tmp / factor;
		}

	/**
	 * counts words
	 * 
	 * @param ctext
	 *            - the text to count
	 */
	public void doWordCount(String ctext) {
		// we need to remove the tags and entities.
		ctext = XMLHelper.parseTags(ctext);

		// Empty text after tags are stripped adds nothing to the totals.
		if (ctext == null || ctext.length() == 0) { return; }

		char[] chars = ctext.toCharArray();
		int characters = chars.length;
		int nowhites = characters;

		char space = chars[characters - 1];

		// Words are counted when whitespace ends them, so a text that does not end in whitespace
		// starts at 1 to count its last word. Example: "a b" counts as 2.
		int words = characters == 0 || space == ' ' || space == '\n' || space == '\r' || space == '\t' || space == '\u3000' || space == '\u00A0' ? 0 : 1;
		boolean word = false;
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case ' ':
			case '\n':
			case '\r':
			case '\t':
			case '\u3000':// full width space for CJK
			case '\u00A0':// no break spaces
				nowhites--;
				if (word == true) {
					words++;
					word = false;
				}
				break;
			default:
				word = true;
			}

		}
		// Totals accumulate across calls until reset.
		tcharacters += characters;
		tnowhites += nowhites;
		twords += words;
	}

	/**
	 * Counts each ideograph, fullwidth form, or listed CJK punctuation mark as one word. Other
	 * non-space characters, such as Latin letters, add to the character count only.
	 */
	public void doCJKVWordCount(String ctext) {
		ctext = XMLHelper.parseTags(ctext);

		if (ctext == null || ctext.length() == 0) { 
			return; 
		}

		char[] chars = ctext.toCharArray();
		int characters = chars.length;
		int nowhites = characters;


		int words =0;
		for (int i = 0; i < chars.length; i++) {
			char c= chars[i];
			switch (c) {
			case ' ':
			case '\n':
			case '\r':
			case '\t':
			case '\u3000':// full width space for CJK
			case '\u00A0':// no break spaces
				nowhites--;
				break;
			default:
				int codepoint=c;
				if(Character.isIdeographic(codepoint)||(c>='\uFF00'&&c<='\uFFEF')||c=='\u3001'||c=='\u3002'||c=='\u3010'||c=='\u3011'||
						c=='\u300C'||c=='\u300D'||c=='\u300E'||c=='\u300F'||c=='\u300A'||c=='\u300B'||c=='\u3008'||c=='\u3009'||c=='\u22EF'||
						c=='\u2026'||c=='\u2025'||c=='\u303D'||c=='\u301C'){words++;}
				break;
			}

		}
		tcharacters += characters;
		tnowhites += nowhites;
		twords += words;
	}

	/**
	 * Price is not cleared here and is recomputed on the next message.
	 */
	public void reset() {
		tcharacters = 0;
		tnowhites = 0;
		twords = 0;
	}

}
