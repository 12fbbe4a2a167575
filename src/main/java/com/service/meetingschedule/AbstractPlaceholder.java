/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.service.meetingschedule;

public abstract class AbstractPlaceholder {
}
