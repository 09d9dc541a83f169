package translator;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumbersHelper {
    
	/**
	 * Number-like runs: optional opening brackets, currency or sign, then digits followed by
	 * separators, units or closing brackets. This variant also allows plain spaces inside the run.
	 */
	private static final String extraCharsWithSpace = "[\\(\\[\\{\\-%$\u20ac]*([0-9]+['.,/:;=+\u00f7*\\-%$\u20ac\u00a0 ]*[\\)\\]\\}]*)++"; // units, currencies and separators
	private static final String extraChars = "[\\(\\[\\{\\-%$\u20ac]*([0-9]+['.,/:;=+\u00f7*\\-%$\u20ac\u00a0]*[\\)\\]\\}]*)++"; // units, currencies and separators
	
	private static final String numberSegmentFormat =
	"\\A[\\(\\[\\{\\-%$\u20ac]*([0-9]+['.,/:;=+\u00f7*\\-%$\u20ac\u00a0 ]*[\\)\\]\\}]*)++\\z"; // units, currencies and separators
	
	/**
	 * Tags come first in the alternation, so that a tag is matched as a whole and never searched
	 * for digits.
	 */
	private static final String numberTransferFormat = AppPreferences.tags + "|" +
	"[\\(\\[\\{\\-%$\u20ac]*([0-9]+['.,/:;=+\u00f7*\\-%$\u20ac\u00a0]*[\\)\\]\\}]*)++"; // units, currencies and separators
	
	private static Pattern numberSegmentPattern = Pattern.compile(numberSegmentFormat);
	private static Pattern numberTransferPattern = Pattern.compile(numberTransferFormat);
	/**
	 * DecimalFormat instances are cached per locale and shared. Setting the rounding mode or the
	 * minimum fraction digits on one instance also affects later calls that use the same locale.
	 */
	private static HashMap<Locale, DecimalFormat> formatMap = new HashMap<Locale, DecimalFormat>(2);
	
	private static Pattern numberPattern = Pattern.compile("([0-9]+([.,][0-9])?)++");
	private static Pattern numberSpacePattern = Pattern.compile("([0-9]+([.,\u00a0 ][0-9])?)++");
	private static Locale sourceLocale;
	private static Locale targetLocale;
	private static char decimalSeparator;
	private static char groupingSeparator;
	
	/**
	 * Changer le type de numéro permis selon la nouvelle locale
	 * @param newLocale la locale source
	 */
	public static void setSourceLocale(Locale newLocale) {
		sourceLocale = newLocale;
		if (sourceLocale != null) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(sourceLocale);
		    decimalSeparator = dfs.getDecimalSeparator();
		    groupingSeparator = dfs.getGroupingSeparator();
		}
	}
	
	public static void setTargetLocale(Locale newLocale) {
		targetLocale = newLocale;
	}
	
	/**
	 * Returns null when text is not entirely a number in the source locale. Otherwise it returns
	 * the text, reformatted for the target locale when formatnumbers is on, with the leading and
	 * trailing whitespace that was stripped put back. Example: " 3.5. " keeps " " as start and ".
	 * " as end.
	 */
	public static String isNumber(String text) {
		if (sourceLocale == null) return null;
		String start = null;
		String end = null;
		int si = 0, ei = text.length();
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (!Character.isSpaceChar(c)) {
				break;
			}
			si++;
		}
		// retirer à la fin aussi
		for (int i = ei-1; i > si; i--) {
			char c = chars[i];
			if (Character.isSpaceChar(c) || c == '.') {
				ei--;
			}
			else
				break;
		}
		if (si > 0 || ei < text.length()) {
			if (si > 0)  start = text.substring(0, si); 
			if (ei < text.length())  end = text.substring(ei); 
			text = text.substring(si, ei);
		}
		// Non-breaking spaces are removed only here, for texts longer than 3 characters that start
		// and end with a digit. Otherwise the source DecimalFormat would stop at them.
		if (AppPreferences.formatnumbers && text.length() > 3) {
			// le premier et le dernier caractère doivent être des chiffres
			char c0 = text.charAt(0);
			char c1 = text.charAt(text.length()-1);
			if (!Character.isDigit(c0) || !Character.isDigit(c1)) return null;
			
			// retirer d'abord les espaces insécables
			text = text.replace(String.valueOf('\u00A0'), "");
			text = text.replace(String.valueOf('\u202F'), "");
		}
		// get the decimal format for the source locale
		DecimalFormat numberFormat = formatMap.get(sourceLocale);
		if (numberFormat == null) {
			numberFormat = (DecimalFormat) DecimalFormat.getInstance(sourceLocale);
			formatMap.put(sourceLocale, numberFormat);
		}
		// arrondi vers zéro
	    numberFormat.setRoundingMode(RoundingMode.DOWN);

		// analyser le texte: il doit être entièrement un nombre
		ParsePosition parsePosition =new ParsePosition(0);
		Number num = numberFormat.parse(text,parsePosition);
		// The parse must consume the whole text. A partial parse such as "12abc" counts as no
		// number.
		if (parsePosition.getIndex() != text.length()) {
			return null;
		}
		if (AppPreferences.formatnumbers) {
			// voir si le nombre doit être reformaté selon la locale cible
			char[] nums = text.toCharArray();
			boolean cleanNumber = true;
			boolean lastNoDigit = false;
			boolean firstIsZero = false;
			boolean noDecimalSep = true;
			for (int i = 0; i < nums.length; i++) {
				char c = nums[i];
				if (!Character.isDigit(c)) {
					cleanNumber = false;
					if (i == nums.length-1) lastNoDigit = true;
					if (i == 1 && firstIsZero) firstIsZero = false;
					if (c == decimalSeparator) {
						noDecimalSep = false;
					}
				}
				else {
					if (i == 0 && c == '0') firstIsZero = true;
				}
			}
			// Text is left untouched when it has no decimal separator, is made only of digits,
			// ends in a non-digit, or starts with '0' followed by a digit, and also when no target
			// locale is set.
			if (noDecimalSep || cleanNumber || lastNoDigit || firstIsZero || targetLocale == null) {
				if (start != null)  text = start+text; 
				if (end != null)  text = text+end; 
				return text;
			}
			double dv = num.doubleValue();
			numberFormat = formatMap.get(targetLocale);
			if (numberFormat == null) {
				numberFormat = (DecimalFormat) DecimalFormat.getInstance(targetLocale);
				formatMap.put(targetLocale, numberFormat);
			}
		    numberFormat.setRoundingMode(RoundingMode.DOWN);
			String tn = numberFormat.format(dv);
			// si le nombre est plus long que le format, c'est qu'il a des décimales à 0 qu'il faut garder
			// attention si des milliers remplacés, il faudrait aussi les mettre dès le départ
			if (text.length() > tn.length()) {
				String z = text.substring(tn.length());
				String p = Character.toString(decimalSeparator)+"0";
				if (z.equals(p)) {
					// utiliser un format avec au moins 1 décimale
					DecimalFormat oneDecimal = (DecimalFormat) numberFormat.clone();
					oneDecimal.setMinimumFractionDigits(1);
					text = oneDecimal.format(dv);
				}
				else
					text = tn + z;
			}
			else
				text = tn;
		}
		if(start != null) {
			text = start+text;
		}
		if(end != null) 
			text = text+end;
		return text;
	}
	
	public static boolean isExtendedNumber(String num) {
		Matcher matcher = numberSegmentPattern.matcher(num.trim());
		// return whether the number is matched
		return matcher.matches();
	}
	
	/**
	 * The number groups of snum replace the number groups of ttext in order, one for one, and tags
	 * are skipped on both sides. Surplus target groups keep their own text once the source groups
	 * run out.
	 */
	public static String autoTransfer(String snum, String ttext) {
		ArrayList<String> sgroups = new ArrayList<String>();
		Matcher matcher = numberTransferPattern.matcher(snum);
		while (matcher.find()) {
			String g = matcher.group();
			if (!g.startsWith("<"))
				sgroups.add(g);
		}
		matcher = numberTransferPattern.matcher(ttext);
		StringBuffer sb = new StringBuffer();
		while (!sgroups.isEmpty() && matcher.find()) {
			String g = matcher.group();
			// les balises du texte traduit restent telles quelles
			if (!g.startsWith("<")) {
				// mettre le groupe du texte source comme valeur 
				g = sgroups.remove(0);
				boolean formatterNumber = false;
				if (AppPreferences.formatnumbers) {
					// regarder d'abord si le nombre complet est un placeable spécial: substituer cette substitution
					String ext = Placeables.getConvertedPlaceable(g);
					if (ext == null) {
						Matcher m = numberSpacePattern.matcher(g);
						StringBuffer sb2 = new StringBuffer();
						while (m.find()) {
							String ng = m.group();
							String conv = Placeables.getConvertedPlaceable(ng);
							if (conv == null) {
								String rep = formatLocaleNumber(ng);
								if (!rep.equals(ng)) formatterNumber = true; 
								m.appendReplacement(sb2, rep);
							}
							else { 
								m.appendReplacement(sb2, Matcher.quoteReplacement(conv));
								formatterNumber = true;
							}
						}
						m.appendTail(sb2);
						g = sb2.toString();
					}
					else {
						g = ext;
						formatterNumber = true;
					}
				}
				// Character replacement is skipped when a number was reformatted, so it never runs
				// on text that was just converted.
				if (AppPreferences.replaceAtTransfer && !formatterNumber) {
					g = WorkflowView.replaceCharacters(g);
				}
			}
			// g is quoted since appendReplacement treats '$' and '\' as group references, and g can
			// contain '$' from the currency class.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(g));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Returns num unchanged whenever it cannot be parsed fully, has no separators, or a locale is
	 * missing. A single non-alphanumeric character at each end, such as in "(1,5)", is removed for
	 * parsing and then put back.
	 */
	public static String formatLocaleNumber(String num) {
		// garder une chance de trouver le nombre correct
		String mn = num;
		boolean cutFirstLast = false;
		if (num.length() > 3) {
			// vérifier si 1er et dernier caractères ne sont pas lettre ou nombre et les extraire
			char c0 = num.charAt(0);
			char c1 = num.charAt(num.length()-1);
			if (!Character.isLetterOrDigit(c0) && !Character.isLetterOrDigit(c1)) {
				cutFirstLast = true;
				mn = mn.substring(1, num.length()-1);
			}
		}
		// repérer les séparateurs décimaux et de milliers selon la locale source
		char[] nums = mn.toCharArray();
		boolean cleanNumber = true;
		boolean lastNoDigit = false;
		boolean firstIsZero = false;
		boolean noDecimalSep = true;
		boolean noThousandSep = true;
		int digits = 0;
		for (int i = 0; i < nums.length; i++) {
			char c = nums[i];
			if (!Character.isDigit(c)) {
				cleanNumber = false;
				if (i == nums.length-1) lastNoDigit = true;
				if (i == 1 && firstIsZero) firstIsZero = false;
				if (c == decimalSeparator) {
					noDecimalSep = false;
				}
				if (c == groupingSeparator || c == '\u00A0') // grouping sep ou espace insécable
					noThousandSep = false;
			}
			else {
				digits++;
				if (i == 0 && c == '0') firstIsZero = true;
			}
		}
		// Digits alone, a trailing non-digit, or a leading zero with no separator right after it
		// all leave the input as it is.
		if ((noDecimalSep && noThousandSep) || cleanNumber || lastNoDigit || firstIsZero) {
			return num; // c'est juste des chiffres (ou nombre vide)
		}
		if (sourceLocale == null) return num;

		DecimalFormat dfSource = formatMap.get(sourceLocale);
		if (dfSource == null) {
			dfSource = (DecimalFormat)DecimalFormat.getInstance(sourceLocale);
			if (dfSource == null) {
				return num;
			}
			formatMap.put(sourceLocale, dfSource);
		}
		dfSource.setRoundingMode(RoundingMode.DOWN);
		
		// vérifier si espaces insécables et si oui les retirer
		String sourceNumber;
		// Non-breaking spaces are removed only when there are more than 3 digits, for example "12
		// 345".
		if (!noThousandSep && digits > 3) {
			// retirer les espaces du nombre entrant
			sourceNumber = mn.replace(String.valueOf('\u00A0'), ""); // espace insécable usuel 
			sourceNumber = sourceNumber.replace(String.valueOf('\u202F'), ""); // espace insécable fine
		}
		else
			sourceNumber = mn; // on peut garder le nombre comme ça
		ParsePosition parsePosition = new ParsePosition(0);
		Number nv = dfSource.parse(sourceNumber, parsePosition);
		int it = parsePosition.getIndex();
		if (it != sourceNumber.length()) {
			// le texte n'est pas entièrement un nombre
			return num;
		}
		else if (targetLocale == null) return num;
		
		// reformater le nombre avec la locale de traduction
		double nval = nv.doubleValue();
		DecimalFormat dfTarget = formatMap.get(targetLocale);
		if (dfTarget == null) {
			dfTarget = (DecimalFormat)DecimalFormat.getInstance(targetLocale);
			if (dfTarget == null) {
				return num;
			}
			formatMap.put(targetLocale, dfTarget);
		}
		dfTarget.setRoundingMode(RoundingMode.DOWN);
		try {
			String tn = dfTarget.format(nval);
			// si le nombre est plus long que le format, c'est qu'il a des décimales à 0 qu'il faut garder
			// attention si des milliers remplacés, il faudrait aussi les mettre dès le départ
			if (sourceNumber.length() > tn.length()) {
				String z = sourceNumber.substring(tn.length());
				String p = Character.toString(decimalSeparator)+"0";
				if (z.equals(p)) {
					DecimalFormat oneDecimal = (DecimalFormat) dfTarget.clone();
					oneDecimal.setMinimumFractionDigits(1);
					tn = oneDecimal.format(nval);
				}
				else {
					tn = tn + z;
				}
			}
			if (!cutFirstLast)
				return tn;
			char c0 = num.charAt(0);
			char c1 = num.charAt(num.length()-1);
			tn = Character.toString(c0) + tn + Character.toString(c1);
			return tn;
		}
		catch (ArithmeticException ex) {
			return num;
		}
	}
	
	public static Pattern getNumberPattern() {
		return numberPattern;
	}
	
	/**
	 * An empty string counts as numeric and returns true.
	 */
	public static boolean isNumeric(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Demonstration code only: it removes the French grouping separator and prints the value
	 * formatted for the US locale.
	 */
	public static void main(String[] args) {
		String s = "345\u202f987.246";
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.FRENCH);
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		char thousandSep = symbols.getGroupingSeparator();
		s = s.replace(String.valueOf(thousandSep), "");
		double d = Double.parseDouble(s);
		System.out.println(d);
		DecimalFormat dff = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
		ParsePosition parsePosition = new ParsePosition(0);
		Number num = df.parse(s, parsePosition);
		num.doubleValue();
		String sn = dff.format(d);
		System.out.println(sn);
	}
}
