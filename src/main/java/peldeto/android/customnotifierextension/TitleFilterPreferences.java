/*
 * Runs the shared filter preferences screen against the title filter helper.
 */
package peldeto.android.customnotifierextension;

import android.os.Bundle;

public class TitleFilterPreferences extends FilterPreferencesActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the helper is already set when the base onCreate
		// runs.
		DBHelper = new TitleDBHelper(this);
		super.onCreate(savedInstanceState);
	}
}
