package utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


/** String building and formatting shared by the screens, and the standard look of their labels. */
public final class StringUtils {
    /** Separator of the parts of a list row line ("A • B • C"). */
    public static final String BULLET = " • ";

    private StringUtils() {
    }

    // ---- emptiness and equality ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmptyText(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmptyText(Editable s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(TextView view) {
        return view == null || view.getText() == null || view.getText().toString().trim().isEmpty();
    }

    public static boolean isEmpty(EditText view) {
        return isEmpty((TextView) view);
    }

    public static boolean isEmptyField(EditText view) {
        return isEmpty((TextView) view);
    }

    public static boolean isEmptyInput(EditText view) {
        return isEmpty((TextView) view);
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsNullable(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return areEqual(a, b);
    }

    /** True when a sorts after b ("HH:mm" strings compare in time order); null counts as empty. */
    public static boolean isGreater(String a, String b) {
        return emptyIfNull(a).compareTo(emptyIfNull(b)) > 0;
    }

    /** True when the range start..end is valid: end after start, or either of them not given. */
    public static boolean isHourRangeValid(String end, String start) {
        return isEmpty(end) || isEmpty(start) || isGreater(end, start);
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String valueOrDefault(String value, String def) {
        return isEmpty(value) ? def : value;
    }

    // ---- joining ----

    /** Appends a part that starts with its separator; an empty start drops the separator. */
    public static String append(String a, String suffix) {
        if (isEmpty(suffix)) {
            return emptyIfNull(a);
        }
        if (isEmpty(a)) {
            return suffix.startsWith(BULLET) ? suffix.substring(BULLET.length()) : suffix;
        }
        return a + suffix;
    }

    /** a + separator + b, leaving out the separator when a part is empty. */
    public static String join(String a, String separator, String b) {
        if (isEmpty(a)) {
            return emptyIfNull(b);
        }
        if (isEmpty(b)) {
            return a;
        }
        return a + separator + b;
    }

    public static String join(String a, String b) {
        return join(a, " ", b);
    }

    public static String joinWithSpace(String a, String b) {
        return join(a, " ", b);
    }

    public static String joinWith(String a, String b) {
        return join(a, " - ", b);
    }

    public static String joinText(String a, String b) {
        return join(a, "\n", b);
    }

    public static String concatLines(String a, String b) {
        return join(a, "\n", b);
    }

    public static String concatParagraphs(String a, String b) {
        return join(a, "\n\n", b);
    }

    /** a with b in brackets after it, or a alone when b is empty. */
    public static String combine(String a, String b) {
        return isEmpty(b) ? emptyIfNull(a) : emptyIfNull(a) + " (" + b + ")";
    }

    public static String combine(Context context, String subject, String extra) {
        return join(subject, " - ", extra);
    }

    public static String wrap(String s) {
        return "(" + emptyIfNull(s) + ")";
    }

    // ---- resources ----

    public static String resString(Context context, int res) {
        return context.getString(res);
    }

    public static String getStringOf(Context context, int res) {
        return context.getString(res);
    }

    public static String getLabel(Context context, int res) {
        return context.getString(res);
    }

    public static String getResourceText(Context context, int res) {
        return context.getString(res);
    }

    private static String lines(Context context, String separator, int... res) {
        StringBuilder sb = new StringBuilder();
        for (int id : res) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(context.getString(id));
        }
        return sb.toString();
    }

    public static String joinLines(Context context, int... res) {
        return lines(context, "\n", res);
    }

    public static String joinResources(Context context, int... res) {
        return lines(context, "\n", res);
    }

    public static String buildMessage(Context context, int... res) {
        return lines(context, "\n", res);
    }

    public static String joinLabels(Context context, int res1, int res2) {
        return lines(context, " / ", res1, res2);
    }

    // ---- formatting ----

    public static String format(String fmt, String arg) {
        return String.format(fmt, arg);
    }

    /** The text of fmtRes with arg in its placeholder, or "text: arg" when the text has none (see formatTitle). */
    public static String format(Context context, int fmtRes, String arg) {
        return formatTitle(context, context.getString(fmtRes), arg);
    }

    /** As {@link #formatTitle(Context, int, int)}: a plain title is joined with its argument. */
    public static String format(Context context, int fmtRes, int argRes) {
        return formatTitle(context, fmtRes, argRes);
    }

    public static String formatTitle(Context context, int fmtRes, int argRes) {
        return formatTitle(context, context.getString(fmtRes), context.getString(argRes));
    }

    public static String formatString(Context context, int res, String arg) {
        return format(context, res, arg);
    }

    public static String formatResource(Context context, int res, String arg) {
        return format(context, res, arg);
    }

    public static String formatText(Context context, int res, String arg) {
        return format(context, res, arg);
    }

    public static String formatText(Context context, String fmt, String arg) {
        return String.format(fmt, arg);
    }

    public static String formatPrompt(Context context, String fmt, String arg) {
        return String.format(fmt, arg);
    }

    /** fmt with arg put in its placeholder, or "fmt: arg" when fmt has none. */
    public static String formatTitle(Context context, String fmt, String arg) {
        if (fmt == null) {
            return emptyIfNull(arg);
        }
        return fmt.contains("%") ? String.format(fmt, arg) : join(fmt, ": ", arg);
    }

    public static String formatLabel(Context context, int labelRes, String value) {
        return context.getString(labelRes) + ": " + emptyIfNull(value);
    }

    public static String formatLabelValue(Context context, String label, String value) {
        return join(label, " ", value);
    }

    public static String formatListItem(Context context, String head, String names) {
        return "• " + emptyIfNull(head) + ": " + emptyIfNull(names);
    }

    public static String formatDaySlot(Context context, String day, String hours) {
        return join(day, " ", hours);
    }

    public static String formatLocation(Context context, String location, String time) {
        return join(location, " - ", time);
    }

    public static String formatWithSuffix(Context context, String value, String suffix) {
        return combine(value, suffix);
    }

    // ---- standard look of labels and inputs ----

    /** Gives a caption label its standard look: bold. */
    public static void styleLabel(Context context, TextView label) {
        if (label != null) {
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
        }
    }

    public static void prepareLabel(Context context, TextView label) {
        styleLabel(context, label);
    }

    private static void styleViews(Context context, View root, int... ids) {
        for (int id : ids) {
            View v = root == null ? (context instanceof Activity ? ((Activity) context).findViewById(id) : null)
                    : root.findViewById(id);
            if (v instanceof TextView) {
                styleLabel(context, (TextView) v);
            }
        }
    }

    public static void applyViewStyle(Context context, View root, int... ids) {
        styleViews(context, root, ids);
    }

    public static void bindViews(Context context, View root, int... ids) {
        styleViews(context, root, ids);
    }

    public static void setViewLabels(Context context, View root, int... ids) {
        styleViews(context, root, ids);
    }

    public static void bindActivityViews(Activity activity, int... ids) {
        styleViews(activity, null, ids);
    }

    public static void setLabels(Activity activity, int... ids) {
        styleViews(activity, null, ids);
    }

    public static void prepareViews(Activity activity, int... ids) {
        styleViews(activity, null, ids);
    }

    private static void numeric(Activity activity, View root, int... ids) {
        for (int id : ids) {
            View v = root == null ? activity.findViewById(id) : root.findViewById(id);
            if (v instanceof EditText) {
                ((EditText) v).setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    public static void setupNumericFields(Activity activity, int... ids) {
        numeric(activity, null, ids);
    }

    public static void initInputs(Activity activity, View root, int... ids) {
        numeric(activity, root, ids);
    }

    /** The field (an EditText) beside a button: the first one in the button's parent. */
    private static EditText fieldBeside(View button) {
        if (button == null || !(button.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) button.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof EditText) {
                return (EditText) parent.getChildAt(i);
            }
        }
        return null;
    }

    /** A click on a button opens the picker of the field beside it. */
    private static void opensField(View button) {
        final EditText field = fieldBeside(button);
        if (button != null && field != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    field.performClick();
                }
            });
        }
    }

    /** The date buttons open the date picker of the date field beside each. */
    public static void initDateFields(Activity activity, int... buttonIds) {
        for (int id : buttonIds) {
            opensField(activity.findViewById(id));
        }
    }

    /**
     * The buttons of a time dialog: each but the last opens the picker of the time field beside
     * it; the last clears the time fields of the dialog.
     */
    public static void initTimeFields(Activity activity, final View root, int... buttonIds) {
        for (int i = 0; i < buttonIds.length - 1; i++) {
            opensField(root.findViewById(buttonIds[i]));
        }
        if (buttonIds.length > 0) {
            View clear = root.findViewById(buttonIds[buttonIds.length - 1]);
            if (clear != null) {
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFields(root);
                    }
                });
            }
        }
    }

    private static void clearFields(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setText("");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearFields(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
