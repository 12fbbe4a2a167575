package com.service.meetingschedule;

import android.content.Context;

import com.service.pdf.PdfDocument;

import java.util.List;

/**
 * Field names of the S-89 PDF form with four slips a page: the fields of S89Layout, each with the
 * slip number 1 to 4 after its name (Name_1, Date_3, Hall0_4...); callers pass the slip index 0 to 3.
 */
public class S89MultiLayout {

    public FormVersion formVersion;
    private final S89Layout fields;

    public S89MultiLayout(Context context, PdfDocument doc) {
        this(context, doc.getFieldNames());
    }

    S89MultiLayout(Context context, List<String> fieldNames) {
        fields = new S89Layout(context, fieldNames);
        formVersion = fields.find("Check10", "1") == null && fields.find("Check5", "1") == null
                ? FormVersion.v2023 : FormVersion.v2019;
    }

    /** True when the form has no student name field for each of the four slips. */
    public boolean hasError() {
        for (int item = 0; item < 4; item++) {
            if (getStudentNameCell(item) == null) {
                return true;
            }
        }
        return false;
    }

    private String find(String role, int item) {
        return fields.find(role, String.valueOf(item + 1));
    }

    public String getStudentNameCell(int item) { return find("Name", item); }
    public String getAssistantNameCell(int item) { return find("Assistant", item); }
    public String getDateCell(int item) { return find("Date", item); }
    public String getStudyPointCell(int item) { return find("StudyPoint", item); }
    public String getOtherTextCell(int item) { return find("Other", item); }
    public String getAssignment5Mark(int item) { return find("Check5", item); }
    public String getAssignment10Mark(int item) { return find("Check10", item); }
    public String getAssignment20Mark(int item) { return find("Check20", item); }
    public String getAssignment20Cell(int item) { return find("Number20", item); }
    public String getAssignment30Mark(int item) { return find("Check30", item); }
    public String getAssignment30Cell(int item) { return find("Number30", item); }
    public String getAssignment60Mark(int item) { return find("Check60", item); }
    public String getVideoMark(int item) { return find("CheckVideo", item); }
    public String getHall0Mark(int item) { return find("Hall0", item); }
    public String getHall1Mark(int item) { return find("Hall1", item); }
    public String getHall2Mark(int item) { return find("Hall2", item); }
}
