package com.service.meetingschedule;

import android.content.Context;

import com.service.pdf.PdfDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Field names of a one-slip S-89 PDF form. The form's fields are found by name, ignoring case,
 * spaces and punctuation: Name, Assistant, Date, StudyPoint, Other, the assignment boxes Check5,
 * Check10, Check20, Check30, Check60, CheckVideo with the numbers Number20 and Number30, and the
 * hall boxes Hall0, Hall1, Hall2. A form without assignment boxes is the 2023 layout.
 */
public class S89Layout {

    public FormVersion formVersion;
    private final Map<String, String> fields = new HashMap<>();

    public S89Layout(Context context, PdfDocument doc) {
        this(context, doc.getFieldNames());
    }

    S89Layout(Context context, List<String> fieldNames) {
        for (String name : fieldNames == null ? new ArrayList<String>() : fieldNames) {
            fields.put(key(name), name);
        }
        formVersion = find("Check10", "") == null && find("Check5", "") == null ? FormVersion.v2023 : FormVersion.v2019;
    }

    static String key(String name) {
        return name.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }

    /** The form's name of field role with this slip suffix, or null. */
    String find(String role, String suffix) {
        return fields.get(key(role + suffix));
    }

    /** True when the form has no student name field: it is not an S-89 form this app fills. */
    public boolean hasError() {
        return find("Name", "") == null;
    }

    public String getStudentNameCell() { return find("Name", ""); }
    public String getAssistantNameCell() { return find("Assistant", ""); }
    public String getDateCell() { return find("Date", ""); }
    public String getStudyPointCell() { return find("StudyPoint", ""); }
    public String getOtherTextCell() { return find("Other", ""); }
    public String getAssignment5Mark() { return find("Check5", ""); }
    public String getAssignment10Mark() { return find("Check10", ""); }
    public String getAssignment20Mark() { return find("Check20", ""); }
    public String getAssignment20Cell() { return find("Number20", ""); }
    public String getAssignment30Mark() { return find("Check30", ""); }
    public String getAssignment30Cell() { return find("Number30", ""); }
    public String getAssignment60Mark() { return find("Check60", ""); }
    public String getVideoMark() { return find("CheckVideo", ""); }
    public String getHall0Mark() { return find("Hall0", ""); }
    public String getHall1Mark() { return find("Hall1", ""); }
    public String getHall2Mark() { return find("Hall2", ""); }
}
