package peldeto.android.customnotifierextension;

/**
 * Carries one filter row: its database id and regular expression.
 */
public class FilterRowBase {
	public long ROWID;
	public String Regex;
}
