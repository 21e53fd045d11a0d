/*
 * Shows and edits the records of one database table, where each record has a title and two text
 * columns. A spinner selects the record, and two text views show its columns. Edits are not made
 * in place. Each edit method packs a Bundle with a request code and hands it to the host Activity
 * through onEditorState. The result comes back through onActivityResult, which writes the changed
 * value to the database. The parallel arrays rowIds, titles, col1Values and col2Values share the
 * index currentIndex and are rebuilt by loadRows. onCreate must open the database before
 * onCreateView builds the spinner from titles, and onPause stores the selected index under the key
 * spinnerId.
 */
package com.CalteLin.CalteLinLibrary;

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

public class EditorFragment extends Fragment {



    /**
     * Because this is a final true, every check written as !assertionsOff && ... short-circuits to
     * false, so the AssertionError throws guarded by it never run.
     */
    private final static boolean assertionsOff=true;
    private String tableName;

    /**
     * The host Activity, cast in attachEditorListener; every edit request (request codes 1 to 4)
     * is sent to it through onEditorState.
     */
    EditTextFragment.OnSetEditorListener editorListener;
    private GestureDetector gestureDetector;

    private AdHelper adManager;

    private Activity activity;
    private Resources resources;

    private AppDatabaseHelper database;

    // Information in arguments Bundle() that controls operation of this fragment
    public String spinnerId;
    /**
     * Filled from the arguments Bundle in onCreate. The column names choose which table columns
     * loadRows, saveText1 and saveText2 read and write, and the guide strings are joined into the
     * guidance text of editText1 and editText2.
     */
    private String itemId, titleColumnName,
            col1Guide0,col1Guide1,col1Guide2,
            col2Guide0,col2Guide1,col2Guide2,
            label1, label2;
    private String [] hints;

    // Text field (1 or 2) that was touched last, used when a double tap is detected
    private int touchedField;
    private final String emptyString="";
    /**
     * True only while the add chain started by request code 3 runs; addItem, saveText1 and
     * saveText2 read it to decide whether to open the next editor.
     */
    private boolean addPending=false;

    /**
     * Parallel arrays filled by loadRows: entry i of each describes the same row, so currentIndex
     * must stay below titles.length before any of them is indexed.
     */
    private int[] rowIds;
    private String[] titles,col1Values,col2Values;
    private String col1Column=emptyString, col2Column=emptyString;
    private String text1Value=emptyString, text2Value=emptyString, newTitle=emptyString;
    private ArrayAdapter<String> spinnerAdapter;

    private Spinner spinner;
    private TextView text1Label,text2Label;
    /**
     * Index of the selected record in the arrays above; it is restored from preferences in
     * onCreate and saved in onPause.
     */
    public int currentIndex=0;
    /**
     * Last index whose texts were shown; onItemSelected compares against it so a repeated
     * selection of the same row does not reload the text fields.
     */
    private int lastIndex=0;

    private EditText text1Input,text2Input;

    /**
     * Casts the host to the editor listener interface and rethrows a failed cast with the host's
     * name, so a host without the interface fails at attach time rather than at the first edit.
     */
    private void attachEditorListener(Activity activity) {
        try {
            editorListener=(EditTextFragment.OnSetEditorListener) activity;
            }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnLaunchEditorListener");
            }
        }

    /**
     * Shows a message with a single button whose handler does nothing; pressing it only closes the
     * dialog.
     */
    private void showAlert(String notice) {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setMessage(notice);
        builder.setNeutralButton("Ok",new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int id) {}});
        builder.show();
        }

    /**
     * Asks the PackageManager for activities that accept an ACTION_SEND of type message/rfc822,
     * and returns true when at least one is found.
     */
    private static boolean hasEmailClient(Context context) {
        Intent sendTo=new Intent(Intent.ACTION_SEND);
        sendTo.setType("message/rfc822");
        PackageManager pm=context.getPackageManager();
        if(!assertionsOff && pm==null) throw new AssertionError();
        List<ResolveInfo> resInfos=pm.queryIntentActivities(sendTo,0);
        return resInfos.size()!=0;
        }

    /**
     * Writes titles[currentIndex] to the row matched by its _id, so the row is found even though
     * its title is being changed. It then reloads all arrays so they match the table.
     */
    private void updateTitle() {
        ContentValues row=new ContentValues();
        row.clear();
        row.put("title",titles[currentIndex]);
        String[] whereArgs={Integer.toString(rowIds[currentIndex])};
        database.updateRows(tableName,row,"_id=?",whereArgs);
        loadRows();
        }

    /**
     * Database name and version come from default preferences, falling back to the empty string
     * and 0. Failure to prepare or open the database is turned into an Error with a resource
     * message, which stops the fragment rather than leaving database unusable. A successful open
     * ends with loadRows, so the arrays exist before onCreateView.
     */
    void openDatabase() {
        // Get saved preferences
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(activity);
        String dbName=settings.getString("db_name",emptyString);
        int dbVersion=settings.getInt("db_version",0);
        database=new AppDatabaseHelper(activity,dbName,dbVersion);
        try {
            database.prepareDatabase(activity);
            }
        catch(IOException e) {throw new Error(resources.getString(R.string.msg_cantcreatedb));}
        try {
            database.openReadOnly();
            loadRows();
            }
        catch(SQLException e)
            {throw new Error(resources.getString(R.string.msg_cantopendbw));}
        }

    /**
     * One single-element column array is reused for four separate queries: ids first, then titles,
     * then the two text columns. The results are taken to have the same length and row order,
     * since all four are indexed by currentIndex.
     */
    void loadRows() {
        String[] columns={"_id"};
        rowIds=database.queryIntIds(tableName,columns);
        columns[0]=titleColumnName;
        titles=database.queryIds(tableName,columns);
        columns[0]=col1Column;
        col1Values=database.queryIds(tableName,columns);
        columns[0]=col2Column;
        col2Values=database.queryIds(tableName,columns);
        // Make sure the resultant indices are valid
        if(currentIndex>=titles.length) currentIndex=0;
        }

    /**
     * Without an email client, only a short toast is shown. Otherwise the subject is itemId, a
     * separator and the current title. The body is each label followed by its field text, using
     * the system line separator, with a blank line between the two fields.
     */
    public void sendEmail() {
        if(!hasEmailClient(activity)) {
            Toast.makeText(activity,resources.getString(R.string.msg_noemail),Toast.LENGTH_SHORT).show();
            return;
            }
        String subject=itemId+resources.getString(R.string.msg_separator0)+titles[currentIndex];
        String message=
                text1Label.getText()+System.getProperty("line.separator")+text1Input.getText()+
                System.getProperty("line.separator")+System.getProperty("line.separator")+
                text2Label.getText()+System.getProperty("line.separator")+text2Input.getText();
        Intent sendIt=new Intent(Intent.ACTION_SEND);
        sendIt.setType("message/rfc822");
        sendIt.putExtra(Intent.EXTRA_SUBJECT,subject);
        sendIt.putExtra(Intent.EXTRA_TEXT,message);
        startActivity(Intent.createChooser(sendIt,resources.getString(R.string.msg_emailfromphone)));
        }

    /**
     * A new adapter is built because loadRows replaces the titles array, and the old adapter would
     * still hold the previous array. The selection is set without animation, and both text fields
     * are redrawn for the current index.
     */
    void refreshSpinner() {
        spinnerAdapter=new ArrayAdapter<String>(activity,R.layout.ma_custom_spinner,titles);
        spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(currentIndex,false);
        spinnerAdapter.notifyDataSetChanged();
        showText1();
        showText2();
        }

    /**
     * Rows at or below the OVERVIEW_ID index cannot be deleted; an alert is shown instead.
     */
    void deleteItem() {
        if(currentIndex<=resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice0));
            return;
            }
        try {database.openReadOnly();} catch(SQLException e)
            {throw new Error(resources.getString(R.string.msg_cantopendbw));}
        // Do the deletion in the database and then refresh everything, including the spinner
        String[] whereArgs={titles[currentIndex]};
        // The row is matched by its title, so the uniqueness of titles, kept by the duplicate
        // checks in onActivityResult, is what limits this to one row.
        database.deleteRows(tableName,"title=?",whereArgs);
        // Steps back to the previous row. For example, deleting index 3 of 5 selects index 2,
        // which still exists in the 4 reloaded titles.
        currentIndex--;
        loadRows();
        refreshSpinner();
        }

    /**
     * Inserts a row with the new title and empty text columns, selects it, and, during the add
     * chain, opens the first text editor.
     */
    void addItem() {
        // Title has already been set (in onActivityResult())
        ContentValues row=new ContentValues();
        row.clear();
        row.put("title",newTitle);
        row.put(col1Column,"");
        row.put(col2Column,"");
        database.insertRow(tableName,row);
        // Select new row, update titles[], and refresh the spinner
        currentIndex=titles.length; // titles[] has not yet been updated to include new item
        loadRows();
        refreshSpinner();
        // Edit the first field; once it has been saved, saveText1() opens the editor for the second field
        if(addPending) editText1();
        }

    /**
     * The item limit is e raised to the NUM_ITEMS_FACTOR string resource, truncated to an int;
     * onItemSelected uses the same limit for the highest selectable index. The editor gets a
     * one-element empty array as both its default and custom array. The entered title comes back
     * as element 0 under request code 3.
     */
    void openNewRecordEditor() {
        if(titles.length>=(int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
            showAlert(resources.getString(R.string.oopsnotice1));
            return;
            }
        // Arguments for the editor that the launching Activity opens
        String[] newTitleArray={emptyString};
        Bundle edargs=new Bundle();
        edargs.putString("edittext",emptyString);
        edargs.putStringArray("editdefarray",newTitleArray);
        edargs.putStringArray("editcustarray",newTitleArray);
        edargs.putInt("editindex",0);
        edargs.putInt("exmplindex",-1);
        String usage=resources.getString(R.string.genmsgs0)+" "+itemId+" "+resources.getString(R.string.genmsgs1)+" "+String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH))+" "+resources.getString(R.string.genmsgs2);
        edargs.putString("editguidance",usage);
        edargs.putInt("inputlimit",resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        edargs.putInt("editviewlines",resources.getInteger(R.integer.MAX_TITLE_LINES));
        edargs.putInt("requestcode",3);
        // Pass info about the requested editor back to the launching Activity
        editorListener.onEditorState(edargs);
        }

    /**
     * Sends the whole titles array with the current index, so the editor can return an array in
     * which only titles[currentIndex] is taken, under request code 4. The editor view is limited
     * to one line.
     */
    public void editTitle() {
        if(currentIndex<=resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice2));
            return;
            }
        // Arguments for the editor that the launching Activity opens
        Bundle edargs=new Bundle();
        edargs.putString("edittext",titles[currentIndex]);
        edargs.putStringArray("editdefarray",titles);
        edargs.putStringArray("editcustarray",titles);
        edargs.putInt("editindex",currentIndex);
        edargs.putInt("exmplindex",-1);
        String usage=resources.getString(R.string.genmsgs0)+" "+itemId+" "+resources.getString(R.string.genmsgs1)+" "+String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH))+" "+resources.getString(R.string.genmsgs2);
        edargs.putString("editguidance",usage);
        edargs.putInt("inputlimit",resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        edargs.putInt("editviewlines",1);
        edargs.putInt("requestcode",4);
        // The result is returned to onActivityResult()
        editorListener.onEditorState(edargs);
        }

    /**
     * Same guard as deleteItem. The current field text and the whole col1Values array are sent;
     * the returned array replaces col1Values under request code 1. The guidance is the column 1
     * guide strings joined around the current title and the length limit.
     */
    void editText1() {
        if(currentIndex<=resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice3));
            return;
            }
        // Arguments for the editor that the launching Activity opens
        Bundle edargs=new Bundle();
        edargs.putString("edittext",text1Input.getText().toString());
        edargs.putStringArray("editdefarray",col1Values);
        edargs.putStringArray("editcustarray",col1Values);
        edargs.putInt("editindex",currentIndex);
        edargs.putInt("exmplindex",-1);
        String usage=col1Guide0+" "+titles[currentIndex]+" "+col1Guide1+" "+String.valueOf(resources.getInteger(R.integer.MAX_TEXT1_LENGTH))+" "+col1Guide2;
        edargs.putString("editguidance",usage);
        edargs.putInt("inputlimit",resources.getInteger(R.integer.MAX_TEXT1_LENGTH));
        edargs.putInt("editviewlines",resources.getInteger(R.integer.MAX_TEXT1_LINES));
        edargs.putInt("requestcode",1);
        editorListener.onEditorState(edargs);
        }

    /**
     * Mirrors editText1 for the second column, with request code 2 and the MAX_TEXT2 limits.
     */
    void editText2() {
        if(currentIndex<=resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice3));
            return;
            }
        Bundle edargs=new Bundle();
        edargs.putString("edittext",text2Input.getText().toString());
        edargs.putStringArray("editdefarray",col2Values);
        edargs.putStringArray("editcustarray",col2Values);
        edargs.putInt("editindex",currentIndex);
        edargs.putInt("exmplindex",-1);
        String usage=col2Guide0+" "+titles[currentIndex]+" "+col2Guide1+" "+String.valueOf(resources.getInteger(R.integer.MAX_TEXT2_LENGTH))+" "+col2Guide2;
        edargs.putString("editguidance",usage);
        edargs.putInt("inputlimit",resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
        edargs.putInt("editviewlines",resources.getInteger(R.integer.MAX_TEXT2_LINES));
        edargs.putInt("requestcode",2);
        editorListener.onEditorState(edargs);
        }

    /**
     * Caches the displayed value in text1Value so onActivityResult can tell whether the returned
     * text differs.
     */
    void showText1() {
        text1Value=col1Values[currentIndex];
        text1Input.setText(text1Value);
        }
    void showText2() {
        text2Value=col2Values[currentIndex];
        text2Input.setText(text2Value);
        }

    /**
     * Expects col1Values to hold the array just returned by the editor. It writes that value to
     * the row matched by the current title, then redisplays it, which also refreshes the cached
     * text1Value.
     */
    void saveText1() {
        Toast.makeText(activity,resources.getString(R.string.save2db),Toast.LENGTH_SHORT).show();
        ContentValues row=new ContentValues();
        row.clear();
        row.put(col1Column,col1Values[currentIndex]);
        String[] whereArgs={titles[currentIndex]};
        database.updateRows(tableName,row,"title=?",whereArgs);
        showText1();
        // During the add chain, the second field's editor opens right after the first is saved.
        if(addPending) editText2();
        }

    /**
     * Same as saveText1 for the second column, and it ends the add chain whatever its state.
     */
    void saveText2() {
        Toast.makeText(activity,resources.getString(R.string.save2db),Toast.LENGTH_SHORT).show();
        ContentValues row=new ContentValues();
        row.clear();
        row.put(col2Column,col2Values[currentIndex]);
        String[] whereArgs={titles[currentIndex]};
        database.updateRows(tableName,row,"title=?",whereArgs);
        showText2();
        addPending=false;
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // Text 1 edited
                if (resultCode == Activity.RESULT_OK) {
                    col1Values=data.getExtras().getStringArray("returncustarray");
                    if (!assertionsOff && !(col1Values!=null)) throw new AssertionError();
                    // Only a changed text is saved. An unchanged text clears addPending, so an add
                    // chain ends here without opening the second editor.
                    if(!text1Value.equals(col1Values[currentIndex])) saveText1();
                    else addPending=false;
                    }
                break;
            case 2: // Text 2 edited
                if(resultCode==Activity.RESULT_OK) {
                    col2Values=data.getExtras().getStringArray("returncustarray");
                    if (!assertionsOff && !(col2Values!=null)) throw new AssertionError();
                    // An unchanged second text skips saveText2, so addPending is left as it was.
                    if(!text2Value.equals(col2Values[currentIndex])) saveText2();
                    }
                break;
            case 3: // Title of a new item entered
                if(resultCode==Activity.RESULT_OK) {
                    newTitle=data.getExtras().getStringArray("returncustarray")[0];
                    // Both returns below leave addPending and the table untouched.
                    if("".equals(newTitle)) return; // Empty title is rejected with no notification
                    if(titles.length==0) return;
                    // Make sure the new title is not a duplicate
                    for(int i=0;i<titles.length;++i) {
                        if(newTitle.equals(titles[i])) {
                            showAlert(resources.getString(R.string.duptitle));
                            return;
                            }
                        }
                    // This starts the add chain: addItem() calls editText1(), saveText1() calls
                    // editText2(), and saveText2() clears the flag. saveText1() and saveText2()
                    // run only when the returned text differs from the shown value, so the chain
                    // moves on only then; an unchanged text ends it.
                    addPending=true;
                    addItem();
                    }
                break;
            case 4: // Title of the current item edited
                if(resultCode==Activity.RESULT_OK) {
                    String[] tentativeTitles=data.getExtras().getStringArray("returncustarray");
                    if (!assertionsOff && !(tentativeTitles!=null)) throw new AssertionError();
                    // No need to check title for new title in the current position, which has not changed
                    if("".equals(tentativeTitles[currentIndex])) return; // Empty different title is rejected with no notification
                    if(tentativeTitles[currentIndex].equals(titles[currentIndex])) return; // If title has not changed, no message is notified
                    // Checks the new title against every other title, skipping the current index.
                    // With currentIndex 2 and 4 titles, the loop compares indices 0, 1 and 3. When
                    // the index is 0, titles[0] is compared as well, but the check just above has
                    // already shown the new title differs from it.
                    for(int i=0;i<titles.length;) {
                        if(tentativeTitles[currentIndex].equals(titles[i])) {
                            showAlert(resources.getString(R.string.duptitle));
                            return;
                            }
                        ++i;
                        if(i==currentIndex) ++i;
                        }
                    // The title is changed in the array first, because updateTitle reads
                    // titles[currentIndex] when building the update.
                    titles[currentIndex]=tentativeTitles[currentIndex];
                    updateTitle();
                    }
                break;
            }
        }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) attachEditorListener(activity);
        }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity) attachEditorListener((Activity) context);
        }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity=getActivity(); // This is the Activity calling this Fragment
        resources=getResources();

        Bundle args=getArguments();
        if(args!=null) {
            itemId=args.getString("itemid");
            spinnerId=args.getString("spinnerid");
            tableName=args.getString("tablename");
            titleColumnName=args.getString("titlename");
            col1Column=args.getString("col1name");
            col1Guide0=args.getString("col1guide0");
            col1Guide1=args.getString("col1guide1");
            col1Guide2=args.getString("col1guide2");
            col2Column=args.getString("col2name");
            col2Guide0=args.getString("col2guide0");
            col2Guide1=args.getString("col2guide1");
            col2Guide2=args.getString("col2guide2");
            label1=args.getString("labels0");
            label2=args.getString("labels1");
            hints=args.getStringArray("hintsarray");
            }

        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(activity);
        currentIndex=settings.getInt(spinnerId,0);
        lastIndex=currentIndex;

        // Set up ads once an ad launch time has been stored
        if(settings.contains("launch_ad_time") && adManager==null) {
            adManager=new AdHelper(activity);
            adManager.adUnitId=adManager.loadAd(activity, getString(R.string.adUnitId));
            }

        gestureDetector=new GestureDetector(activity,new DoubleTapListener());

        // Opening the database here also runs loadRows, so titles is ready when onCreateView
        // builds the spinner adapter.
        openDatabase();

        // This fragment contributes items to the options menu
        setHasOptionsMenu(true);
        }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu,menuInflater);
        // The menu is cleared before inflating, so this fragment's menu replaces any entries
        // already added.
        menu.clear();
        menuInflater.inflate(R.menu.event_menu,menu);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.ma_two_window_layout, parent, false);

        text1Label=(TextView) v.findViewById(R.id.viewText1Description);
        text2Label=(TextView) v.findViewById(R.id.viewText2Description);
        text1Input=(EditText) v.findViewById(R.id.viewCurrentText1);
        text2Input=(EditText) v.findViewById(R.id.viewCurrentText2);
        final Button editButton1=(Button) v.findViewById(R.id.viewCustomizeText1);
        final Button editButton2=(Button) v.findViewById(R.id.viewCustomizeText2);

        // Spinner control for selection of current record from titles[]
        spinnerAdapter=new ArrayAdapter<String>(activity,R.layout.ma_custom_spinner,titles);
        spinner=(Spinner) v.findViewById(R.id.viewSpinner0);
        spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(currentIndex,false);
        // Custom spinner background with left and right border colors
        ArrowGradientDrawable spinnerBackground=new ArrowGradientDrawable(activity);
        // The custom spinner background is built from two color resources.
        spinner.setBackground(spinnerBackground.buildDrawable(activity,
                android.support.v4.content.ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                android.support.v4.content.ContextCompat.getColor(activity, R.color.msBorderRightColor))
                );

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                currentIndex=position;
                if(currentIndex>=(int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) currentIndex=(int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))-1;
                spinner.setSelection(currentIndex, false);
                if(currentIndex!=lastIndex) {
                    lastIndex=currentIndex;
                    showText1();
                    showText2();
                    }
                }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        editButton1.setOnClickListener(new Button.OnClickListener() {public void onClick(View v) {editText1();}});
        // The visible line count of each field follows the same resource that limits the editor's
        // view lines.
        text1Input.setLines(resources.getInteger(R.integer.MAX_TEXT1_LINES));
        // Key events are left unhandled
        text1Input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event) {
                return false;
                }
            });
        // Touches are passed to the gesture detector to catch double taps
        text1Input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedField=1;
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the touch to the EditText's own handling; the detector
                // only watches the event.
                return false;
                }
            });

        editButton2.setOnClickListener(new Button.OnClickListener() {public void onClick(View v) {editText2();}});
        text2Input.setLines(resources.getInteger(R.integer.MAX_TEXT2_LINES));
        // Key events are left unhandled
        text2Input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event) {
                return false;
                }
            });
        // Touches are passed to the gesture detector to catch double taps
        text2Input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                touchedField=2;
                gestureDetector.onTouchEvent(event);
                return false;
                }
            });

        // Display field descriptions (derived from passed Bundle)
        text1Label.setText(label1);
        text2Label.setText(label2);

        // The new-record button opens the same editor as the add menu item.
        ImageButton newRecord=(ImageButton) v.findViewById(R.id.viewNewRecord);
        newRecord.setOnClickListener(new Button.OnClickListener() {public void onClick(View v) {openNewRecordEditor();}});

        showText1();
        showText2();
        return v;
        }

    @Override
    public void onDestroy() {
        // Reload the ad once its launch time has passed
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(activity);
        if(adManager!=null && settings.contains("launch_ad_time")) {
            long launchTime=settings.getLong("launch_ad_time",0);
            if(System.currentTimeMillis()>launchTime) adManager.adUnitId=adManager.loadAd((Context) activity,adManager.adUnitId);
            }

        database.close();

        super.onDestroy();
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.menu_hints_fragment) {
            // Open a dialog that displays list of hints
            FragmentManager fm=getFragmentManager();
            HintsDialogFragment hintsDialog=HintsDialogFragment.newInstance(hints);
            // The hints array from the arguments Bundle is passed to the dialog, which is shown
            // under this tag.
            hintsDialog.show(fm,"fragment_ma_two_window");
            return true;
            }
        if(item.getItemId()==R.id.menu_edit_title) {
            editTitle();
            return true;
            }
        if(item.getItemId()==R.id.menu_add) {
            openNewRecordEditor();
            return true;
            }
        if(item.getItemId()==R.id.menu_delete) {
            deleteItem();
            return true;
            }
        if(item.getItemId()==R.id.menu_email) {
            sendEmail();
            return true;
            }
        return super.onOptionsItemSelected(item);
        }

    @Override
    public void onPause() {
        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt(spinnerId,currentIndex);
        editor.apply();
        super.onPause();
        }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(resources.getString(R.string.gentitle)+" "+itemId);
        refreshSpinner();
        }

    /**
     * Opens the editor for whichever field was touched last. Before any touch, touchedField is 0,
     * so a double tap does nothing; it is still reported as handled.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            switch(touchedField) {
                case 1:
                    editText1();
                    break;
                case 2:
                    editText2();
                    break;
                default:
                    break;
                }
            return true;
            }
        }

    }
