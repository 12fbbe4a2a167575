package com.service.common;
import android.app.Activity; import android.app.PendingIntent; import android.content.Context; import android.content.DialogInterface; import android.content.Intent; import android.content.SharedPreferences;
import android.database.Cursor; import android.graphics.drawable.Drawable; import android.os.Bundle; import android.view.ContextMenu; import android.view.MenuItem; import android.view.View;
import android.widget.CheckBox; import android.widget.EditText; import android.widget.Spinner; import android.widget.SpinnerAdapter; import android.widget.TextView; import android.widget.ArrayAdapter; import android.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment; import androidx.loader.app.LoaderManager;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextAutoComplete; import com.service.common.widgets.EditTextDate; import com.service.common.widgets.EditTextHour;
import java.util.List;
public final class CommonUtils {
  // ---- nested value types ----
  public static class GroupItem { public long id; public String title; public boolean flag;
    public GroupItem(long id, String title){ // SKELETON
     } public GroupItem(long id, String title, boolean flag){ // SKELETON
     }
    public boolean allowsDelete(){ // SKELETON
    return flag; } public boolean isChecked(){ // SKELETON
    return flag; } public boolean isActive(){ // SKELETON
    return flag; } public boolean isHeader(){ // SKELETON
    return false; }
    public long getId(){ // SKELETON
    return id; } public String getTitle(){ // SKELETON
    return title; } public String toString(){ // SKELETON
    return title; } }
  public static class GroupEntry extends GroupItem { public GroupEntry(long id, String t){super(id,t);} public GroupEntry(long id, String t, boolean f){super(id,t,f);} }
  public static class FilterItem extends GroupItem { public FilterItem(long id, String t){super(id,t);} public FilterItem(long id, String t, boolean f){super(id,t,f);} }
  public static class MenuOption extends GroupItem { public MenuOption(long id, String t){super(id,t);} public MenuOption(long id, String t, boolean f){super(id,t,f);} }
  public static class NavItem extends GroupItem { public NavItem(long id, String t){super(id,t);} public NavItem(long id, String t, boolean f){super(id,t,f);} }
  public static class Option extends GroupItem { public Option(long id, String t){super(id,t);} public boolean canDelete(){ // SKELETON
    return false; } }
  public static class SectionItem extends GroupItem { public String subtitle; public SectionItem(long id, String t){super(id,t);} public SectionItem(long id, String t, String sub, boolean f){super(id,t,f);} public void setSubtitle(String s){ // SKELETON
     } }
  public static class LongHolder { public long value; public LongHolder(long v){ // SKELETON
     } }
  public static class QueryArgs { public QueryArgs(long entityId){ // SKELETON
     } }
  public enum APP { ServiceReports, Territory, Secretary, Toolmaps, WaterMeter }
  // ---- callbacks ----
  public interface OkCallback { void onOkClicked(int field, String value); }
  public interface OnChangedListener { void onChanged(View v); }
  public interface NewGroupListener { long onNewGroup(String name, View view); }
  public interface OnNewGroupListener { long onNewGroup(String name, View view); }
  public interface GroupCallback { boolean onEditGroup(long id, String name, View view); void onSearchClick(long id); boolean onDeleteGroup(long id); long onNewGroup(String name, View view); void onCancel(); }
  public interface Callback {}
  public interface ProgressListener { default void onProgress(int current, int max){} }
  public interface OnDialogResultListener {}
  public interface OnChangeListener { default void onDataChanged(){} }
  public interface ContextMenuListener { default void onCreateListContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i){} default void onCreateItemContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i){} default void onCreateDetailContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i){} }
  public interface ListItemListener { default void onItemSelected(Cursor c, View v, int pos, boolean longClick){} default void onItemClick(Cursor c, View v, int pos, boolean longClick){} }
  public interface ListCallbacks { default void onListItemChecked(Cursor c, View v, int pos, boolean add){} default void onListItemClick(Cursor c, View v, int pos, boolean add){} default void onCreateListContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i){} }
  public interface DetailCallbacks { default void onCreateDetailContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i){} }
  // ---- conversions ----
  public static boolean toBoolean(int v){ // SKELETON
    return v==1; }
  public static int toInt(boolean b){ // SKELETON
    return b?1:0; }
  public static int toInt(String s){ // SKELETON
    return 0; }
  public static int toIntFlag(CheckBox cb){ // SKELETON
    return 0; }
  public static int getCheckedValue(CheckBox cb){ // SKELETON
    return 0; }
  public static int getIntValue(EditText e){ // SKELETON
    return 0; }
  public static int readInt(EditText e){ // SKELETON
    return 0; }
  public static int parseIntOrZero(String s){ // SKELETON
    return 0; }
  public static float parseFloatOrZero(String s){ // SKELETON
    return 0; }
  public static long[] toLongArray(List<Long> l){ // SKELETON
    return null; }
  public static Bundle cursorToBundle(Cursor c){ // SKELETON
    return null; }
  public static Bundle toBundle(Cursor c){ // SKELETON
    return null; }
  public static long getSpinnerId(Spinner s){ // SKELETON
    return 0; }
  public static void setSpinnerSelection(Spinner s, int pos){ // SKELETON
     }
  public static String getFullName(Context c, Bundle b){ // SKELETON
    return null; }
  public static String getFullName(Context c, EditText first, EditText last){ // SKELETON
    return null; }
  public static String buildDisplayName(Context c, Bundle b){ // SKELETON
    return null; }
  // ---- change detection ----
  public static boolean hasDateChanged(EditTextDate f, String suffix, Bundle orig){ // SKELETON
    return false; }
  public static boolean isDateModified(EditTextDate f, Bundle orig){ // SKELETON
    return false; }
  public static boolean hasTextChanged(EditText f, String key, Bundle orig){ // SKELETON
    return false; }
  public static boolean isTextChanged(EditText f, String key, Bundle orig){ // SKELETON
    return false; }
  public static boolean isTextModified(EditText f, String key, Bundle orig){ // SKELETON
    return false; }
  public static boolean isHourChanged(EditTextHour f, String key, Bundle orig){ // SKELETON
    return false; }
  public static boolean isSpinnerChanged(Spinner s, String key, Bundle orig){ // SKELETON
    return false; }
  public static boolean isEmptyText(EditTextAutoComplete f){ // SKELETON
    return false; }
  // ---- validation ----
  public static boolean validateRequired(EditText e, Context c, boolean focus){ // SKELETON
    return false; }
  public static boolean validateNotEmpty(EditText e, Context c, boolean focus){ // SKELETON
    return false; }
  public static boolean validateSpinner(Spinner s, Context c, boolean focus){ // SKELETON
    return false; }
  // ---- resources / colors / icons ----
  public static int getColor(Context c, int colorRes){ // SKELETON
    return 0; }
  public static int colorOf(Context c, int colorRes){ // SKELETON
    return 0; }
  public static int getTextColorPrimary(Context c){ // SKELETON
    return 0; }
  public static int getNotificationColor(Context c){ // SKELETON
    return 0; }
  public static String colorize(Context c, String text, int colorRes){ // SKELETON
    return null; }
  public static String highlight(Context c, String text, int colorRes){ // SKELETON
    return null; }
  public static String formatColored(Context c, int stringRes, int colorRes){ // SKELETON
    return null; }
  public static String getColoredString(Context c, int stringRes, int colorRes){ // SKELETON
    return null; }
  public static String getColoredLabel(Context c, String text, int colorRes){ // SKELETON
    return null; }
  public static Drawable getIcon(Context c, int drawableRes){ // SKELETON
    return null; }
  public static Drawable getTintedIcon(Context c, int drawableRes){ // SKELETON
    return null; }
  public static Drawable getThemedIcon(Context c, int drawableRes){ // SKELETON
    return null; }
  public static Drawable loadIcon(Context c, int drawableRes){ // SKELETON
    return null; }
  public static Drawable loadDrawable(Context c, int drawableRes){ // SKELETON
    return null; }
  public static Drawable getTintedDrawable(Context c, int drawableRes, int colorRes){ // SKELETON
    return null; }
  public static Drawable getAlertIcon(Context c){ // SKELETON
    return null; }
  public static Drawable alertIcon(Context c){ // SKELETON
    return null; }
  public static Drawable getWarningIcon(Context c){ // SKELETON
    return null; }
  public static Drawable getDialogIcon(Context c){ // SKELETON
    return null; }
  public static Drawable getAppIcon(Context c){ // SKELETON
    return null; }
  public static Drawable getCongregationIcon(Context c){ // SKELETON
    return null; }
  public static void setMenuItemIcon(Context c, MenuItem item, int drawableRes){ // SKELETON
     }
  public static int dpToPx(Context c, int dp){ // SKELETON
    return 0; }
  public static float dpToPx(Context c, float dp){ // SKELETON
    return 0; }
  public static float convertDpToPixel(Context c, float dp){ // SKELETON
    return 0; }
  public static View inflate(Context c, int layoutRes){ // SKELETON
    return null; }
  public static View inflateView(Context c, int layoutRes){ // SKELETON
    return null; }
  public static View createMessageView(Context c, String message, SharedPreferences prefs, String dontShowKey){ // SKELETON
    return null; }
  public static boolean setOptionalText(TextView tv, String text){ // SKELETON
    return false; }
  public static void setLabeledText(TextView tv, String text, Context c, int labelRes){ // SKELETON
     }
  public static void setDateText(TextView tv, CalendarDate d, Context c, int labelRes){ // SKELETON
     }
  // ---- adapters ----
  public static SpinnerAdapter createSpinnerAdapter(Context c, int arrayRes){ // SKELETON
    return null; }
  public static ArrayAdapter<CharSequence> createArrayAdapter(Context c, int arrayRes){ // SKELETON
    return null; }
  public static SimpleCursorAdapter createGroupAdapter(Context c, Cursor cursor){ // SKELETON
    return null; }
  public static void restartLoader(Fragment f, int id, Bundle args, LoaderManager.LoaderCallbacks cb, boolean b){ // SKELETON
     }
  // ---- activity setup ----
  public static void setupActivity(Activity a, int layoutRes, int titleRes, boolean flag){ // SKELETON
     }
  public static void setupActivity(Activity a, int titleRes){ // SKELETON
     }
  public static void setupListActivity(Activity a, int layoutRes, int titleRes, boolean flag){ // SKELETON
     }
  public static void setupContentView(Activity a, int layoutRes, int titleRes, boolean flag){ // SKELETON
     }
  public static void initActivity(Activity a, int layoutRes, int titleRes, boolean flag){ // SKELETON
     }
  public static void initActivity(Activity a, int titleRes){ // SKELETON
     }
  public static void setActivityTitle(Activity a, int titleRes){ // SKELETON
     }
  public static void setupActionBarTitle(Activity a, int titleRes){ // SKELETON
     }
  public static void setupToolbar(Activity a, int titleRes){ // SKELETON
     }
  public static void initExistingRecord(Activity a){ // SKELETON
     }
  public static void hideKeyboard(Activity a){ // SKELETON
     }
  public static void hideSoftKeyboard(Activity a){ // SKELETON
     }
  // ---- dialogs ----
  public static void confirm(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void confirmDelete(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void confirmDeleteWithMessage(Activity a, String title, String message, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void confirmRemove(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void confirmUnlink(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showConfirm(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showConfirmDialog(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showConfirmDialog(Activity a, String title, String message, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showDeleteConfirm(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showDeleteConfirmation(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showDeleteDialog(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showDeletePermanentlyDialog(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showRemoveConfirm(Activity a, String title, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showQuestion(Activity a, String title, String message, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showAlert(Activity a, String title, String message, DialogInterface.OnClickListener ok){ // SKELETON
     }
  public static void showFirstRunHelp(Activity a, int titleRes, String text, String prefKey){ // SKELETON
     }
  public static void showHelp(Activity a){ // SKELETON
     }
  public static void openHelp(Activity a){ // SKELETON
     }
  public static boolean isHelpAvailable(Activity a){ // SKELETON
    return false; }
  public static void showTextInput(String value, int titleRes, int hintOrButtonRes, Activity a, int field, OkCallback cb){ // SKELETON
     }
  public static void showLongTextInput(String value, int titleRes, int hintRes, Activity a, int field, OkCallback cb){ // SKELETON
     }
  public static void showInputDialog(Drawable icon, int lines, String value, String title, String label, Activity a, int field, OkCallback cb){ // SKELETON
     }
  public static void showNewGroupDialog(Activity a, OnNewGroupListener l){ // SKELETON
     }
  public static void showNewGroupDialog(String suggestedName, long id, Activity a, String title, View extraView, NewGroupListener l){ // SKELETON
     }
  public static void showGroupsDialog(Cursor groups, int titleRes, int newButtonRes, Activity a, GroupCallback cb){ // SKELETON
     }
  public static void showGroupEditor(String name, long id, Activity a, String title, GroupCallback cb){ // SKELETON
     }
  // ---- permissions ----
  public static boolean hasPermission(Context c, String perm){ // SKELETON
    return false; }
  public static void requestPermission(Activity a, int requestCode, String perm){ // SKELETON
     }
  public static boolean isPermissionGranted(Activity a, int requestCode, int[] results){ // SKELETON
    return false; }
  public static boolean checkPermissionResult(Activity a, int requestCode, int[] results){ // SKELETON
    return false; }
  public static boolean handlePermissionResult(Activity a, int requestCode, int[] results){ // SKELETON
    return false; }
  public static boolean onPermissionResult(Activity a, int requestCode, int[] results){ // SKELETON
    return false; }
  public static boolean permissionsGranted(Activity a, int requestCode, int[] results){ // SKELETON
    return false; }
  // ---- messaging / external apps ----
  public static void sendEmail(Context c, String address, String text){ // SKELETON
     }
  public static void sendMessage(Context c, String phone, String text){ // SKELETON
     }
  public static void sendMessengerText(Activity a, String target, String text){ // SKELETON
     }
  public static boolean isSmsCapable(Context c){ // SKELETON
    return false; }
  public static boolean canSendMessages(Activity a){ // SKELETON
    return false; }
  public static boolean isMessengerAvailable(Activity a){ // SKELETON
    return false; }
  public static boolean isNotificationEnabled(Context c){ // SKELETON
    return false; }
  public static PendingIntent getBroadcast(Context c, int requestCode, Intent i, int flags){ // SKELETON
    return null; }
  public static void openApp(Activity a, String packageName){ // SKELETON
     }
  public static void openPreference(Activity a, String screenKey){ // SKELETON
     }
  public static void openPublicTalks(Activity a){ // SKELETON
     }
  public static void openTerritories(Activity a){ // SKELETON
     }
  public static void openFieldServiceGroups(Activity a){ // SKELETON
     }
  public static boolean tryOpenSection(Activity a, Bundle saved, boolean b, APP... apps){ // SKELETON
    return false; }
  public static void refreshStatus(Activity a){ // SKELETON
     }
  public static void handleAccountResult(Activity a){ // SKELETON
     }
  public static void handleExternalResult(Activity a, int resultCode){ // SKELETON
     }
  public static boolean isReminderDue(Context c, int days){ // SKELETON
    return false; }
  public static boolean isReminderSuppressed(Context c){ // SKELETON
    return false; }
}
