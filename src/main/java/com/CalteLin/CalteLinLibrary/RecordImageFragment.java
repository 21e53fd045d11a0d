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
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RecordImageFragment extends Fragment {

  // Displays a list of records. At most 1 record's data is displayed at a time;
  // including text and/or image. The user can select a record from the list
  // and also add or delete records.
  //
  // The table consists of at least 1 record. Each record has a title which is
  // shown in the list. The Title may also be edited. A record also consists of
  // 1 text area "field" which is editable via the text editor, and 1 image
  // area which is editable via Android's image picker Activity. The table
  // columns used are:
  //
  // _id Integer values (PK)
  // title Text values for titles (list items).
  // image column (name passed in the arguments) Texts representing image URIs.
  // description column (name passed in the arguments) Descriptions.

  private Activity activity;
  private Resources resources;

  private AdHelper adHelper;
  private AppDatabaseHelper dbHelper;
  private String tableName;
  private int[] rowIds;
  private String[] titles;
  private String[] imagePaths;
  private String[] customValues;
  private String itemName;
  private String spinnerPrefKey; // SharedPref key for spinner index.
  private String titleColumn; // Column name for titles in DB.
  private String imageColumn; // Column name for image file path in DB.
  private String guidePrefix; // Column1 guide text before title.
  private String guideMiddle; // Column1 guide text after title.
  private String guideSuffix; // Column1 guide text at end.
  private String[] hintsArray; // Array of guide hints.
  private String labelText; // Displayed along top of EditText.
  private int currentIndex; // current record index.
  private int lastIndex;

  EditTextFragment.OnSetEditorListener editorListener;

  private ArrayAdapter<String> spinnerAdapter;
  private Spinner spinner;
  private ImageView imageView;
  private EditText descriptionEdit;
  private TextView itemDescriptionView;

  private GestureDetector gestureDetector;
  private int touchMode;

  private final String blank = "";
  private String previousText = blank;
  private String emptyText = blank;
  private String newTitle = blank;
  private String descColumn = blank; // Column name for descriptions in DB.

  private final int modeNone = 0;
  private final int modeText = 1;
  private final int modeSpare2 = 2;
  private final int modeSpare3 = 3;
  private final int modeImage = 4;

  /** Empty constructor required for fragment subclasses. */
  public RecordImageFragment() {
  }

  /**
   * Ensures activity implements listener.
   *
   * @param activity
   */
  private void attachListener(Activity activity) {
    try {
      // The host activity must implement the editor listener; every edit goes out through it as a
      // bundle.
      editorListener = (EditTextFragment.OnSetEditorListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnLaunchEditorListener");
    }
  }

  /**
   * Uses an AlertDialog to display a message to the user. The user must press
   * the Ok button to continue.
   *
   * @param message
   */
  private void showMessage(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message);
    builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Just confirm the user has read the message.
      }
    });
    builder.show();
  }

  /**
   * Answers true if the phone has an email app installed which will receive the
   * intent.
   *
   * @param context
   * @return true if the phone has an email app installed.
   */
  private static boolean canSendEmail(Context context) {
    // Check whether the phone can send email.
    boolean result = true;
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    // The message/rfc822 type limits matches to apps that handle email.
    emailIntent.setType("message/rfc822");
    PackageManager packageManager = context.getPackageManager();
    assert packageManager != null;
    List activities = packageManager.queryIntentActivities(emailIntent, 0);
    // No activity for the intent means no email app; sendEmail then shows a toast instead.
    if (activities.size() == 0) result = false;
    return result;
  }

  /**
   * Inserts a record to the table for the purpose of receiving user entry there
   * before reloading the data.
   */
  private void insertRecord() {
    ContentValues contentValues = new ContentValues();
    contentValues.clear();
    // New records are blank for images and custom text.
    contentValues.put("title", newTitle);
    contentValues.put(imageColumn, blank);
    contentValues.put(descColumn, blank);
    dbHelper.insertRow(tableName, contentValues);
    // titles still holds the list from before the insert, so its length is the index just past the
    // old records. For example, 5 old titles put the new record at index 5.
    currentIndex = titles.length;
    reloadData();
    refreshSpinner();
    openTextEditor();
  }

  /**
   * Opens the text editor for the description of the current record.
   */
  private void openTextEditor() {
    // ... First, if on the overview page then evacuate.
    if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
      showMessage(resources.getString(R.string.oopsnotice3));
      return;
    }
    // Text is created for the text editor. The custom values are
    // passed twice.
    Bundle bundle = new Bundle();
    bundle.putString("edittext", descriptionEdit.getText().toString());
    // The same array is passed as default and custom values. The editor returns the edited set as
    // "returncustarray", which case 1 reads.
    bundle.putStringArray("editdefarray", customValues);
    bundle.putStringArray("editcustarray", customValues);
    bundle.putInt("editindex", currentIndex);
    // -1 is passed for "exmplindex" here and in the title editors.
    bundle.putInt("exmplindex", -1);
    bundle.putString("editguidance", guidePrefix + " " + titles[currentIndex] +
        " " + guideMiddle + " " + resources.getInteger(R.integer.MAX_DESC_LENGTH) +
        " " + guideSuffix);
    bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_DESC_LENGTH));
    bundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_DESC_LINES));
    // Request code 1; edits the description column.
    bundle.putInt("requestcode", 1);
    editorListener.onEditorState(bundle);
  }

  /**
   * Convenience function updates a new title and reloads data.
   */
  private void updateTitle() {
    ContentValues contentValues = new ContentValues();
    contentValues.clear();
    contentValues.put("title", titles[currentIndex]);
    String[] selectionArgs = {Integer.toString(rowIds[currentIndex])};
    dbHelper.updateRows(tableName, contentValues, "_id=?", selectionArgs);
    reloadData();
  }

  /**
   * Called on a double tap of the image. Opens Android's image picker.
   */
  private void pickImage() {
    if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
      showMessage(resources.getString(R.string.oopsnotice2));
      return;
    }
    Intent imageIntent;
    // Matches case 4 in onActivityResult. Codes 1 to 3 are used by the editor bundles.
    int REQUEST_IMAGE_PICK = 4;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
      imageIntent.setType("image/*");
      // Asks for a grant that can be made persistent; case 4 of onActivityResult then takes it.
      imageIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    } else {
      imageIntent = new Intent(Intent.ACTION_PICK);
      imageIntent.setType("image/*");
    }

    startActivityForResult(imageIntent, REQUEST_IMAGE_PICK);
  }

  /**
   * Displays the image path specified for the current record.
   */
  private void showImage() {

    // Determine how much vertical space for image.
    Point size = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(size);
    double proportion = 0.3;
    // For example, a display 1920 px tall limits the image to 576 px.
    int maxHeight = (int) Math.round(size.y * proportion);
    imageView.setMaxHeight(maxHeight);

    // Draw the image from local storage, or a "no image available"
    // mimic title.
    boolean mimicImage = true;
    // A null path and an empty path both mean no image, and both get the text banner.
    if (imagePaths[currentIndex] != null) {
      mimicImage = imagePaths[currentIndex].equals(blank);
    }
    if (!mimicImage) {
      try {
        Uri uri = Uri.parse(imagePaths[currentIndex]);
        InputStream stream = activity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
        imageView.setImageBitmap(bitmap);
      } catch (NullPointerException | IOException e) {
        e.printStackTrace();
        // This handles a path that can no longer be opened. It is blanked, so the repeated call
        // draws the banner instead.
        Toast.makeText(activity, resources.getString(R.string.imgmsgs2), Toast.LENGTH_SHORT).show();
        // Clear the offending path; clearImage keeps the built-in records' own, so theirs is
        // dropped for this showing only.
        if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
          imagePaths[currentIndex] = blank;
        else
          clearImage();
        // Clear page using text instead of image.
        showImage();
      }
    } else {
      // No image is available; render a text message in the image view.
      // The overview page gets a message with its title, other records
      // a general message.
      String textString = blank;
      if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
        textString = resources.getString(R.string.imgmsgs1) + " " +
            titles[currentIndex];
      } else {
        textString = resources.getString(R.string.imgmsgs0);
      }
      TextBannerDrawable banner = new TextBannerDrawable(activity);
      imageView.setImageBitmap(banner.renderText(activity, textString));
    }
  }

  /**
   * Convenience function takes other required actions after image has been
   * changed.
   */
  private void saveImage() {
    Toast.makeText(activity, resources.getString(R.string.save2db),
        Toast.LENGTH_SHORT).show();
    ContentValues contentValues = new ContentValues();
    contentValues.clear();
    contentValues.put(imageColumn, imagePaths[currentIndex]);
    String[] selectionArgs = {titles[currentIndex]};
    // Rows are matched by title rather than _id, so this relies on titles staying unique, which
    // the duplicate checks in onActivityResult keep.
    dbHelper.updateRows(tableName, contentValues, "title=?", selectionArgs);
    showImage();
  }

  /**
   * Displays text for the current title
   */
  private void showText() {
    // Remembers the shown text so that later edits can be compared with it.
    previousText = customValues[currentIndex];
    descriptionEdit.setText(previousText);
  }

  /**
   * Convenience function takes other required actions after text has been
   * entered or changed.
   */
  private void saveText() {
    Toast.makeText(activity, resources.getString(R.string.save2db),
        Toast.LENGTH_SHORT).show();
    ContentValues contentValues = new ContentValues();
    contentValues.clear();
    contentValues.put(descColumn, customValues[currentIndex]);
    String[] selectionArgs = {titles[currentIndex]};
    // Matched by title, like saveImage; duplicate titles would write the description to every
    // matching row.
    dbHelper.updateRows(tableName, contentValues, "title=?", selectionArgs);
    showText();
  }

  /** Opens database as referenced in preferences. */
  void openDatabase() {
    // Called from onCreate().
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(activity);
    String databaseName = prefs.getString("db_name", "");
    // Version 0 and an empty name are the fallbacks when the preferences hold no database
    // settings.
    int version = prefs.getInt("db_version", 0);
    dbHelper = new AppDatabaseHelper(activity, databaseName, version);
    try {
      dbHelper.prepareDatabase(activity);
    } catch (IOException ioe) {
      // A database that cannot be prepared ends the app with an Error rather than continuing
      // without data.
      throw new Error(resources.getString(R.string.msg_cantcreatedb));
    }
    try {
      // Leave it open.
      dbHelper.openReadOnly();
      reloadData();
    } catch (SQLException sqle) {
      throw new Error(resources.getString(R.string.msg_cantopendbw));
    }
  }

  /** Obtains data for spinner etc after changes in table. */
  void reloadData() {
    String[] columnNames = {"_id"};
    // Each query returns one column. The four arrays are indexed with the same currentIndex
    // everywhere, so they are used as parallel arrays.
    rowIds = dbHelper.queryIntIds(tableName, columnNames);
    columnNames[0] = titleColumn;
    titles = dbHelper.queryIds(tableName, columnNames);
    columnNames[0] = imageColumn;
    imagePaths = dbHelper.queryIds(tableName, columnNames);
    columnNames[0] = descColumn;
    customValues = dbHelper.queryIds(tableName, columnNames);
    // If data has been removed from the table then the spinner
    // might be showing an item no longer in the database. Simply
    // reset to the first item, index '0'.
    if (currentIndex >= titles.length) {
      currentIndex = 0;
    }
  }

  /**
   * Constructs and launches an email message. Title and field "description".
   */
  public void sendEmail() {

    if (!canSendEmail(activity)) {
      Toast.makeText(activity, resources.getString(R.string.msg_noemail),
          Toast.LENGTH_SHORT).show();
      return;
    }
    // The subject is the item name and the current title.
    String aSubject = itemName + resources.getString(R.string.msg_separator0) +
        titles[currentIndex];

    // Intent for sending email using phone's email app.
    // The body is the label text, then the current description on the next line.
    String aBody = itemDescriptionView.getText() + System.getProperty("line.separator") +
        descriptionEdit.getText();
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, aBody);
    // A chooser is shown, so the user picks which email app sends the message.
    startActivity(Intent.createChooser(emailIntent,
        resources.getString(R.string.msg_emailfromphone)));
  }

  /**
   * It is assumed the currentIndex has been correctly set and refreshes the
   * spinners.
   */
  void refreshSpinner() {
    /* Create an ArrayAdapter for the spinner */
    spinnerAdapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner,
        titles);
    /* Set dropdown layout style */
    spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
    /* attaching data adapter to spinner */
    spinner.setAdapter(spinnerAdapter);
    // Passing false selects the item without animating the spinner.
    spinner.setSelection(currentIndex, false);
    spinnerAdapter.notifyDataSetChanged();
    showImage();
    showText();
  }

  /**
   * Deletes a full record.
   */
  void deleteRecord() {
    // ...evacuate if on 'overview' page of list
    if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
      showMessage(resources.getString(R.string.oopsnotice0));
      return;
    }
    // Reopen the database.
    try {
      // deleteRows runs on the helper's open connection, so it is reopened first.
      dbHelper.openReadOnly();
    } catch (SQLException sqle) {
      throw new Error(resources.getString(R.string.msg_cantopendbw));
    }
    String[] delArray = {titles[currentIndex]};
    // Deletes by title, so every row with this title goes; the duplicate checks keep it to one.
    dbHelper.deleteRows(tableName, "title=?", delArray);
    // On deleting the current record it's best to move the
    // spinner to the previous record index.
    currentIndex--;
    reloadData();
    refreshSpinner();
  }

  public void addRecord() {
    // Disallow more records than the designated maximum.
    int maxRecords = (int) Math.exp(Double.valueOf(resources.getString(
        R.string.NUM_ITEMS_FACTOR)));
    if (titles.length >= maxRecords) {
      showMessage(resources.getString(R.string.oopsnotice1));
      return;
    }
    // Init an array holding one empty string and pass it
    // to the text editor in a bundle.
    String[] newArray = {blank};
    Bundle bundle = new Bundle();
    // This first argument is the "previous text".
    bundle.putString("edittext", blank);
    bundle.putStringArray("editdefarray", newArray);
    bundle.putStringArray("editcustarray", newArray);
    // A new title is edited as element 0 of a one-element array; case 2 reads it back from there.
    bundle.putInt("editindex", 0);
    bundle.putInt("exmplindex", -1);
    bundle.putString(
        "editguidance",
        resources.getString(R.string.genmsgs0) + " " + itemName + " " +
            resources.getString(R.string.genmsgs1) + " " +
            resources.getInteger(R.integer.MAX_TITLE_LENGTH) + " " +
            resources.getString(R.string.genmsgs2)
    );
    bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
    bundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
    // Request code 2; enters the title of a new record.
    bundle.putInt("requestcode", 2);
    editorListener.onEditorState(bundle);
  }


  public void editTitle() {
    // Opens a text editor to select a new title
    // for the current entry.
    if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
      showMessage(resources.getString(R.string.oopsnotice2));
      return;
    }
    Bundle bundle = new Bundle();
    // This first argument is the "previous text".
    bundle.putString("edittext", titles[currentIndex]);
    bundle.putStringArray("editdefarray", titles);
    bundle.putStringArray("editcustarray", titles);
    bundle.putInt("editindex", currentIndex);
    bundle.putInt("exmplindex", -1);
    bundle.putString(
        "editguidance",
        resources.getString(R.string.genmsgs0) + " " + itemName + " " +
            resources.getString(R.string.genmsgs1) + " " +
            resources.getInteger(R.integer.MAX_TITLE_LENGTH) + " " +
            resources.getString(R.string.genmsgs2)
    );
    bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
    // Titles are edited on a single line.
    bundle.putInt("editviewlines", 1);
    // Request code 3; edits new title for same item.
    bundle.putInt("requestcode", 3);
    editorListener.onEditorState(bundle);
  }

  public void clearImage() {

    // Does not delete the image file; it remains available
    // for later use.
    if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
      showMessage(resources.getString(R.string.oopsnotice2));
      return;
    }
    // Clear the stored image path.
    imagePaths[currentIndex] = blank;
    saveImage();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          // Get custom array from editor output with input from intent.
          Bundle extras = data.getExtras();
          customValues = extras.getStringArray("returncustarray");
          // previousText was set by showText from the same index, so an unchanged description
          // skips the database write.
          if (previousText.equals(customValues[currentIndex])) {
            // Text entered but same as pre-entry so no need to proceed.
            break;
          }
          saveText();
        }
        break;
      case 2:
        // Title for new entry has been entered. A duplicate check is
        // run: if duplicate then break. Otherwise call function to
        // insert the new record and refresh the display.
        if (resultCode == Activity.RESULT_OK) {
          // Get title array from editor output with input from intent.
          Bundle extras = data.getExtras();
          String[] editedTitles = extras.getStringArray("returncustarray");
          // Reject empty text.
          newTitle = editedTitles[0];
          // editedTitles holds the single element passed by addRecord with "editindex" 0.
          if (blank.equals(newTitle)) {
            break;
          }
          // Check new title against existing; must be different from all titles.
          int i = 0;
          // With no titles, the do-while below would read titles[0]; this exits first, and no
          // record is inserted.
          if (i >= titles.length) {
            // No existing titles to compare with.
            break;
          }
          do {
            if (newTitle.equals(titles[i])) {
              // DUPLICATE ENTRY; break the loop.
              showMessage(resources.getString(R.string.duptitle));
              break;
            }
            i++;
          } while (i != titles.length);
          // As in case 3, i equals titles.length only if the loop found no duplicate.
          if (i == titles.length) {
            // Enter new title into the database; will also reload
            // data, refresh the spinner, and launch the text editor.
            insertRecord();
          }
        }
        break;
      case 3:
        // The title of the current list entry has been edited. A duplicate
        // check is run: if duplicate then break. Otherwise, write the
        // new title to the database and refresh the display.
        if (resultCode == Activity.RESULT_OK) {
          // Get title array from editor output with input from intent.
          Bundle extras = data.getExtras();
          String[] editedTitles = extras.getStringArray("returncustarray");
          assert editedTitles != null;
          // Reject empty text.
          if (blank.equals(editedTitles[currentIndex])) {
            break;
          }
          // Reject if text same as previous title.
          if (editedTitles[currentIndex].equals(titles[currentIndex])) {
            break;
          }

          // Check new title against existing; must be different from all titles.
          int i = 0;
          do {
            if (editedTitles[currentIndex].equals(titles[i])) {
              // DUPLICATE ENTRY; break the loop.
              showMessage(resources.getString(R.string.duptitle));
              break;
            }
            i++;
            // Skips comparing against the record being renamed. When it is the last record, the
            // skip lands i exactly on titles.length, so the loop still ends. For example, with 4
            // titles and current 3: i goes 0, 1, 2, then 3 is skipped to 4.
            if (i == currentIndex) { // Skip the current record.
              i++;
            }
          } while (i != titles.length);
          // i only reaches titles.length when no title matched; a duplicate breaks out with i
          // lower.
          if (i == titles.length) {
            // updateTitle reads titles[currentIndex], so the new title must be stored there first.
            titles[currentIndex] = editedTitles[currentIndex];
            updateTitle();
          }
        }
        break;
      case 4:
        // An image has been picked.
        if (resultCode == Activity.RESULT_OK) {
          Uri imageUri = data.getData();
          // If the same image is chosen then there is no
          // need to expend makework.
          if (imageUri.toString().equals(imagePaths[currentIndex])) {
            break;
          }
          // Replace the path to image.
          imagePaths[currentIndex] = imageUri.toString();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int takeFlags = data.getFlags();
            // takePersistableUriPermission accepts only the read and write grant bits, so the
            // returned flags are masked down to those two. Persisting the grant lets showImage
            // reopen the stored URI after the app restarts.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.getContentResolver().takePersistableUriPermission(imageUri,
                takeFlags);
          }
          // Set database image values via separate function.
          saveImage();
        }
        break;
      default:
        break;
    }
  }

  /** Used before Android 6. */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // From M on, the platform calls onAttach(Context), whose super call also reaches this
    // overload. The version check keeps the listener from being attached twice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      attachListener(activity);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The listener cast needs an Activity; other Context types are not attached.
    if (context instanceof Activity) {
      attachListener((Activity)context);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = getActivity();
    resources = getResources();

    // Get values for this instance.
    Bundle bundle = this.getArguments();
    if (bundle != null) {
      itemName = bundle.getString("itemid");
      spinnerPrefKey = bundle.getString("spinnerid");
      tableName = bundle.getString("tablename");
      titleColumn = bundle.getString("titlename");
      imageColumn = bundle.getString("imagename");
      descColumn = bundle.getString("col1name");
      guidePrefix = bundle.getString("col1guide0");
      guideMiddle = bundle.getString("col1guide1");
      guideSuffix = bundle.getString("col1guide2");
      labelText = bundle.getString("labels0");
      hintsArray = bundle.getStringArray("hintsarray");
    }
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(activity);
    // If shared references failed then index 0 is known to exist.
    currentIndex = preferences.getInt(spinnerPrefKey, 0);
    lastIndex = currentIndex;
    gestureDetector = new GestureDetector(activity, new ImageGestureListener());

    // Set up the ad helper once an ad launch time has been stored.
    if (preferences.contains("launch_ad_time") && adHelper == null) {
      adHelper = new AdHelper(activity);
      adHelper.adUnitId = adHelper.loadAd(activity, getString(R.string.adUnitId));
    }

    // The arrays must be loaded here, because onCreateView builds the spinner adapter from titles.
    openDatabase(); // Also reloads data...
    setHasOptionsMenu(true);

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The menu is cleared before inflating, so only image_menu's entries remain.
    menu.clear();
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.image_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout.
    View viewLayout = inflater.inflate(R.layout.ma_one_window_img_layout,
        container, false);

    // Get references to the main views in ma_one_window_img_layout.
    imageView = (ImageView) viewLayout.findViewById(R.id.viewImage1);
    itemDescriptionView = (TextView) viewLayout.findViewById(R.id.viewItemDescription);
    descriptionEdit = (EditText) viewLayout.findViewById(R.id.viewCurrentText0);
    Button customizeButton = (Button) viewLayout.findViewById(R.id.viewCustomize);

    // populates spinner with values
  	/* Create an ArrayAdapter for the spinner */
    spinnerAdapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner,
        titles);
    spinner = (Spinner) viewLayout.findViewById(R.id.viewSpinner0);

    /* Set dropdown layout style */
    spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);

    /* attaching data adapter to spinner */
    spinner.setAdapter(spinnerAdapter);
    // Selects the saved index without animation before the listener is attached.
    spinner.setSelection(currentIndex, false);

    /* attaching border gradient drawable to spinner */
    ArrowGradientDrawable drawable = new ArrowGradientDrawable(activity);
    // The spinner background is a gradient between the left and right border colors.
    spinner.setBackground(drawable.buildDrawable( activity,
        android.support.v4.content.ContextCompat.getColor(activity, R.color.msBorderLeftColor),
        android.support.v4.content.ContextCompat.getColor(activity, R.color.msBorderRightColor)));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view,
                                 int position, long id) {
        currentIndex = position;
        // Keep the index below the maximum number of records.
        if (currentIndex >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
          currentIndex = ((int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) - 1;
        }
        // Reselecting may fire onItemSelected again. The lastIndex check below keeps that from
        // redrawing the same record twice.
        spinner.setSelection(currentIndex, false);
        if (currentIndex != lastIndex) {
          lastIndex = currentIndex;
          showImage();
          showText();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

    });
    // For purposes of onTouchEvent() only.
    imageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        touchMode = modeImage;
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false lets the view keep its normal touch handling. The detector only watches
        // for a double tap.
        return false;
      }
    });
    // Limits the lines shown in the editable TextView.
    descriptionEdit.setLines(resources.getInteger(R.integer.MAX_DESC_LINES));
    // For purposes of onKey() only.
    descriptionEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        return false;
      }
    });
    // For purposes of onTouchEvent() only; a double tap opens the text editor.
    descriptionEdit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        touchMode = modeText;
        gestureDetector.onTouchEvent(motionEvent);
        // touchMode tells the gesture listener which view was double tapped.
        return false;
      }
    });
    itemDescriptionView.setText(labelText);
    customizeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openTextEditor();
      }
    });

    ImageButton addButton = (ImageButton) viewLayout.findViewById(R.id.viewCreateNewRecord);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addRecord();
      }
    });

    showImage();
    showText();
    return viewLayout;
  }

  @Override
  public void onDestroy() {
    // Check whether the scheduled ad load time has passed.
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(activity);
    // The scheduled ad is reloaded only once the stored launch time has passed.
    if (adHelper != null && preferences.contains("launch_ad_time") &&
        System.currentTimeMillis() >
            preferences.getLong("launch_ad_time", 0))
      adHelper.adUnitId = adHelper.loadAd( activity, adHelper.adUnitId);

    dbHelper.close();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handles action bar item clicks here.
    if (item.getItemId() == R.id.menu_hints_fragment) {
      FragmentManager manager = getFragmentManager();
      HintsDialogFragment.newInstance(hintsArray).show(manager, "fragment_ma_one_window");
      return true;
    }
    if (item.getItemId() == R.id.menu_edit_title) {
      editTitle();
      return true;
    }
    if (item.getItemId() == R.id.menu_add) {
      addRecord();
      return true;
    }
    if (item.getItemId() == R.id.menu_delete) {
      deleteRecord();
      return true;
    }
    if (item.getItemId() == R.id.menu_clear_image) {
      clearImage();
      return true;
    }
    if (item.getItemId() == R.id.menu_email) {
      sendEmail();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Remember the spinner index.
    SharedPreferences.Editor prefEditor =
        PreferenceManager.getDefaultSharedPreferences(activity).edit();
    // Read back in onCreate, so the same record is shown when the fragment is next created.
    prefEditor.putInt(spinnerPrefKey, currentIndex);
    prefEditor.apply();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    activity.setTitle(resources.getString(R.string.gentitle) +
        " " + itemName);
    // How many items and which is selected in the spinner, might have
    // changed after returning from whatever activity was launched?
    refreshSpinner();
  }

  private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

    // Must declare onDown() and return true for Double Tap et al. to be detected...

    @Override
    public boolean onDown(MotionEvent e) {
      // Without claiming the down event, the detector never reports a double tap.
      return true;
    }

    // Handles Double Tap on the EditText field or the image.
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      boolean result = true;
      // Only modeText and modeImage trigger an action; any other mode leaves the tap unhandled.
      switch (touchMode) {
        case modeText:
          openTextEditor();
          break;
        case modeImage:
          pickImage();
          break;
        default:
          result = false;
      }
      // The mode is reset, so a later double tap is routed only after a fresh touch on one of the
      // views.
      touchMode = modeNone;
      return result;
    }
  }

} // RecordImageFragment
