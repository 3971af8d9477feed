/*
 * Edits the list of regex filters stored for one target package. onCreate reads the package name
 * from the intent extras, loads its rows through DBHelper and shows each as an EditTextPreference
 * whose EditText carries the row id as a tag. The add button, the change listener and the delete
 * context item use that id to insert, update or delete the database row and keep the list in step.
 * DBHelper is never assigned in this class, so it must be set before onCreate reaches the getRows
 * call.
 */
package peldeto.android.customnotifierextension;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

public class FilterPreferencesActivity extends PreferenceActivity {
    private String mTargetPackageName;
    /**
     * Chooses which filter table this screen edits; a null value fails at the getRows call.
     */
    protected FilterDBHelperBase DBHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        // The package name comes from an extra keyed by the target_package_name string, and all
        // rows are read and written under it.
        this.mTargetPackageName = bundle.getString(this.getString(R.string.target_package_name));
        setContentView(R.layout.filter_linear);
        addPreferencesFromResource(getResources().getIdentifier("filter_preferences", "xml",this.getPackageName()));
        registerForContextMenu(this.getListView());
        // "filter_regex_list" must be declared in the filter preferences XML; rows are appended
        // there in id order.
        PreferenceCategory category = (PreferenceCategory)this.getPreferenceManager().findPreference("filter_regex_list");
        FilterRowBase[] rows = this.DBHelper.getRows(this.mTargetPackageName);
        for (FilterRowBase row : rows) {
            EditTextPreference pref = this.createRegexPreference(this, row.ROWID, row.Regex);
            category.addPreference(pref);
        }

        Button addButton = (Button)this.findViewById(R.id.add_filter);
        // R.id.add_filter must exist in filter_linear, the layout set above.
        addButton.setOnClickListener(this.AddButtonListener);
    }

    /**
     * Opens a dialog with a blank EditText; on OK an empty entry is ignored, a duplicate regex
     * (insert returns -1) adds no row, and otherwise a row is added with the new id.
     */
    private View.OnClickListener AddButtonListener = new View.OnClickListener() {
        public void onClick(final View v) {
            final EditText editText = new EditText(v.getContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String regex = editText.getText().toString();
                    if (regex.length() == 0) {
                        return;
                    }
                    FilterRowBase row = new FilterRowBase();
                    row.Regex = regex;
                    long id = DBHelper.insert(mTargetPackageName, row);
                    if (-1 != id) {
                        PreferenceCategory category = (PreferenceCategory)getPreferenceManager().findPreference("filter_regex_list");
                        EditTextPreference pref = createRegexPreference(v.getContext(), id, regex);
                        category.addPreference(pref);
                    }
                }
            };
            builder.setTitle(R.string.filter_regex_dialog_title)
                   .setView(editText)
                   .setPositiveButton("OK", listener)
                   .setNegativeButton("Cancel", null)
                   .show();
        }
    };

    /**
     * The preference has no key, so it is identified only by the id tag on its EditText, which
     * RegexChangeListener and onContextItemSelected read back.
     */
    private final EditTextPreference createRegexPreference(Context context, long id, String regex) {
        EditTextPreference editTextPreference = new EditTextPreference(context);
        editTextPreference.setDialogTitle(R.string.filter_regex_dialog_title);
        editTextPreference.setTitle(regex);
        // setText fills the edit dialog with the current regex.
        editTextPreference.setText(regex);
        EditText editText = editTextPreference.getEditText();
        editText.setTag(Long.valueOf(id));
        editTextPreference.setOnPreferenceChangeListener(this.RegexChangeListener);
        return editTextPreference;
    }

    private Preference.OnPreferenceChangeListener RegexChangeListener = new Preference.OnPreferenceChangeListener () {
        public boolean onPreferenceChange(Preference pref, Object obj) {
            EditTextPreference editTextPreference = (EditTextPreference)pref;
            EditText editText = editTextPreference.getEditText();
            // The tag set in createRegexPreference is a Long, so this cast and unboxing match.
            long id = ((Long)editText.getTag()).longValue();
            String regex = (String)obj;
            FilterRowBase row = new FilterRowBase();
            row.Regex = regex;
            // The title and text change only when the update succeeded. When a duplicate is
            // rejected, both keep the old regex.
            boolean result = DBHelper.update(id, row);
            if (result) {
                editTextPreference.setTitle(regex);
            }
            return result;
        }
    };

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // A negative position means the press missed a list item; only regex rows get the Delete
        // item.
        if (info.position >= 0) {
            ListView listView = this.getListView();
            Object object = listView.getItemAtPosition(info.position);
            if (object instanceof EditTextPreference == true) {
                super.onCreateContextMenu(menu, view, menuInfo);
                menu.setHeaderTitle(R.string.filter_regex_dialog_title);
                // Its id is not checked in onContextItemSelected, so any selection there deletes
                // the row.
                menu.add(0, 1, 0, "Delete");
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        ListView listView = this.getListView();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Object object = listView.getItemAtPosition(info.position);
        EditTextPreference editTextPreference = (EditTextPreference) object;
        EditText editText = editTextPreference.getEditText();
        long rowId = ((Long)editText.getTag()).longValue();
        // The row leaves the list whatever delete did in the database.
        this.DBHelper.delete(rowId);
        PreferenceCategory category = (PreferenceCategory)this.getPreferenceManager().findPreference("filter_regex_list");
        category.removePreference(editTextPreference);
        return true;
    }
}
