/*
 * Drives the per-app filter screens through their real UI. longPress picks a context-menu item on
 * a list row, open starts a filter screen for a package, answer fills and confirms whichever
 * dialog is showing, and assertRows checks that the on-screen rows and the rows stored for that
 * package agree in order. row is static so AccessibilityServiceTest can seed filters with it. The
 * helpers idle the main looper after acting, so the screen has updated before the next assertion.
 */
package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FilterPreferencesTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Long-presses the row that shows preference and picks the context menu item titled item. */
    static void longPress(PreferenceActivity activity, Preference preference, String item) {
        ListView list = activity.getListView();
        int position = PreferenceActivityTest.position(list, preference);
        // Selecting and idling lays the row out. getChildAt counts only visible children, hence
        // the offset by the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu is read as an AlertDialog whose list holds the item titles.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item title equals item, so a renamed menu entry fails here rather
        // than silently doing nothing.
        throw new AssertionError("no menu item " + item);
    }

    static <T extends FilterPreferencesActivity> T open(Class<T> screen, String packageName) {
        // The package travels as an extra whose key is itself a string resource, not a fixed
        // literal.
        Intent intent = new Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.target_package_name), packageName);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static PreferenceCategory regexes(PreferenceActivity activity) {
        return (PreferenceCategory) activity.findPreference("filter_regex_list");
    }

    /** Types text into the dialog that is showing and presses OK. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(android.R.id.edit);
        (field != null ? field : (EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertRows(PreferenceCategory category, FilterRowBase[] stored, String... regexes) {
        assertEquals(regexes.length, category.getPreferenceCount());
        assertEquals(regexes.length, stored.length);
        for (int i = 0; i < regexes.length; i++) {
            assertEquals(regexes[i], category.getPreference(i).getTitle());
            assertEquals(regexes[i], stored[i].Regex);
        }
    }

    static FilterRowBase row(String regex) {
        FilterRowBase row = new FilterRowBase();
        row.Regex = regex;
        return row;
    }

    @Test
    public void longPressOpensEachFilterScreenForThatPackage() {
        new TitleDBHelper(context).insert("com.example.alpha", row("Sale.*"));
        new TextDBHelper(context).insert("com.example.alpha", row(".*spam.*"));
        PreferenceActivityTest.install("com.example.alpha", "Alpha");
        CustomNotifierPreferenceActivity settings = PreferenceActivityTest.open(false);
        Preference alpha = settings.findPreference("com.example.alpha");

        longPress(settings, alpha, "Title Filter");
        Intent title = shadowOf(settings).getNextStartedActivity();
        assertEquals(TitleFilterPreferences.class.getName(), title.getComponent().getClassName());
        assertEquals("Sale.*", regexes(Robolectric.buildActivity(TitleFilterPreferences.class, title).setup().get())
                .getPreference(0).getTitle());

        longPress(settings, alpha, "Text Filter");
        Intent text = shadowOf(settings).getNextStartedActivity();
        assertEquals(TextFilterPreferences.class.getName(), text.getComponent().getClassName());
        PreferenceCategory textRows = regexes(Robolectric.buildActivity(TextFilterPreferences.class, text).setup().get());
        assertEquals(1, textRows.getPreferenceCount());
        assertEquals(".*spam.*", textRows.getPreference(0).getTitle());

        // A package with no stored filters opens with an empty list, and the title rows of
        // com.example.alpha do not leak into it.
        assertEquals(0, regexes(open(TitleFilterPreferences.class, "com.example.beta")).getPreferenceCount());
    }

    @Test
    public void addEditAndDeleteRegexes() {
        TitleDBHelper table = new TitleDBHelper(context);
        TitleFilterPreferences screen = open(TitleFilterPreferences.class, "com.example.alpha");
        PreferenceCategory rows = regexes(screen);

        for (String regex : new String[] {"a.*", "", "b.*", "a.*"}) {
            screen.findViewById(R.id.add_filter).performClick();
            answer(regex);
        }
        // Of four entries only two are kept: the empty string and the second "a.*" are rejected.
        assertRows(rows, table.getRows("com.example.alpha"), "a.*", "b.*");

        PreferenceActivityTest.click(screen, rows.getPreference(0));
        answer("c.*");
        PreferenceActivityTest.click(screen, rows.getPreference(1));
        answer("c.*");
        // Editing row 1 to "c.*", which row 0 already holds, is rejected, so that row stays "b.*".
        assertRows(rows, table.getRows("com.example.alpha"), "c.*", "b.*");

        longPress(screen, rows.getPreference(0), "Delete");
        assertRows(rows, table.getRows("com.example.alpha"), "b.*");
        // Title filters are stored apart from text filters, so these edits leave the text table
        // empty for the package.
        assertEquals(0, new TextDBHelper(context).getRows("com.example.alpha").length);
    }
}
