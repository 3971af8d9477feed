/*
 * Hands the shared filter helper base the name "title_filter".
 */
package peldeto.android.customnotifierextension;

import android.content.Context;

public class TitleDBHelper extends FilterDBHelperBase {
	public TitleDBHelper(final Context context) {
		super(context, "title_filter");
	}
}
