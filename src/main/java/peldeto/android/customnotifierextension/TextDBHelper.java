/*
 * Hands the shared filter helper base the name "text_filter".
 */
package peldeto.android.customnotifierextension;

import android.content.Context;

public class TextDBHelper extends FilterDBHelperBase {
	public TextDBHelper(final Context context) {
		super(context, "text_filter");
	}
}
