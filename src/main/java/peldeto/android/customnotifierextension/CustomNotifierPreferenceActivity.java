/*
 * Builds the extension's settings screen: fixed preferences from XML, plus one checkbox per
 * installed application, loaded on a worker thread and added on the UI thread. onCreate wires the
 * read-me and clear dialogs and the on/off duration summaries, then calls createApplicationList,
 * which shows a spinner and starts run. run sends the sorted ApplicationInfo list through
 * mHandler, whose handleMessage adds the checkboxes, prunes stale entries from the
 * "TargetApplications" preferences and dismisses the spinner. Each checkbox stores its state in
 * that file under its package name, and its context menu opens a title or text filter screen for
 * that package. The history clear runs in ClearEventsTask, off the UI thread.
 */
package peldeto.android.customnotifierextension;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomNotifierPreferenceActivity extends PreferenceActivity implements Runnable {
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_READ_ME = 1;
	private static final int DIALOG_CLEAR = 2;

	/**
	 * Item ids for the per-application context menu; onContextItemSelected treats any id other
	 * than CONTEXT_ITEM_ID_TITLE as the text filter.
	 */
	private static final int CONTEXT_ITEM_ID_TITLE = 1000;
	private static final int CONTEXT_ITEM_ID_TEXT = 1001;

	/**
	 * Spinner shown while the application list loads; created in createApplicationList, dismissed
	 * by mHandler or onDestroy, and set to null in onDestroy so that a late message is ignored.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.linear);
	    // The preference XML is found by its name at run time rather than through an R.xml
	    // constant.
	    addPreferencesFromResource(getResources().getIdentifier("preferences", "xml",this.getPackageName()));
	    getListView().setFastScrollEnabled(true);

		Preference pref = findPreference(getText(R.string.preference_key_read_me));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_READ_ME);
				return true;
			}
		});
		pref = findPreference(getString(R.string.preference_key_clear));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_CLEAR);
                return true;
            }
        });
        // When the host does not support event history, the clear option is taken off the screen,
        // so the listener set on it above never fires.
        if (!ExtensionUtils.supportsHistory(this.getIntent())) {
            pref = findPreference(getString(R.string.preference_key_clear));
            getPreferenceScreen().removePreference(pref);
        }
        // Each duration summary starts with the stored value, or CustomNotifierControl's default
        // when nothing is stored yet, and changePreferenceSummary keeps it current after edits.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        EditTextPreference onDurationPref = (EditTextPreference)findPreference(getString(R.string.preference_key_repeats_onduration));
        String onDurationValue = sharedPref.getString(getString(R.string.preference_key_repeats_onduration), CustomNotifierControl.ON_DURATION_DEFAULT);
        onDurationPref.setSummary(onDurationValue);
        onDurationPref.setOnPreferenceChangeListener(changePreferenceSummary);
        EditTextPreference offDurationPref = (EditTextPreference)findPreference(getString(R.string.preference_key_repeats_offduration));
        String offDurationValue = sharedPref.getString(getString(R.string.preference_key_repeats_offduration), CustomNotifierControl.OFF_DURATION_DEFAULT);
        offDurationPref.setSummary(offDurationValue);
        offDurationPref.setOnPreferenceChangeListener(changePreferenceSummary);
        // Long-pressing a row then calls onCreateContextMenu below.
        registerForContextMenu(this.getListView());
        this.createApplicationList();
	}

	private void createApplicationList() {
	    // Called from onCreate, so the dialog exists before onDestroy can dismiss it.
	    this.mProgressDialog = new ProgressDialog(this);
	    mProgressDialog.setMessage("Loading...");
	    this.mProgressDialog.setIndeterminate(false);
	    this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    this.mProgressDialog.show();
	    // The activity itself is the Runnable; the package query and the label sort in run happen
	    // off the UI thread while the spinner shows.
	    Thread thread = new Thread(this);
	    thread.setPriority(Thread.MAX_PRIORITY);
	    thread.start();
	}

	/**
	 * Runs on the worker thread and touches no views; the result goes to mHandler, which runs on
	 * the thread that created the activity.
	 */
	public void run() {
        PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> applicationInfoList = this.getApplicationInfoList(pm);
        // The list travels in msg.obj; handleMessage casts it back to List<ApplicationInfo>.
        Message msg = new Message();
        msg.obj = applicationInfoList;
        this.mHandler.sendMessage(msg);
	}

    /**
     * Returns every installed application with its metadata, sorted by display label through the
     * same PackageManager, so the checkboxes appear in label order.
     */
    private final List<ApplicationInfo> getApplicationInfoList(PackageManager pm) {
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        Comparator<? super ApplicationInfo> comparator = new ApplicationInfo.DisplayNameComparator(pm);
        Collections.sort(appList, comparator);
        return appList;
    }

	/**
	 * Created with no Looper argument while the activity is being built, so handleMessage runs on
	 * the UI thread and may add preferences.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A screen destroyed while the list was loading, e.g. by rotation, takes no rows.
            if (mProgressDialog == null) {
                return;
            }
            SharedPreferences pref = getSharedPreferences("TargetApplications", MODE_PRIVATE);
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> applicationInfoList = (List<ApplicationInfo>)msg.obj;

            ArrayList<String> packageNameList = new ArrayList<String>();
            // The "application_list" category must exist in the preferences XML; each checkbox is
            // appended to it in sorted order.
            PreferenceCategory category = (PreferenceCategory)getPreferenceManager().findPreference("application_list");
            for (ApplicationInfo info : applicationInfoList) {
                // The extension's own package gets no checkbox and is left out of packageNameList,
                // so any stored entry for it is removed by cleanupPreference.
                if (info.packageName.equals(getPackageName())) {
                    continue;
                }

                packageNameList.add(info.packageName);

                CheckBoxPreference checkBoxPreference = createCheckBoxPreference(pref, pm, info);
                category.addPreference(checkBoxPreference);
            }

            // Runs after the loop, so packageNameList holds every listed package. For example, if
            // TargetApplications holds true for an app that has since been uninstalled, its key is
            // absent from the list and is deleted here.
            cleanupPreference(pref, packageNameList);
            mProgressDialog.dismiss();
        }
    };

    @Override
    protected void onDestroy() {
        // The loading dialog goes with this screen, and mHandler then skips its rows.
        mProgressDialog.dismiss();
        mProgressDialog = null;
        super.onDestroy();
    }

    /**
     * Removes each key of pref that is not in packageNameList, committing each removal on its own;
     * contains is a linear search, so the cost grows with stored keys times installed packages.
     */
    private final void cleanupPreference(SharedPreferences pref, ArrayList<String> packageNameList) {
        Map<String, ?> map = pref.getAll();
        Set<String> set = map.keySet();

        for (String key : set) {
            if (packageNameList.contains(key) == false) {
                pref.edit().remove(key).commit();
            }
        }
    }

    /**
     * Builds one row: label as title, package name as summary and key, and checked state read from
     * pref, with false for packages never stored.
     */
    private final CheckBoxPreference createCheckBoxPreference(final SharedPreferences pref, PackageManager pm, ApplicationInfo info) {
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle(pm.getApplicationLabel(info));
        checkBoxPreference.setSummary(info.packageName);
        checkBoxPreference.setKey(info.packageName);
        checkBoxPreference.setChecked(pref.getBoolean(info.packageName, false));

        checkBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // The framework toggles the box before calling this listener, so isChecked gives the
            // new state, which is written under the package name; returning true marks the click
            // handled.
            public boolean onPreferenceClick(Preference pref0) {
                CheckBoxPreference checkBoxPreference0 = (CheckBoxPreference)pref0;
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(checkBoxPreference0.getKey(), checkBoxPreference0.isChecked());
                editor.commit();
                return true;
            }
        });

        return checkBoxPreference;
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // A negative position means the long press was not on a list item.
        if (info.position >= 0) {
            ListView listView = this.getListView();
            Object object = listView.getItemAtPosition(info.position);
            // Only application checkboxes get the menu; looking the key up inside
            // "application_list" excludes checkbox preferences elsewhere on the screen.
            if (object instanceof CheckBoxPreference == true) {
                PreferenceCategory category = (PreferenceCategory)this.getPreferenceManager().findPreference("application_list");
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference)object;
                Preference pref = category.findPreference(checkBoxPreference.getKey());
                if (pref != null) {
                    super.onCreateContextMenu(menu, view, menuInfo);
                    menu.setHeaderTitle("Filter Settings");
                    menu.add(0, CONTEXT_ITEM_ID_TITLE, 0, "Title Filter");
                    menu.add(0, CONTEXT_ITEM_ID_TEXT, 0, "Text Filter");
                }
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        ListView listView = this.getListView();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Menu items exist only for application checkboxes, so this cast holds for any selection
        // that reaches here.
        Object object = listView.getItemAtPosition(info.position);
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) object;
        Intent i = new Intent();
        if (CONTEXT_ITEM_ID_TITLE == item.getItemId()) {
            i.setAction("peldeto.android.customnotifierextension.TitleFilterPREFERENCES");
            i.setClass(this, TitleFilterPreferences.class);
        }
        else {
            i.setAction("peldeto.android.customnotifierextension.TextFilterPREFERENCES");
            i.setClass(this, TextFilterPreferences.class);
        }
        // The filter screen receives the application label and the package name under keys taken
        // from string resources.
        i.putExtra(this.getString(R.string.target_app_name), checkBoxPreference.getTitle());
        i.putExtra(this.getString(R.string.target_package_name), checkBoxPreference.getKey());
        this.startActivity(i);
        return true;
    }

    /**
     * Called once per id through showDialog; an unknown id is logged and yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_READ_ME:
            dialog = createReadMeDialog();
            break;
       case DIALOG_CLEAR:
            dialog = createClearDialog();
            break;
        default:
            Log.w(CustomNotifierExtensionService.LOG_TAG, "Not a valid dialog id: " + id);
        }

        return dialog;
    }

    private Dialog createReadMeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_option_read_me_txt)
               .setTitle(R.string.preference_option_read_me)
               .setIcon(android.R.drawable.ic_dialog_info)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        return builder.create();
    }

    /**
     * Asks for confirmation; only the positive button starts ClearEventsTask, so nothing is
     * deleted on "no".
     */
    private Dialog createClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_option_clear_txt)
               .setTitle(R.string.preference_option_clear)
               .setIcon(android.R.drawable.ic_input_delete)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       new ClearEventsTask().execute();
                   }
               })
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       //Dismiss -> Do nothing
                       dialog.cancel();
                   }
               });
        return builder.create();
    }

    /**
     * Delete all events from local db in background thread.
     */
    private class ClearEventsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Deletes through the extension library's NotificationUtil on the background thread;
            // the result goes to onPostExecute, which treats -1 as failure.
            return NotificationUtil.deleteAllEvents(CustomNotifierPreferenceActivity.this);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any value other than -1, including zero deleted events, shows the success toast.
            if (result != -1) {
                Toast.makeText(CustomNotifierPreferenceActivity.this, R.string.clear_success,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CustomNotifierPreferenceActivity.this, R.string.clear_failure,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Shared by both duration preferences: shows the entered text as the summary and returns true
     * so that the new value is also stored.
     */
    private Preference.OnPreferenceChangeListener changePreferenceSummary = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object obj) {
            String summary = String.valueOf(obj);
            pref.setSummary(summary);
            return true;
        }
    };
}
