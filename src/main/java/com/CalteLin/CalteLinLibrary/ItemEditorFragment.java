/*
 * Edits the rows of one database table named by the fragment arguments: a spinner lists the
 * titles, an EditText shows the selected row's description, and menu items add, rename, delete or
 * email a row. Each edit goes to the host's onEditorState as a Bundle with a request code. The
 * result comes back through onActivityResult, which checks it and writes to the database. itemIds,
 * titles and descriptions are read by index together, so every write is followed by reloadItems.
 * onCreate must run openDatabase before onCreateView builds the adapter from titles.
 */
package com.CalteLin.CalteLinLibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class ItemEditorFragment extends Fragment
{
    /**
     * Host activity, set in onAttach; every editor request in this class goes through its
     * onEditorState.
     */
    EditTextFragment.OnSetEditorListener editorListener;
    private Activity activity;
    private AdHelper adManager;
    private final String emptyString = "";
    private Resources resources;
    private AppDatabaseHelper itemDatabase;
    private GestureDetector gestureDetector;
    /**
     * Index of the row on screen, used for itemIds, titles and descriptions alike. It is restored
     * from preferences in onCreate, saved in onPause, and reset to 0 by reloadItems when it runs
     * past the end.
     */
    private int selectedIndex;
    private Spinner spinner;
    private EditText editText;
    private TextView descriptionView;
    private ArrayAdapter<String> adapter;
    /**
     * Index last shown, so onItemSelected redraws the description only when the selection really
     * changed.
     */
    private int lastSelectedIndex;
    private String tableName;
    private String titleColumn;
    /**
     * Column holding the descriptions; replaced by the "col1name" argument in onCreate.
     */
    private String descriptionColumn = emptyString;
    private String itemId;
    private String spinnerId;
    private String guidance1;
    private String guidance2;
    private String label;
    private String guidance0;
    /**
     * titles, descriptions and itemIds are indexed by the same selectedIndex, so reloadItems
     * refills all of them together.
     */
    private String[] titles;
    private String[] descriptions;
    private String[] hints;
    private int[] itemIds;
    /**
     * Text last put into editText; case 1 of onActivityResult compares the edited description with
     * it to skip unchanged saves.
     */
    private String currentDescription = emptyString;
    /**
     * Title returned by the add editor, read by addItem when it inserts the row.
     */
    private String newTitle = emptyString;

    /**
     * The host activity must implement EditTextFragment.OnSetEditorListener, otherwise a
     * ClassCastException naming the activity is thrown.
     */
    private void attachListener(Activity activity)
    {
        try
        {
            editorListener = (EditTextFragment.OnSetEditorListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnLaunchEditorListener");
        }
    }

    /**
     * Shows the message in a dialog whose only button has an empty handler, so clicking it just
     * dismisses the dialog.
     */
    private void showMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dlg, int which)
            {
            }
        });
        builder.show();
    }

    /**
     * Answers whether any installed activity accepts ACTION_SEND with the message/rfc822 type, the
     * same intent emailItem sends; an empty query result gives false.
     */
    private static boolean hasEmailApp(Context appContext)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        PackageManager pm = appContext.getPackageManager();
        if (pm == null)
        {
            assert(false);
        }

        List<ResolveInfo> list = pm.queryIntentActivities(emailIntent, 0);
        return list.size() != 0;
    }

    /**
     * Inserts the new title with an empty description, then selects the new row and opens the
     * description editor for it straight away.
     */
    private void addItem()
    {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("title", newTitle);
        values.put(descriptionColumn, emptyString);
        itemDatabase.insertRow(tableName, values);
        // The old row count is the index the new row takes when the reload lists it last: with 4
        // rows the new row is selected at index 4. If the reload returns fewer rows, reloadItems
        // resets the index to 0.
        selectedIndex = titles.length;
        // The reload must come before refreshSpinner and editDescription, which both read titles
        // and descriptions at selectedIndex.
        reloadItems();
        refreshSpinner();
        editDescription();
    }

    private void editDescription()
    {
        // Rows at or below OVERVIEW_ID may not be edited; editTitle and deleteItem use the same
        // guard.
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
        {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        Bundle sendEditConfig = new Bundle();
        sendEditConfig.putString("edittext", editText.getText().toString());
        sendEditConfig.putStringArray("editdefarray", descriptions);
        sendEditConfig.putStringArray("editcustarray", descriptions);
        sendEditConfig.putInt("editindex", selectedIndex);
        sendEditConfig.putInt("exmplindex", -1);
        // The guidance joins guidance0, the selected title, guidance1, the length limit and
        // guidance2 with spaces.
        sendEditConfig.putString("editguidance", guidance0 + " " + titles[selectedIndex] + " " + guidance1 + " " + resources.getInteger(R.integer.MAX_DESC_LENGTH) + " " + guidance2);
        sendEditConfig.putInt("inputlimit", resources.getInteger(R.integer.MAX_DESC_LENGTH));
        sendEditConfig.putInt("editviewlines", resources.getInteger(R.integer.MAX_DESC_LINES));
        // Request code 1 is matched in onActivityResult, which takes the returned array as the new
        // descriptions.
        sendEditConfig.putInt("requestcode", 1);
        editorListener.onEditorState(sendEditConfig);
    }

    private void saveTitle()
    {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("title", titles[selectedIndex]);
        // The row is found by _id because titles[selectedIndex] already holds the new title, which
        // no row in the table has yet.
        String[] whereArgs = {Integer.toString(itemIds[selectedIndex])};
        itemDatabase.updateRows(tableName, values, "_id=?", whereArgs);
        reloadItems();
    }

    private void saveDescription()
    {
        (Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT)).show();
        ContentValues values = new ContentValues();
        values.clear();
        values.put(descriptionColumn, descriptions[selectedIndex]);
        // Rows are matched by title. Titles added or renamed here are checked against all the
        // others, which is what lets the title pick out the selected row.
        String[] whereArgs = {titles[selectedIndex]};
        itemDatabase.updateRows(tableName, values, "title=?", whereArgs);
        reloadItems();
        showCurrentDescription();
    }

    /**
     * Fed by gestureDetector from editText's touch listener, so a double tap on the description
     * opens the editor.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            editDescription();
            return true;
        }
    }

    private void showCurrentDescription()
    {
        currentDescription = descriptions[selectedIndex];
        editText.setText(currentDescription);
    }

    void openDatabase()
    {
        // The database name and version come from preferences. Failure to prepare or open the
        // database ends in an Error carrying a resource message. tableName and the column names
        // must already be set, since reloadItems runs here.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String dbName = sharedPref.getString("db_name", "");
        int dbVersion = sharedPref.getInt("db_version", 0);
        itemDatabase = new AppDatabaseHelper(activity, dbName, dbVersion);
        try
        {
            itemDatabase.prepareDatabase(activity);
        }
        catch (IOException e)
        {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }
        try
        {
            itemDatabase.openReadOnly();
            reloadItems();
        }
        catch (SQLException se)
        {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
    }

    void reloadItems()
    {
        // The one-element columns array is reused, so each of the three queries reads a single
        // column.
        String[] columns = {"_id"};
        itemIds = itemDatabase.queryIntIds(tableName, columns);
        columns[0] = titleColumn;
        titles = itemDatabase.queryIds(tableName, columns);
        columns[0] = descriptionColumn;
        descriptions = itemDatabase.queryIds(tableName, columns);
        // Keeps selectedIndex inside titles after a delete or after a reload that returns fewer
        // rows.
        if (selectedIndex >= titles.length) selectedIndex = 0;
    }

    void refreshSpinner()
    {
        // A new adapter is built because reloadItems replaces the titles array instead of changing
        // it in place.
        adapter = new ArrayAdapter<String>(activity, R.layout.ma_custom_spinner, titles);
        adapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex);
        adapter.notifyDataSetChanged();
        showCurrentDescription();
    }

    void deleteItem()
    {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
        {
            showMessage(resources.getString(R.string.oopsnotice0));
            return;
        }

        try
        {
            itemDatabase.openReadOnly();
        }
        catch (SQLException se)
        {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
        String[] whereArgs = {titles[selectedIndex]};
        // Removes every row whose title equals the selected one.
        itemDatabase.deleteRows(tableName, "title=?", whereArgs);
        // Moves the selection to the previous row; the guard above keeps the result at or above
        // OVERVIEW_ID.
        --selectedIndex;
        reloadItems();
        refreshSpinner();
    }

    public void addNewItem()
    {
        // The row limit is e raised to the NUM_ITEMS_FACTOR string, truncated: a factor of 2 gives
        // 7.389, so at most 7 rows. onItemSelected clamps to the same limit.
        if (titles.length >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR))))
        {
            showMessage(resources.getString(R.string.oopsnotice1));
            return;
        }

        // The editor gets a single empty slot at index 0, and case 2 of onActivityResult reads the
        // new title from element 0.
        String[] editdefarray = {""};
        Bundle sendEditConfig = new Bundle();
        sendEditConfig.putString("edittext", "");
        sendEditConfig.putStringArray("editdefarray", editdefarray);
        sendEditConfig.putStringArray("editcustarray", editdefarray);
        sendEditConfig.putInt("editindex", 0);
        sendEditConfig.putInt("exmplindex", -1);
        sendEditConfig.putString("editguidance", resources.getString(R.string.genmsgs0) + " " + itemId + " " + resources.getString(R.string.genmsgs1) + " " + resources.getInteger(R.integer.MAX_TITLE_LENGTH) + " " + resources.getString(R.string.genmsgs2));
        sendEditConfig.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        sendEditConfig.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
        sendEditConfig.putInt("requestcode", 2);
        editorListener.onEditorState(sendEditConfig);
    }

    public void editTitle()
    {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
        {
            showMessage(resources.getString(R.string.oopsnotice2));
            return;
        }

        Bundle sendEditConfig = new Bundle();
        sendEditConfig.putString("edittext", titles[selectedIndex]);
        sendEditConfig.putStringArray("editdefarray", titles);
        sendEditConfig.putStringArray("editcustarray", titles);
        // The whole titles array goes out with the selected index, and case 3 reads the edited
        // title back from that same index.
        sendEditConfig.putInt("editindex", selectedIndex);
        sendEditConfig.putInt("exmplindex", -1);
        sendEditConfig.putString("editguidance", resources.getString(R.string.genmsgs0) + " " + itemId + " " + resources.getString(R.string.genmsgs1) + " " + resources.getInteger(R.integer.MAX_TITLE_LENGTH) + " " + resources.getString(R.string.genmsgs2));
        sendEditConfig.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        // Titles are edited on one line, while descriptions get MAX_DESC_LINES.
        sendEditConfig.putInt("editviewlines", 1);
        sendEditConfig.putInt("requestcode", 3);
        editorListener.onEditorState(sendEditConfig);
    }

    public void emailItem()
    {
        if (hasEmailApp(activity))
        {
            // The subject is itemId, the separator and the title. The body is the label text and
            // the description on separate lines.
            String subject = itemId + resources.getString(R.string.msg_separator0) + titles[selectedIndex];
            String body = descriptionView.getText() + System.getProperty("line.separator") + editText.getText();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(intent, resources.getString(R.string.msg_emailfromphone)));
        }
        else
        {
            (Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT)).show();
        }
    }

    // handles the results returned by the editor
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnData)
    {
        // Request codes 1, 2 and 3 come from editDescription, addNewItem and editTitle. A result
        // other than RESULT_OK changes nothing.
        switch (requestCode)
        {
            case 1:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The returned array replaces descriptions wholesale; nothing is written when
                    // the selected entry equals the text last shown.
                    descriptions = returnData.getExtras().getStringArray("returncustarray");
                    if (currentDescription.equals(descriptions[selectedIndex])) return;
                    saveDescription();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK)
                {
                    newTitle = (returnData.getExtras().getStringArray("returncustarray"))[0];
                    // A title equal to emptyString is ignored, and nothing is added while the
                    // table has no rows.
                    if (emptyString.equals(newTitle)) return;
                    if (titles.length == 0) return;
                    // A new title equal to any existing one is refused with a message, which keeps
                    // titles distinct for the title-keyed updates and deletes.
                    for (int titleIndex = 0; titleIndex < titles.length; titleIndex++)
                    {
                        if (newTitle.equals(titles[titleIndex]))
                        {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                    }
                    addItem();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK)
                {
                    String[] editarray = returnData.getExtras().getStringArray("returncustarray");
                    assert (editarray != null);
                    // An empty or unchanged title is ignored. Otherwise the title must differ from
                    // every other row's title, with its own index skipped.
                    if (emptyString.equals(editarray[selectedIndex])) return;
                    if (editarray[selectedIndex].equals(titles[selectedIndex])) return;
                    for (int titleIndex = 0; titleIndex < titles.length; titleIndex++)
                    {
                        if (titleIndex == selectedIndex) continue;
                        if (editarray[selectedIndex].equals(titles[titleIndex]))
                        {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                    }
                    // The title is stored in the array before saveTitle, which writes
                    // titles[selectedIndex] to the row with the matching _id and then reloads.
                    titles[selectedIndex] = editarray[selectedIndex];
                    saveTitle();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // From API M the framework's onAttach(Context) also calls this overload, so the cast runs
        // here only on older versions and is not done twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            attachListener(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only an Activity host can carry the listener; any other context leaves editorListener
        // unset.
        if (context instanceof Activity)
        {
            attachListener((Activity) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();
        // Without arguments these fields stay null, except descriptionColumn, which keeps its
        // empty default.
        Bundle args = getArguments();
        if (args != null)
        {
            itemId = args.getString("itemid");
            spinnerId = args.getString("spinnerid");
            tableName = args.getString("tablename");
            titleColumn = args.getString("titlename");
            descriptionColumn = args.getString("col1name");
            guidance0 = args.getString("col1guide0");
            guidance1 = args.getString("col1guide1");
            guidance2 = args.getString("col1guide2");
            label = args.getString("labels0");
            hints = args.getStringArray("hintsarray");
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The saved index is keyed by the spinnerId argument, the key onPause writes, so each
        // table keeps its own selection.
        selectedIndex = sharedPref.getInt(spinnerId, 0);
        // Starting both equal makes the spinner's first selection callback skip the redraw.
        lastSelectedIndex = selectedIndex;
        gestureDetector = new GestureDetector(activity, new DoubleTapListener());
        // The ad helper is created only when "launch_ad_time" exists in preferences; onDestroy
        // checks the same key.
        if (sharedPref.contains("launch_ad_time"))
        {
            if (adManager == null)
            {
                adManager = new AdHelper(activity);
                adManager.adUnitId = adManager.loadAd(activity, getString(R.string.adUnitId));
            }
        }
        // Must follow the argument reads, since reloadItems needs tableName and the column names.
        // It also fills titles before onCreateView builds its adapter.
        openDatabase();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // clear any menu items defined in the super class onCreate
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.clear();

        // inflate the menu
        menuInflater.inflate(R.menu.event_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // make fragment view and set up references to widgets
        View fragmentView = inflater.inflate(R.layout.ma_one_window_layout, container, false);
        descriptionView = (TextView) fragmentView.findViewById(R.id.viewItemDescription);
        editText = (EditText) fragmentView.findViewById(R.id.viewCurrentText0);
        Button customize = (Button) fragmentView.findViewById(R.id.viewCustomize);

        // set up ItemEditor: populate and initialize the spinner
        adapter = new ArrayAdapter<String>(activity, R.layout.ma_custom_spinner, titles);
        spinner = (Spinner) fragmentView.findViewById(R.id.viewSpinner0);
        adapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex);
        ArrowGradientDrawable spinnerBackground = new ArrowGradientDrawable(activity);
        spinner.setBackground(spinnerBackground.buildDrawable(activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                selectedIndex = position;
                // Clamps the position to the row limit minus one, the same limit as in addNewItem,
                // and moves the spinner back there.
                if (selectedIndex >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) selectedIndex = (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR))) - 1;
                spinner.setSelection(selectedIndex);
                if (selectedIndex != lastSelectedIndex)
                {
                    lastSelectedIndex = selectedIndex;
                    showCurrentDescription();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        customize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editDescription();
            }
        });

        editText.setLines(resources.getInteger(R.integer.MAX_DESC_LINES));
        editText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Returning false leaves every key to the EditText's default handling.
                return false;
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The touch goes to gestureDetector to catch double taps, and returning false lets
                // the EditText still handle it normally.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        descriptionView.setText(label);

        ImageButton createNewRecord = (ImageButton) fragmentView.findViewById(R.id.viewCreateNewRecord);
        createNewRecord.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addNewItem();
            }
        });
        // Fills editText from the loaded descriptions before the view is shown.
        showCurrentDescription();
        return fragmentView;
    }

    @Override
    public void onDestroy()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (adManager != null && sharedPref.contains("launch_ad_time"))
        {
            long adBanEndTime = sharedPref.getLong("launch_ad_time", 0);
            // An ad is loaded again only after the time stored under "launch_ad_time" has passed,
            // reusing the unit id kept from the earlier load.
            if (System.currentTimeMillis() > adBanEndTime)
            {
                adManager.adUnitId = adManager.loadAd(activity, adManager.adUnitId);
            }
        }
        // Closes the database that openDatabase opened in onCreate.
        itemDatabase.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // show the hints fragment if the user selects the appropriate menu item
        if (item.getItemId() == R.id.menu_hints_fragment)
        {
            FragmentManager fm = getFragmentManager();
            // The hints shown are the "hintsarray" argument.
            HintsDialogFragment hintsFrag = HintsDialogFragment.newInstance(hints);
            hintsFrag.show(fm, "fragment_ma_one_window");
            return true;
        }

        // otherwise check for remaining fragment specific menu choices
        if (item.getItemId() == R.id.menu_edit_title)
        {
            editTitle();
            return true;
        }
        if (item.getItemId() == R.id.menu_add)
        {
            addNewItem();
            return true;
        }
        if (item.getItemId() == R.id.menu_delete)
        {
            deleteItem();
            return true;
        }
        if (item.getItemId() == R.id.menu_email)
        {
            emailItem();
            return true;
        }

        // user did not make any fragment specific menu selections
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        SharedPreferences.Editor writeSpinnerIndex = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Saved under spinnerId so the next onCreate restores this selection.
        writeSpinnerIndex.putInt(spinnerId, selectedIndex);
        writeSpinnerIndex.apply();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);
        // Rebuilds the spinner from titles and shows the selected description each time the
        // fragment resumes.
        refreshSpinner();
    }
}
