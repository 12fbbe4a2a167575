/*
 * Lists meeting schedule rows from ScheduleDatabase and exports them as spreadsheets.
 * ScheduleLoader picks the query in the background, while createAdapter chooses the columns, row
 * layout and ViewBinder from option, mode and invitationMode; the bind helpers then style views by
 * fixed cursor column positions. startExport and startImport run one of the task runnables on a
 * new thread. Each task opens its own database and reads date, option and showAll from the
 * fragment as it runs. Date, option, showAll, invitationMode and mode travel through the argument
 * Bundle written by fillArguments and read by readArguments and ScheduleLoader.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import lists.BaseListFragment;
import export.ExportFileHelper;
import data.ListAdapterBase.ScheduleAdapter;
import schedule.ScheduleMode;
import report.CellCallback;
import report.ColumnLayout;
import report.TableBuilder;
import utils.ErrorLogger;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleFragment extends BaseListFragment {
    /**
     * Passed to each database query here, and read directly by InvitationExportTask.
     */
    public boolean showAll;
    /**
     * Bundle key for invitationMode, shared by fillArguments, readArguments and ScheduleLoader.
     */
    public static String INVITATION_KEY = "forInvitation";
    /**
     * The value -10 changes the columns, the row layout and the export taken; -1 forces an adapter
     * rebuild in changeOptionAndReload; the value is passed to every query.
     */
    private int option;
    private MeetingDates.CalendarDate date;
    /**
     * Null until applyFilter, setMode or readArguments sets it; readArguments leaves it untouched
     * in invitation mode, and both mode checks below then return false.
     */
    private ScheduleMode.ModeState mode;
    /**
     * When true, fillArguments skips mode, createAdapter uses the invitation row layout, and the
     * loader runs queryInvitations.
     */
    private boolean invitationMode = false;
    /**
     * Today with its time reset, refreshed on every createAdapter call; bindCell compares the
     * column 3 date with it to choose the highlight.
     */
    private MeetingDates.CalendarDate filter;

    /**
     * The two mode tests compare the mode value with -10 and -11, and both are false while mode is
     * null.
     */
    private boolean isYearMode() {
        return mode != null && mode.getValue() == -10;
    }

    private boolean isCongregationMode() {
        return mode != null && mode.getValue() == -11;
    }

    /**
     * Makes textView bold in the primary text colour when isSameAs reports the two dates equal,
     * otherwise normal weight in the disabled colour.
     */
    public static void highlightIfMatch(Context context, View textView, MeetingDates.CalendarDate dateA,
                                        MeetingDates.CalendarDate dateB) {
        applyTextStyle(context, textView, dateA.isSameAs(dateB));
    }

    public static void applyTextStyle(Context context, View textView, boolean highlight) {
        TextView text = (TextView) textView;
        // Both branches set colour and typeface, since a recycled row view would otherwise keep
        // the look of the row it showed before.
        if (highlight) {
            text.setTextColor(CommonUtils.getTextColorPrimary(context));
            text.setTypeface(null, Typeface.BOLD);
        } else {
            text.setTextColor(CommonUtils.getColor(context, R.color.text_disabled));
            text.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * ViewBinder step for rows that use highlighting. Results follow
     * SimpleCursorAdapter.ViewBinder: true means the view is fully bound, and false lets the
     * adapter set the column's text itself.
     */
    private boolean bindScheduleCell(View view, Cursor cursor, int columnIndex) {
        boolean holiday = false;
        if (columnIndex == 22) {
            // Column 22 gets the Chairman label and is shown when the mask in column 9 is 0 or 1.
            holiday = bindNoAssignmentCell(view, cursor, columnIndex, R.string.Chairman, 1);
        } else if (columnIndex == 23) {
            // INVISIBLE rather than GONE keeps the view's space in the row when the flag is not 1.
            view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
            holiday = true;
        } else {
            holiday = bindCell(view, cursor, columnIndex, true);
        }
        return holiday;
    }

    /**
     * Binds without highlight, so column 12 titles are never wrapped in bold.
     */
    private boolean bindDefaultCell(View view, Cursor cursor, int columnIndex) {
        return bindCell(view, cursor, columnIndex, false);
    }

    /**
     * Handles the columns the lists share and returns true only for the columns it binds
     * completely. Columns 3 and 36 have their view styled or shown here but return false, so the
     * adapter still writes the column's text.
     */
    private boolean bindCell(View view, Cursor cursor, int columnIndex, boolean highlight) {
        boolean holiday = false;
        if (columnIndex == 2) {
            // The month cell uses the year from column 1, this column as the month and day 1; an
            // empty date hides the view.
            MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(cursor.getInt(1),
                    cursor.getInt(columnIndex), 1);
            if (date.isEmpty())
                view.setVisibility(View.GONE);
            else {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(date.toLabel(context));
            }
            holiday = true;
        } else if (columnIndex == 3) {
            MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
            // Only the text colour and weight change here; the date text comes from the adapter
            // because this branch returns false.
            highlightIfMatch(context, view, date, filter);
        } else if (columnIndex == 9) {
            TextView weekText = (TextView) view;
            // With column 9 nonzero and column 14 nonzero, the cell shows assigned when column 7
            // is 1, otherwise the week type name or the uncertain text. With column 14 at 0 it
            // shows the week type name in bold in the negative colour.
            if (cursor.getInt(columnIndex) != 0) {
                if (cursor.getLong(14) != 0) {
                    if (cursor.getInt(7) == 1) {
                        weekText.setText(R.string.assigned);
                        weekText.setTextColor(CommonUtils.getColor(context, R.color.primary_600));
                    } else {
                        weekText.setText(StringUtils.valueOrDefault(WeekListFragment.formatWeekType(context, cursor, columnIndex),
                                context.getString(R.string.schedule_uncertain)));
                        weekText.setTextColor(CommonUtils.getColor(context, R.color.positive_background_mid));
                    }
                    weekText.setTypeface(null, Typeface.NORMAL);
                } else {
                    weekText.setText(WeekListFragment.formatWeekType(context, cursor, columnIndex));
                    weekText.setTextColor(CommonUtils.getColor(context, R.color.negative_background_mid));
                    weekText.setTypeface(null, Typeface.BOLD);
                }
            } else {
                // With column 9 at 0 the cell shows assigned when column 7 is 1, cancelled when
                // column 0 is negative, and the uncertain text otherwise.
                if (cursor.getInt(7) == 1) {
                    weekText.setText(R.string.assigned);
                    weekText.setTextColor(CommonUtils.getColor(context, R.color.primary_600));
                } else if (cursor.getInt(0) < 0) {
                    weekText.setText(R.string.cancelled);
                    weekText.setTextColor(CommonUtils.getColor(context, R.color.positive_background_mid));
                } else {
                    weekText.setText(R.string.schedule_uncertain);
                    weekText.setTextColor(CommonUtils.getColor(context, R.color.positive_background_mid));
                }
            }
            holiday = true;
        } else if (columnIndex == 12) {
                // Builds HTML for Html.fromHtml. Example with column 14 at 0 and highlight on:
                // value T, column 19 U and column 15 N give <b>T / U (N)</b>. With column 14
                // nonzero the same data gives T / U ➔ N without bold.
                StringBuilder titleText = new StringBuilder();
                if (!cursor.isNull(columnIndex)) {
                    boolean assignedTitle = cursor.getLong(14) == 0;
                    if (highlight && assignedTitle) {
                        titleText.append("<b>");
                    }
                    titleText.append(cursor.getString(columnIndex));
                        if (!cursor.isNull(19)) {
                            titleText.append(" / ");
                            titleText.append(cursor.getString(19));
                        }

                    if (!cursor.isNull(15)) {
                        if (assignedTitle) {
                            titleText.append(" (");
                            titleText.append(cursor.getString(15));
                            titleText.append(")");
                        } else {
                            titleText.append(" ➔ ");
                            titleText.append(cursor.getString(15));
                        }
                    }
                    if (highlight && assignedTitle) {
                        titleText.append("</b>");
                    }
                } else {
                    // A null value with column 9 nonzero hides the view. With column 9 at 0 it
                    // shows the student label, plus the cancelled text in colour when column 0 is
                    // positive.
                    if (cursor.getInt(9) != 0) {
                        view.setVisibility(View.GONE);
                        holiday = true;
                    } else {
                        titleText.append(StringUtils.getStringOf(context, R.string.student));
                        titleText.append(" ");
                        if (cursor.getInt(0) > 0) {
                            titleText.append(CommonUtils.getColoredString(context, R.string.cancelled,
                                    R.color.positive_background_mid));
                        }
                    }
                }
                // Reached with holiday false unless the view was just hidden; the view is made
                // visible again because a recycled view may have been hidden for an earlier row.
                if (!holiday) {
                    TextView text = (TextView) view;
                    text.setText(Html.fromHtml(titleText.toString()));
                    text.setVisibility(View.VISIBLE);
                    holiday = true;
                }
        } else if (columnIndex == 31) {
                // Example: value T with column 32 at 12 gives T (12). A null value gives the talk
                // label followed by 12; when column 32 is 0, it is followed by the coloured
                // cancelled text only if column 9 is 0 and column 0 is positive.
                StringBuilder titleText = new StringBuilder();
                if (!cursor.isNull(columnIndex)) {
                    titleText.append(cursor.getString(columnIndex));
                    if (cursor.getInt(32) != 0) {
                        titleText.append(" (");
                        titleText.append(cursor.getInt(32));
                        titleText.append(")");
                    }
                } else {
                    titleText.append(StringUtils.getStringOf(context, R.string.talk));
                    titleText.append(" ");
                    if (cursor.getInt(32) != 0) {
                        titleText.append(cursor.getInt(32));
                    } else if (cursor.getInt(9) == 0) {
                        if (cursor.getInt(0) > 0) {
                            titleText.append(CommonUtils.getColoredString(context, R.string.cancelled,
                                    R.color.positive_background_mid));
                        }
                    }
                }
                if (!holiday) {
                    TextView text = (TextView) view;
                    text.setText(Html.fromHtml(titleText.toString()));
                    text.setVisibility(View.VISIBLE);
                    holiday = true;
                }
        } else if (columnIndex == 13) {
            view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
            holiday = true;
        } else if (columnIndex == 36) {
            // Hides the view when column 36 is null and returns false, so the adapter still sets
            // its text.
            view.setVisibility(cursor.isNull(columnIndex) ? View.GONE : View.VISIBLE);
        }
        return holiday;
    }

    /**
     * Binder for year-mode rows without the conductor privilege: column 22 shows as a Chairman
     * label with the name or is hidden when null, column 23 toggles a flag view, and every other
     * column goes to bindDefaultCell.
     */
    private boolean bindMainCell(View v, Cursor cursor, int columnIdx) {
        boolean holidayResult = false;
        if (columnIdx == 22) {
            if (!cursor.isNull(columnIdx)) {
                TextView text = (TextView) v;
                text.setText(StringUtils.formatLabel(context, R.string.Chairman, cursor.getString(columnIdx)));
                text.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
            holidayResult = true;
        } else if (columnIdx == 23) {
            v.setVisibility(cursor.getInt(columnIdx) == 1 ? View.VISIBLE : View.INVISIBLE);
            holidayResult = true;
        } else {
            holidayResult = bindDefaultCell(v, cursor, columnIdx);
        }
        return holidayResult;
    }

    /**
     * With value 0 the labelled cell is shown only when column 9 is 0.
     */
    private boolean bindLabelCell(View view, Cursor cursor, int columnIndex, int labelId) {
        return bindNoAssignmentCell(view, cursor, columnIndex, labelId, 0);
    }

    /**
     * Shows the column behind the coloured name label when the mask in column 9 is 0 or equals
     * value; any other mask hides the view. Example: value 1 shows the cell for masks 0 and 1 and
     * hides it for 2. Every path returns true.
     */
    private boolean bindNoAssignmentCell(View view, Cursor cursor, int columnIndex, int name, int value) {
        TextView text;
        int mask = cursor.getInt(9);
        if (mask == 0 || mask == value) {
            // A null value shows only the label. It does so only when the meeting date built from
            // columns 1 to 3 lies after monthB and before monthA; outside that window the view is
            // hidden.
            if (cursor.isNull(columnIndex)) {
                MeetingDates.CalendarDate meetingDate = new MeetingDates.CalendarDate(cursor.getInt(1),
                        cursor.getInt(2), cursor.getInt(3));
                MeetingDates.CalendarDate monthA = MeetingDates.today();
                monthA.field = 1;
                MeetingDates.CalendarDate monthB = monthA.copy();
                monthB.setValue(2);
                if (!meetingDate.isBefore(monthA) || !monthB.isBefore(meetingDate)) {
                    view.setVisibility(View.GONE);
                    return true;
                }
                StringBuilder coloredText = new StringBuilder();
                coloredText.append(CommonUtils.getColoredLabel(context, StringUtils.getStringOf(context, name), R.color.primary_500));
                coloredText.append(" ");
                // A positive column 0 adds the cancelled text in colour after the label.
                if (cursor.getInt(0) > 0) {
                    coloredText.append(CommonUtils.getColoredString(context, R.string.cancelled, R.color.positive_background_mid));
                }
                text = (TextView) view;
                text.setText(Html.fromHtml(coloredText.toString()));
                text.setVisibility(View.VISIBLE);
            } else {
                String textString = CommonUtils.getColoredLabel(context, StringUtils.getStringOf(context, name), R.color.primary_500)
                        + " " + cursor.getString(columnIndex);
                text = (TextView) view;
                text.setText(Html.fromHtml(textString));
                text.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Column 3 shows the full date from columns 1, 2 and 3. Anything else goes through
     * bindDefaultCell, whose false result lets the caller try another binder.
     */
    private boolean bindTitleCell(View v, Cursor cursor, int columnIdx) {
        if (columnIdx == 3) {
            MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(cursor.getInt(1),
                    cursor.getInt(2), cursor.getInt(columnIdx));
            ((TextView) v).setText(date.toLongLabel(context));
            return true;
        } else return bindDefaultCell(v, cursor, columnIdx);
    }

    /**
     * Writes the weekend schedule into an import sheet; returns false if it failed.
     */
    public static boolean exportMeetingSheet(TableBuilder builder, final Activity activity, MeetingDates.CalendarDate date,
                                             int option, boolean showAll) {
        ScheduleDatabase database = new ScheduleDatabase(activity, true);
        try {
            database.open();
            // The last argument is false here, while the on-screen list and the other two sheet
            // builders pass true.
            Cursor cursor = database.queryMeetings(date, option, showAll, false);
            CellCallback callback = new CellCallback() {
                @Override
                public void onRowStart(TableBuilder.TableModel sheet, Cursor cursor, int row, int col,
                                       TableBuilder.TableModel.RowWriter first) {
                }

                @Override
                public void onRowEnd(TableBuilder.TableModel sheet, Cursor cursor, int row,
                                     TableBuilder.TableModel.CellContext last, TableBuilder.TableModel.RowWriter first) {
                }

                @Override
                public boolean onCell(TableBuilder.TableModel sheet, Cursor cursor, int row, int col,
                                      TableBuilder.TableModel.RowWriter r) {
                    // The date cell is replaced by the long date label; every other column returns
                    // false and keeps its plain value, except the zero cases below.
                    if (row == cursor.getColumnIndex("Year")) {
                        r.text(col, new MeetingDates.CalendarDate(cursor).toLongLabel(activity));
                        return true;
                    }
                    // Zero talk and song numbers are left empty
                    return (row == cursor.getColumnIndex("Number") || row == cursor.getColumnIndex("Song"))
                            && cursor.getInt(row) == 0;
                }
            };
            ColumnLayout layout = new ColumnLayout(activity, cursor);
            layout.forImport = true;
            layout.column("Year", activity.getString(R.string.date), 1.4F);
            layout.column("ChairmanName", activity.getString(R.string.Chairman), 2.5F);
            layout.column("Song", activity.getString(R.string.SongNo), 1.5F);
            layout.column("Number", activity.getString(R.string.talk), 1.5F);
            layout.column("Title", activity.getString(R.string.title), 4.0F);
            layout.column("StudentName", activity.getString(R.string.student), 2.5F);
            layout.column("Congregation", activity.getString(R.string.congregation), 2.5F);
            layout.column("SymposiumName", activity.getString(R.string.symposium), 2.5F);
            layout.column("ReaderName", activity.getString(R.string.Reader), 2.5F);
            layout.column("PrayerName_C", activity.getString(R.string.ClosingPrayer), 2.5F);
            layout.column("Notes", activity.getString(R.string.notes), 3.0F);
            TableBuilder.TableModel sheet = builder.addSheet("IMPORT_SCHEDULE_WEEKEND_MS");
            sheet.nextRow--;
            ExportFileHelper.writeRows(activity, sheet, cursor, layout, callback);
        } catch (Error e) {
            ErrorLogger.logError(e, activity);
            return false;
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
            return false;
        } finally {
            database.close();
        }
        return true;
    }

    private void clearAdapter() {
        setAdapter(null);
    }

    /**
     * Builds a fresh adapter whose column names and view ids are appended in pairs, so the name at
     * each position binds to the view id at the same position. It also refreshes filter to today.
     */
    private SimpleCursorAdapter createAdapter() {
        int viewId = R.layout.schedule_item_row;
        int headerViewId = R.layout.item_layout_header;
        List<String> columnNames = new ArrayList<>();
        List<Integer> viewIds = new ArrayList<>();
        filter = MeetingDates.today();
        filter.resetTime();
        // Option -10 shows Year as the first column; other options show Month, plus idCongregation
        // in congregation mode.
        if (option == -10) {
            columnNames.add("Year");
            viewIds.add(R.id.schedule_text1);
        } else {
            if (isCongregationMode()) {
                columnNames.add("Month");
                viewIds.add(R.id.schedule_text1);
                columnNames.add("idCongregation");
                viewIds.add(R.id.schedule_text2);
            } else {
                columnNames.add("Month");
                viewIds.add(R.id.schedule_text1);
            }
        }
        columnNames.add("Day");
        viewIds.add(R.id.schedule_holiday);
        columnNames.add("WeekType");
        viewIds.add(R.id.schedule_date);
        columnNames.add("Title");
        viewIds.add(R.id.schedule_text3);
        columnNames.add("StudentName");
        viewIds.add(R.id.schedule_text4);
        columnNames.add("StudentFavorite");
        viewIds.add(R.id.schedule_fav1);
        columnNames.add("Notes");
        viewIds.add(R.id.schedule_notes);
        ScheduleAdapter adapter;
        SimpleCursorAdapter.ViewBinder binder;
        // The binder checks run in a fixed order: invitation mode, then congregation mode, then
        // year mode, then the default list. invitationMode therefore wins over any mode value.
        if (invitationMode) {
            columnNames.add("Invitations");
            viewIds.add(R.id.invite);
            viewId = R.layout.invitation_mode_row;
            binder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Column 37 holds the invitation count. A nonzero count, such as 3, picks the
                    // schedule_invitations plural form for 3 and fills it with 3; zero hides the
                    // view.
                    if (columnIndex == 37) {
                        int invitationCount = cursor.getInt(columnIndex);
                        if (invitationCount != 0) {
                            view.setVisibility(View.VISIBLE);
                            TextView invite = (TextView) view;
                            invite.setText(context.getResources().getQuantityString(
                                    R.plurals.schedule_invitations, invitationCount, invitationCount));
                            invite.setTextColor(CommonUtils.getColor(context, R.color.invitation_text_count));
                        } else view.setVisibility(View.GONE);
                        return true;
                    }
                    return bindDefaultCell(view, cursor, columnIndex);
                }
            };
        } else if (isCongregationMode()) {
            binder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    return bindDefaultCell(view, cursor, columnIndex);
                }
            };
        } else if (isYearMode()) {
            // In year mode the chairman columns are added only when the conductor privilege is
            // off; with it on, the default binder is used. Option -10 switches to the title row
            // layout.
            if (option != -10) {
                if (isConductorEnabled() == false) {
                    columnNames.add("ChairmanName");
                    viewIds.add(R.id.invite);
                    columnNames.add("ChairmanFavorite");
                    viewIds.add(R.id.schedule_fav_chairman);
                    binder = new SimpleCursorAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                            return bindMainCell(view, cursor, columnIndex);
                        }
                    };
                } else {
                    binder = new SimpleCursorAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                            return bindDefaultCell(view, cursor, columnIndex);
                        }
                    };
                }
            } else {
                viewId = R.layout.schedule_item_title_row;
                binder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        return bindTitleCell(view, cursor, columnIndex);
                    }
                };
            }
        } else {
            // The default list always adds the chairman columns. For options other than -10 it
            // also adds reader, closing prayer, substitute and song with the public row layout.
            columnNames.add("ChairmanName");
            viewIds.add(R.id.invite);
            columnNames.add("ChairmanFavorite");
            viewIds.add(R.id.schedule_fav_chairman);
            if (option != -10) {
                columnNames.add("ReaderName");
                viewIds.add(R.id.schedule_text7);
                columnNames.add("ReaderFavorite");
                viewIds.add(R.id.schedule_fav2);
                columnNames.add("PrayerName_C");
                viewIds.add(R.id.schedule_text8);
                columnNames.add("PrayerFavorite_C");
                viewIds.add(R.id.schedule_fav3);
                columnNames.add("WatchtowerSubstituteName");
                viewIds.add(R.id.schedule_text9);
                columnNames.add("Song");
                viewIds.add(R.id.invite_number);
                viewId = R.layout.schedule_item_public_row;
                binder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View v, Cursor c, int columnIndex) {
                        // Labelled columns go through bindLabelCell, so each is shown only when
                        // column 9 is 0. Column 28 is also hidden when column 8 is 1, and column
                        // 35 whenever it is null; unlisted columns fall to bindScheduleCell.
                        if (columnIndex == 25) {
                            return bindLabelCell(v, c, columnIndex, R.string.Reading);
                        } else if (columnIndex == 28) {
                            if (c.getInt(8) == 1) {
                                v.setVisibility(View.GONE);
                                return true;
                            }
                            return bindLabelCell(v, c, columnIndex, R.string.Prayer);
                        } else if (columnIndex == 35) {
                            if (c.isNull(columnIndex)) {
                                v.setVisibility(View.GONE);
                                return true;
                            } else return bindLabelCell(v, c, columnIndex, R.string.conductor);
                        } else if (columnIndex == 26 || columnIndex == 29) {
                                v.setVisibility(c.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
                                return true;
                        } else if (columnIndex == 33) return bindLabelCell(v, c, columnIndex, R.string.SongNo);
                        else return bindScheduleCell(v, c, columnIndex);
                    }
                };
            } else {
                viewId = R.layout.schedule_item_title_row;
                binder = new SimpleCursorAdapter.ViewBinder() {

                    @Override
                    public boolean setViewValue(View v, Cursor c, int columnIdx) {
                        // bindTitleCell returns false only when bindDefaultCell could not bind the
                        // column, so bindScheduleCell gets a second try at it, as with column 22
                        // or 23.
                        if (bindTitleCell(v, c, columnIdx)) {
                            return true;
                        }
                        return bindScheduleCell(v, c, columnIdx);
                    }
                };
            }
        }

        // The cast selects the constructor overload that takes a Cursor, passing none.
        adapter = new ScheduleAdapter(context, viewId, headerViewId,
                (Cursor) null, columnNames, viewIds);
        adapter.setViewBinder(binder);
        return adapter;
    }

    /**
     * Share export: checks the session, fills the schedule sheet, and adds a report sheet when the
     * privilege flags are enabled. It then writes the file and shares it. date, option and showAll
     * are the fragment's fields at the moment run executes.
     */
    private Runnable createShareTask(final ExportFileHelper.ExportCallback callback, final Activity activity) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    String info;
                    String fileName = activity.getString(R.string.schedule);
                    ExportFileHelper.ExportSession session = ExportFileHelper.openSession(activity);
                    // Nothing is built or written when canStartWith returns false.
                    if (session.canStartWith(activity, callback)) {
                        ErrorLogger.showMessage(activity, activity.getString(R.string.exporting_your_data));
                        info = MeetingPartsFragment.buildExportTitle(activity, date, option);
                        GroupActivityHelper.PrivilegeFlags flags = new GroupActivityHelper.PrivilegeFlags(activity);

                        TableBuilder builder = new TableBuilder();
                        ScheduleFragment.fillScheduleSheet(activity, builder, date, option, showAll, info, flags);
                        if (flags.enabled) {
                            ReportFragment.sendReport(activity, builder, -18, date, option, showAll, info);
                        }
                        Uri uri = session.writeFile(activity, builder, fileName, info);
                        // With a null Uri nothing is shared.
                        if (uri != null) {
                            ExportFileHelper.shareFile(callback, uri, activity, fileName, info,
                                    GroupActivityHelper.getSheetTitle(date, option), R.drawable.pale_yellow, null,
                                    GroupActivityHelper.getDefaultSettings(context));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                }
            }
        };
    }

    private Runnable createInvitationTask(final ExportFileHelper.ExportCallback callback, final Activity activity) {
        return new InvitationExportTask(this, activity, callback);
    }

    /**
     * Talk-list export. onCell writes extra lines below a meeting row itself, so it steers
     * sheet.nextRow. onRowEnd creates the styles when it reaches the StudentName column and merges
     * the two talk heading cells at Title. A row with _id 0 is a month heading: in the year view a
     * new heading starts a band whose remaining columns are filled with monthTitle.
     */
    private Runnable createScheduleTask(final ExportFileHelper.ExportCallback callback, final Activity activity) {
        return new Runnable() {

            @Override
            public void run() {
                Cursor cursor;
                final ScheduleDatabase database = new ScheduleDatabase(activity, true);
                try {
                    database.open();
                    cursor = database.queryMeetings(date, option, showAll, true);
                    String fileName = activity.getString(R.string.public_talks);
                    String subject = MeetingPartsFragment.buildExportTitle(activity, date, option);
                    // True for every option except -10, and month headings are written only when
                    // it is true.
                    final boolean yearView = option != -10;
                    CellCallback callback1 = new CellCallback() {
                        // Row writer of the current meeting row; after a heading it points to a
                        // new row, so the firstRow != r checks below pick out the heading's cells.
                        private TableBuilder.TableModel.RowWriter firstRow;
                        // A heading is written only when lastMonth is not after its date, and
                        // lastMonth then moves to that date.
                        private MeetingDates.CalendarDate lastMonth = new MeetingDates.CalendarDate();
                        // Keeps the column width change to a single time per export, the first
                        // time a symposium name appears.
                        private boolean optWidthSet = false;
                        private TableBuilder.CellSpan red;
                        private TableBuilder.CellSpan title;
                        private TableBuilder.CellSpan monthTitle;
                        private TableBuilder.CellSpan congregationStyle;
                        private TableBuilder.CellSpan talkCount;
                        private TableBuilder.CellSpan bold;

                        @Override
                        public void onRowStart(TableBuilder.TableModel sheet, Cursor cursor, int row, int col,
                                               TableBuilder.TableModel.RowWriter first) {

                        }

                        @Override
                        public void onRowEnd(TableBuilder.TableModel sheet, Cursor cursor, int row,
                                             TableBuilder.TableModel.CellContext last, TableBuilder.TableModel.RowWriter first) {
                            if (row == cursor.getColumnIndex("StudentName")) {
                                red = sheet.newCell();
                                red.font = sheet.styles.newFont();
                                red.font.color = new TableBuilder.ColorValue("C0392B");
                                bold = sheet.newCell();
                                bold.font = sheet.styles.newFont();
                                bold.font.bold = true;
                                // congregationStyle is derived from bold with addSpan and given
                                // right alignment; talkCount is made the same way from title.
                                congregationStyle = sheet.addSpan(bold);
                                congregationStyle.alignment = new TableBuilder.CellAlignment(
                                        TableBuilder.CellAlignment.VerticalAlignment.Right);
                                title = sheet.newCell();
                                title.font = sheet.styles.newDefaultFont();
                                title.alignment = new TableBuilder.CellAlignment();
                                title.alignment.wrap = 1;
                                talkCount = sheet.addSpan(title);
                                talkCount.alignment = new TableBuilder.CellAlignment(
                                        TableBuilder.CellAlignment.VerticalAlignment.Right);
                                monthTitle = sheet.newCell();
                                monthTitle.font = sheet.styles.newDefaultFont();
                                monthTitle.fill = sheet.color("d9e5fa");
                                monthTitle.borders = sheet.newBorders();
                                TableBuilder.CellBorders borders = monthTitle.borders;
                                TableBuilder.BorderSide.BorderStyle none = TableBuilder.BorderSide.BorderStyle.none;
                                borders.left.style = none;
                                borders.right.style = none;
                                borders.top.style = none;
                                borders.bottom.style = none;
                            } else if (row == cursor.getColumnIndex("Title")) {
                                // Merges the cell at last.column with the one before it in row
                                // first.index, so Number and Title, which carry the same heading
                                // text, span one cell there.
                                sheet.merge(last.column - 1, first.index, last.column, first.index);
                            }

                        }

                        @Override
                        public boolean onCell(TableBuilder.TableModel sheet, Cursor cursor, int row, int col,
                                              TableBuilder.TableModel.RowWriter r) {
                            if (row == cursor.getColumnIndex("Year")) {
                                // onCell relies on Year being handled before the other columns of
                                // a row, since this is where firstRow is reset to r.
                                firstRow = r;
                                MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(cursor);
                                if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    // When the heading is written, firstRow moves to a new row
                                    // below, so every later column of this row sees firstRow != r
                                    // and is filled with monthTitle. Otherwise firstRow stays r
                                    // and the rest of the row is written like a meeting row.
                                    if (yearView && !lastMonth.isAfter(date)) {
                                        r.height(2.8f);
                                        lastMonth = date.copy();
                                        r.text(col, date.toLabel(context)).style(monthTitle);
                                        firstRow = sheet.newRow(r.index + 1);
                                    }
                                } else {
                                    r.text(col, "    " + date.toLongLabel(context));
                                    // Reserves two more rows below the meeting row; the Title
                                    // branch then sets nextRow exactly.
                                    sheet.nextRow += 2;
                                }
                                return true;
                            } else if (row == cursor.getColumnIndex("StudentName")) {
                                if (firstRow != r) {
                                    r.empty(col).style(monthTitle);
                                    return true;
                                }
                                String congregation = cursor.getString(cursor.getColumnIndex("Congregation"));
                                if (!StringUtils.isEmpty(congregation)) {
                                    // The congregation goes in parentheses, right-aligned, into
                                    // the row below. That is the same row that holds the song line
                                    // in the Title column, and the Title branch keeps it free.
                                    sheet.rowAt(r.index + 1).text(col, "(" + congregation + ")").style(congregationStyle);
                                }
                                String symposium = cursor.getString(cursor.getColumnIndex("SymposiumName"));
                                // With a symposium name the cell reads name / symposium and the
                                // column is widened once to 11.2. Without one the method falls
                                // through to false and the plain name is written.
                                if (!StringUtils.isEmpty(symposium)) {
                                    r.text(col, StringUtils.join(cursor.getString(row), " / ", symposium));
                                    if (!optWidthSet) {
                                        optWidthSet = true;
                                        sheet.column(col).width(11.2f);
                                    }
                                    return true;
                                }
                            } else if (row == cursor.getColumnIndex("Number")) {
                                if (firstRow != r) {
                                    r.empty(col).style(monthTitle);
                                    return true;
                                }
                                // A number of 0 leaves the cell empty; other numbers get a
                                // trailing space and right alignment.
                                if (cursor.getInt(row) == 0) return true;
                                r.text(col, String.valueOf(cursor.getInt(row)) + " ").style(talkCount);
                                return true;
                            } else if (row == cursor.getColumnIndex("Title")) {
                                TableBuilder.TableModel.RowWriter scheduleRow = r;
                                if (firstRow != r) {
                                    r.empty(col).style(monthTitle);
                                    return true;
                                }
                                if (cursor.isNull(row)) {
                                    // A null title shows cancelled for week type 0, otherwise the
                                    // week type name, both in bold.
                                    int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                                    if (weekType == 0) {
                                        r.text(col, context.getString(R.string.cancelled)).style(bold);
                                    } else {
                                        r.text(col, WeekListFragment.getWeekTypeName(context, weekType)).style(bold);
                                    }
                                } else {
                                    r.text(col, cursor.getString(row)).style(title);
                                }
                                // A positive song number adds a line with the song label and
                                // number in the row below, in this column.
                                int song = cursor.getInt(cursor.getColumnIndex("Song"));
                                if (song > 0) {
                                    scheduleRow = sheet.newRow(r.index + 1);
                                    scheduleRow.text(col, StringUtils.formatLabelValue(context,
                                            context.getString(R.string.SongNo), String.valueOf(song))).style(bold);
                                }
                                String note = cursor.getString(cursor.getColumnIndex("Notes"));
                                boolean confirmed = cursor.getInt(cursor.getColumnIndex("Confirmed")) != 0;
                                // The uncertain text is placed before the note, separated by a
                                // newline, only for unconfirmed rows that have both a title and a
                                // student.
                                if (!confirmed && !cursor.isNull(cursor.getColumnIndex("Title")) &&
                                        !cursor.isNull(cursor.getColumnIndex("StudentName"))) {
                                    note = StringUtils.join(context.getString(R.string.schedule_uncertain), "\n", note);
                                }
                                if (!StringUtils.isEmpty(note)) {
                                    scheduleRow = sheet.newRow(scheduleRow.index + 1);
                                    scheduleRow.text(col, note);
                                }
                                // Example: a meeting row at index 10 with a song and a note writes
                                // rows 11 and 12, so nextRow becomes 13. With neither, scheduleRow
                                // stays at 10 and nextRow becomes 12, leaving row 11 for the
                                // congregation line.
                                sheet.nextRow = Math.max(scheduleRow.index + 1, r.index + 2);
                                return true;
                            } else if (firstRow != r) {
                                r.empty(col).style(monthTitle);
                                return true;
                            }
                            return false;
                        }
                    };
                    ColumnLayout layout = new ColumnLayout(activity, cursor);
                    if (option == 1) layout.header = true;
                    layout.column("Year", activity.getString(R.string.date), 1.5f);
                    String studentColumn = "   " + activity.getString(R.string.talk);
                    layout.column("Number", studentColumn, 0.7f);
                    layout.column("Title", studentColumn, 5.7f);
                    layout.column("StudentName", activity.getString(R.string.student), 2.5f);
                    ExportFileHelper.writeSheet(callback, cursor, layout, context.getString(R.string.assignments), callback1, activity,
                            fileName, subject, GroupActivityHelper.getExportSettings(date, option),
                            R.drawable.pale_yellow, null, GroupActivityHelper.getDefaultSettings(context));
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                } finally {
                    database.close();
                }
            }
        };
    }

    /**
     * Import export: writes the meeting sheet and, only when that succeeded, adds the audience
     * header and speaker page. It then passes the workbook to ImportPreference.sendReadyToImport.
     * A false result from exportMeetingSheet ends the task without more output, its error already
     * logged.
     */
    private Runnable createImportTask(final ExportFileHelper.ExportCallback callback, final Activity activity) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    ExportFileHelper.ExportSession session = ExportFileHelper.openSession(activity);
                    // Nothing is exported when canStart returns false.
                    if (session.canStart(activity, ExportFileHelper.toExportCallback(callback))) {
                        ErrorLogger.showMessage(activity, activity.getString(R.string.exporting_your_data));
                        TableBuilder builder = new TableBuilder();
                        if (ScheduleFragment.exportMeetingSheet(builder, activity, date, option, showAll)) {
                            MeetingPartsFragment.addAudienceHeader(builder, activity, MeetingListFragment.ListMode.Brothers);
                            SpeakerListFragment.addSpeakerPage(builder, activity, null,
                                    GroupActivityHelper.getGroupKey(activity), null, -1, 2);
                            ImportPreference.sendReadyToImport(callback, activity, builder, session,
                                    GroupActivityHelper.getImportTitle(date, option),
                                    activity.getString(R.string.schedule),
                                    MeetingPartsFragment.buildExportTitle(activity, date, option), 0L);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                }
            }
        };
    }

    /**
     * Writes a two-column sheet into builder, with labels on the left and values on the right.
     * Each meeting gets one block of rows and each month heading one merged row. Failures are
     * logged quietly and leave whatever rows were already written; cursor and database are closed
     * in finally.
     */
    public static void fillScheduleSheet(Context context, TableBuilder builder, MeetingDates.CalendarDate date, int option,
                                         boolean showAll, String info, GroupActivityHelper.PrivilegeFlags flags) {
        ScheduleDatabase database = new ScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.queryMeetings(date, option, showAll, true);
            String subject = context.getString(R.string.schedule);
            TableBuilder.TableModel sheet = builder.addSheet(context.getString(R.string.assignments));
            sheet.title(subject);
            // The subtitle is left out for option 1.
            if (option != 1) sheet.subtitle(info);
            sheet.columnWidth(24.0F);
            sheet.columnWidth(62.4F);
            TableBuilder.CellSpan monthTitle = sheet.headerStyle();
            TableBuilder.FontStyle monthFont = sheet.styles.newFont();
            monthTitle.font = monthFont;
            monthFont.italic = true;
            monthFont.size++;
            monthTitle.fill = sheet.color("#d9e5fa");
            TableBuilder.CellSpan bold3 = sheet.newCell();
            bold3.font = sheet.styles.newFont();
            bold3.font.bold = true;
            bold3.alignment = new TableBuilder.CellAlignment(TableBuilder.CellAlignment.VerticalAlignment.Right);
            TableBuilder.CellSpan titleLabel = sheet.addSpan(bold3);
            TableBuilder.FontStyle titleFont = sheet.styles.newFont();
            titleLabel.font = titleFont;
            titleFont.bold = true;
            titleFont.italic = true;
            titleLabel.alignment = new TableBuilder.CellAlignment(TableBuilder.CellAlignment.VerticalAlignment.Right);
            TableBuilder.CellSpan normal1 = sheet.newCell();
            normal1.font = sheet.styles.newDefaultFont();
            normal1.fill = sheet.color("#F1F1F1");
            TableBuilder.CellSpan normal2 = sheet.newCell();
            normal2.alignment = new TableBuilder.CellAlignment(TableBuilder.CellAlignment.VerticalAlignment.Left);
            normal2.alignment.wrap = 1;
            TableBuilder.CellSpan titleValue = sheet.addSpan(normal2);
            titleValue.font = sheet.styles.newDefaultFont();

            TableBuilder.TableModel.RowWriter scheduleRow;
            // Rows start after index 4, and each newRow below uses the previous index plus 1, so
            // the first written row is 5.
            scheduleRow = sheet.newRow(4);
            String name;
            // A null or empty cursor leaves the sheet with only its title, subtitle and styles.
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int yearColumn = cursor.getColumnIndex("Year");
                int monthColumn = cursor.getColumnIndex("Month");
                int dayColumn = cursor.getColumnIndex("Day");
                int chairmanColumn = cursor.getColumnIndex("ChairmanName");
                int songColumn = cursor.getColumnIndex("Song");
                int titleColumn = cursor.getColumnIndex("Title");
                int numberColumn = cursor.getColumnIndex("Number");
                int studentColumn = cursor.getColumnIndex("StudentName");
                int congregationColumn = cursor.getColumnIndex("Congregation");
                int readerColumn = cursor.getColumnIndex("ReaderName");
                int prayerCColumn = cursor.getColumnIndex("PrayerName_C");
                int prayerColumn = cursor.getColumnIndex("Prayer");
                int substituteColumn = cursor.getColumnIndex("WatchtowerSubstituteName");
                int noteColumn = cursor.getColumnIndex("Notes");
                String conductorTitle = LocalCongregationPreference.getWatchtowerConductor(context);
                boolean hasConductor = false, hasReader = false, hasPrayer = false;
                // The conductor, reader and prayer rows appear only with the privilege flag on.
                // The conductor row also needs a non-empty conductor name from
                // LocalCongregationPreference.
                if (flags.enabled) {
                    hasConductor = !StringUtils.isEmpty(conductorTitle);
                    hasReader = true;
                    hasPrayer = true;
                }
                do {
                    MeetingDates.CalendarDate date2 = new MeetingDates.CalendarDate(cursor, yearColumn, monthColumn, dayColumn);
                    // _id 0 marks a month heading: one taller row, merged across both columns.
                    if (cursor.getLong(idColumn) == 0) {
                        scheduleRow = sheet.newRow(scheduleRow.index + 1);
                        scheduleRow.height(6.0f);
                        scheduleRow.text(0, date2.toLabel(context)).style(monthTitle);
                        sheet.merge(0, scheduleRow.index, 1, scheduleRow.index);
                    } else {
                        scheduleRow = sheet.newRow(scheduleRow.index + 1);
                        // The date row is shaded across both columns: column 1 gets an empty
                        // styled cell before the merge.
                        scheduleRow.text(0, "   " + date2.toLongLabel(context)).style(normal1);
                        scheduleRow.empty(1).style(normal1);
                        sheet.merge(0, scheduleRow.index, 1, scheduleRow.index);
                        scheduleRow = sheet.newRow(scheduleRow.index + 1);
                        scheduleRow.text(0, StringUtils.getStringOf(context, R.string.Chairman)).style(bold3);
                        scheduleRow.text(1, cursor.getString(chairmanColumn)).style(normal2);
                        scheduleRow = sheet.newRow(scheduleRow.index + 1);
                        scheduleRow.text(0, StringUtils.getStringOf(context, R.string.SongNo)).style(bold3);
                        // A song number of 0 leaves the value cell empty.
                        if (cursor.getInt(songColumn) != 0)
                            scheduleRow.number(1, cursor.getInt(songColumn)).style(normal2);
                        scheduleRow = sheet.newRow(scheduleRow.index + 1);
                        scheduleRow.text(0, StringUtils.getStringOf(context, R.string.talk)).style(titleLabel);
                        String title = cursor.getString(titleColumn);
                        // Example: title T with number 12 gives T (12), and a null title with 12
                        // gives (12). Number 0 leaves the title as it is, possibly null.
                        if (cursor.getInt(numberColumn) != 0) {
                            title = (title == null ? "" : title + " ") + "(" + cursor.getInt(numberColumn) + ")";
                        }
                        scheduleRow.text(1, title).style(titleValue);
                        name = cursor.getString(studentColumn);
                        String congregation = cursor.getString(congregationColumn);
                        // The congregation is appended in parentheses, so name N with congregation
                        // C gives N (C).
                        if (!StringUtils.isEmpty(congregation)) name = name.concat(" (" + congregation + ")");
                        scheduleRow = sheet.newRow(scheduleRow.index + 1);
                        scheduleRow.text(0, StringUtils.getStringOf(context, R.string.student)).style(bold3);
                        scheduleRow.text(1, name).style(normal2);
                        if (hasConductor) {
                            scheduleRow = sheet.newRow(scheduleRow.index + 1);
                            scheduleRow.height(5.0f);
                            scheduleRow.text(0, StringUtils.getStringOf(context, R.string.watchtower_conductor)).style(bold3);
                            // A substitute name, when present, replaces the conductor name from
                            // the preference.
                            if (cursor.isNull(substituteColumn))
                                scheduleRow.text(1, conductorTitle).style(normal2);
                            else scheduleRow.text(1, cursor.getString(substituteColumn)).style(normal2);
                        }
                        if (hasReader) {
                            scheduleRow = sheet.newRow(scheduleRow.index + 1);
                            // The taller row height goes to the first optional row: the conductor
                            // row if shown, otherwise the reader row.
                            if (!hasConductor) scheduleRow.height(5.0f);
                            scheduleRow.text(0, StringUtils.getStringOf(context, R.string.Reader)).style(bold3);
                            scheduleRow.text(1, cursor.getString(readerColumn)).style(normal2);
                        }
                        if (hasPrayer) {
                            scheduleRow = sheet.newRow(scheduleRow.index + 1);
                            scheduleRow.text(0, StringUtils.getStringOf(context, R.string.ClosingPrayer)).style(bold3);
                            // When Prayer is 1 the StudentName value is written as closing prayer;
                            // otherwise PrayerName_C is written.
                            if (cursor.getInt(prayerColumn) == 1) {
                                scheduleRow.text(1, cursor.getString(studentColumn)).style(normal2);
                            } else {
                                scheduleRow.text(1, cursor.getString(prayerCColumn)).style(normal2);
                            }
                        }
                        if (!StringUtils.isEmpty(cursor.getString(noteColumn))) {
                            scheduleRow = sheet.newRow(scheduleRow.index + 1);
                            scheduleRow.text(1, cursor.getString(noteColumn));
                        }
                        // Leaves an empty row between meetings.
                        scheduleRow = sheet.newRow(scheduleRow.index + 1);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Logged quietly and not rethrown, so createShareTask goes on to write and share
            // whatever was built.
            ErrorLogger.logQuietly(e, context);
        } finally {
            if (cursor != null) cursor.close();
            database.close();
        }
    }

    /**
     * Reads the privilege flag again on every call through a new PrivilegeFlags.
     */
    private boolean isConductorEnabled() {
        GroupActivityHelper.PrivilegeFlags flags = new GroupActivityHelper.PrivilegeFlags(context);
        return flags.enabled;
    }

    @Override
    public void fillArguments(Bundle outState) {
        // Mode is written only outside invitation mode, and readArguments checks the same flag
        // before reading it.
        date.saveTo(outState);
        outState.putInt("Option", option);
        outState.putBoolean(GroupActivityHelper.SHOW_ALL_KEY, showAll);
        outState.putBoolean(INVITATION_KEY, invitationMode);
        if (!invitationMode) mode.saveState(outState);
    }

    /**
     * Sets mode, option, date and showAll without reloading; the filter argument becomes showAll.
     */
    public void applyFilter(ScheduleMode.ModeState mode, int option, MeetingDates.CalendarDate date, boolean filter) {
        this.mode = mode;
        setOption(option, date);
        showAll = filter;
    }

    /**
     * Switches the fragment to the invitation list: today's date, all rows, and a fixed sort built
     * by ScheduleDatabase.buildQuery.
     */
    public void enableInvitationMode() {
        invitationMode = true;
        date = MeetingDates.today();
        showAll = true;
        sortOrder = ScheduleDatabase.buildQuery("publictalks_assignments", "", true);
        fixedSort = true;
    }

    public void setMode(ScheduleMode.ModeState mode) {
        this.mode = mode;
    }

    public void setOption(int option, MeetingDates.CalendarDate date) {
        this.option = option;
        this.date = date.copy();
    }

    MeetingDates.CalendarDate getDate() {
        return date;
    }

    int getOption() {
        return option;
    }

    /**
     * Congregation mode takes precedence over year mode. Year mode uses the talk-list export only
     * with the conductor privilege, and every other case gets the share export. Each call starts
     * its own thread; requireActivity throws IllegalStateException when the fragment is not
     * attached.
     */
    public void startExport(ExportFileHelper.ExportCallback callback) {
        Thread thread;
        if (isCongregationMode()) {
            thread = new Thread(createInvitationTask(callback, requireActivity()));
        } else if (isYearMode() && isConductorEnabled()) {
            thread = new Thread(createScheduleTask(callback, requireActivity()));
        } else {
            thread = new Thread(createShareTask(callback, requireActivity()));
        }
        thread.start();
    }

    public void startImport(ExportFileHelper.ExportCallback callback) {
        Thread thread;
        thread = new Thread(createImportTask(callback, requireActivity()));
        thread.start();
    }

    public void reloadData() {
        restartLoader(false, getLoaderArgs());
    }

    public void changeOption(int option, MeetingDates.CalendarDate date) {
        // Reloads only when the option or the date differs; changeOptionAndReload does nothing
        // when passed false.
        changeOptionAndReload(option, date, this.option != option || !this.date.isSameAs(date));
    }

    public void changeOptionAndReload(int option, MeetingDates.CalendarDate date, boolean filter) {
        if (filter) {
            // The list layout depends on whether the yearly view is shown
            boolean optionChanged = this.option == -1;
            if ((this.option == -10) ^ (option == -10)) {
                optionChanged = true;
            }
            // Must follow the comparison above, which needs the old option, and come before
            // createAdapter, which reads the new one. The old adapter is detached before the
            // reload and the new one attached after it.
            setOption(option, date);
            if (optionChanged) {
                clearAdapter();
            }
            reloadLoader(false, false, getLoaderArgs());
            if (optionChanged) {
                setAdapter(createAdapter());
            }
        }
    }

    /**
     * Detaches the adapter, restarts the loader, then attaches a freshly built adapter;
     * reloadAdapter does the same without reloading.
     */
    public void reloadAll() {
        clearAdapter();
        reloadData();
        setAdapter(createAdapter());
    }

    public void reloadAdapter() {
        clearAdapter();
        setAdapter(createAdapter());
    }

    /**
     * The row at this list position as a Bundle of its columns, or null (MainActivity's context
     * menu and header buttons read it).
     */
    public Bundle getItemBundle(int position) {
        Object row = listView == null ? null : listView.getItemAtPosition(position);
        return row instanceof Cursor ? CommonUtils.cursorToBundle((Cursor) row) : null;
    }

    public int getItemPosition(View view) {
        // Gives -1 without a list view; AdapterView.getPositionForView also returns
        // INVALID_POSITION (-1) for a view it does not find, so callers see one value for both
        // cases.
        return listView == null ? -1 : listView.getPositionForView(view);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ScheduleLoader(context, args);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        selectionEnabled = false;
    }

    @Override
    public void readArguments(Bundle outState) {
        // Reads the keys fillArguments writes; in invitation mode mode is left as it was.
        date = new MeetingDates.CalendarDate(outState);
        option = outState.getInt("Option");
        showAll = outState.getBoolean(GroupActivityHelper.SHOW_ALL_KEY);
        invitationMode = outState.getBoolean(INVITATION_KEY);
        if (!invitationMode)
            mode = new ScheduleMode.ModeState(outState);
    }

    @Override
    public void initializeList() {
        setAdapter(createAdapter());
        initLoader(getLoaderArgs());
    }

    /**
     * Loader that runs one of three queries on a background thread, with all its state read from
     * the arguments Bundle in the constructor.
     */
    public static final class ScheduleLoader extends CursorLoader {
        private MeetingDates.CalendarDate date;
        private int option;
        private String sortKey;
        private boolean showAll;
        private Context context;
        private ScheduleMode.ModeState mode;
        private boolean invitation;

        public ScheduleLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            date = new MeetingDates.CalendarDate(args);
            option = args.getInt("Option");
            sortKey = args.getString(SORT_KEY);
            showAll = args.getBoolean(GroupActivityHelper.SHOW_ALL_KEY);
            // ModeState is read even for invitation loads, but loadInBackground checks invitation
            // first, so mode is then not used.
            mode = new ScheduleMode.ModeState(args);
            invitation = args.getBoolean(INVITATION_KEY);
        }

        @Override
        public Cursor loadInBackground() {
            ScheduleDatabase database = new ScheduleDatabase(context, true);
            Cursor cursor = null;
            try {
                database.open();
                if (invitation) {
                    cursor = database.queryInvitations(date, option, showAll);
                } else if (mode.getValue() == -11) {
                    cursor = database.queryNoAssignments(date, option, showAll, false);
                } else {
                    cursor = database.queryMeetings(date, option, showAll, true);
                }
                if (cursor != null) {
                    // getCount runs while the database is still open, making the cursor run its
                    // query here on the loader thread, as CursorLoader's own loadInBackground
                    // does.
                    cursor.getCount();
                }
            } finally {
                // The database is closed even if a query throws; the exception then leaves
                // loadInBackground.
                database.close();
            }
            return cursor;
        }
    }
}
