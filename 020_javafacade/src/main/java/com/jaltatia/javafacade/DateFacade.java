/*
 * Declares clock operations: current Date, millisecond time and a Calendar.
 */
package com.jaltatia.javafacade;

import java.util.Calendar;
import java.util.Date;

public interface DateFacade {
    public Date createDate();
    public long getCurrentTimeMillis();
    public Calendar getCalendar();
}
