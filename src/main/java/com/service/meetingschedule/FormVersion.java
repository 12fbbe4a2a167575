package com.service.meetingschedule;

/**
 * Layout generation of the S-89 assignment slip PDF form. The 2023 form has a date cell and a
 * study point cell that takes "number. name", and no assignment check boxes; the earlier form marks
 * the assignment and hall with check boxes.
 */
public enum FormVersion {
    v2019,
    v2023
}
