/*
 * Implements DateFacade by reading the system clock directly; each call returns a new object.
 */
package com.jaltatia.javafacade.impl;

import com.jaltatia.javafacade.DateFacade;

import java.util.Calendar;
import java.util.Date;

public class DateFacadeImpl implements DateFacade {
    protected DateFacadeImpl() {}

    @Override
    public Date createDate() {
        return new Date();
    }

    @Override
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Calendar getCalendar() {
        // Calendar.getInstance uses the default time zone and locale.
        return Calendar.getInstance();
    }
}
