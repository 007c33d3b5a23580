/*
 * A month calendar widget: a header label shows the month and year, two arrow images step back and
 * forward, and a grid lists the days through the inner adapter. Month changes go from onClick to
 * setSelectedMonth. That method moves the shared _calendar to day 1 of the target month, updates
 * the label and has the adapter rebuild its cell list. A tap on a day cell goes from the adapter's
 * onClick to setSelectedDate, which stores the date, tells the listener and redraws the grid. The
 * listener is optional, and every call to it is guarded by a null check.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtaren.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarComponent extends LinearLayout implements View.OnClickListener {

    private static final String tag = "SimpleCalendarViewActivity";

    private Context context;

    private ApplicationTextView currentMonth;
    private ImageView nextMonth;
    private ImageView prevMonth;
    private GridView calendarView;
    private GridCellAdapter adapter;
    /**
     * Tracks the month on display and is moved only by setSelectedMonth; the adapter copies only
     * its date fields at construction.
     */
    private Calendar _calendar;

    /**
     * Zero-based month (0 = January) and year of the displayed month; onClick steps these and
     * passes them back to setSelectedMonth.
     */
    private int month, year;

    // You can add some customization to date template
    private final static String dateTemplate = "MMMM yyyy";

    /**
     * Optional receiver of date taps and month changes; while it is null those events are dropped.
     */
    private CalendarComponentListener listener;

    public CalendarComponentListener getListener() {
        return listener;
    }

    public void setListener(CalendarComponentListener listener) {
        this.listener = listener;
    }

    public CalendarComponent(Context context) {
        super(context);
        setupView(context);
    }


    public CalendarComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    /**
     * Shared by both constructors. The inflate call attaches the layout to this view, so every
     * findViewById below depends on it running first.
     */
    private void setupView(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calendar_component_view, this, true);

        _calendar = Calendar.getInstance(Locale.getDefault());
        month = _calendar.get(Calendar.MONTH);
        year = _calendar.get(Calendar.YEAR);
        Log.d(tag, "Calendar Instance:= " + "Month: " + month + " " + "Year: " + year);

        prevMonth = (ImageView) findViewById(R.id.calendar_component_prevMonth);
        prevMonth.setOnClickListener(this);

        currentMonth = (ApplicationTextView) findViewById(R.id.calendar_component_currentMonth);
        currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));

        nextMonth = (ImageView) findViewById(R.id.calendar_component_nextMonth);
        nextMonth.setOnClickListener(this);

        calendarView = (GridView) findViewById(R.id.calendar_component_calendar);
        // The adapter is built while _calendar still holds today's day, so today becomes the
        // initial selection before setSelectedMonth resets the day to 1.
        adapter = new GridCellAdapter(context, _calendar);
        calendarView.setAdapter(adapter);

        // initial setup
        setSelectedMonth(month, year, true);
    }


    /**
     * The adapter rebuilds its cells from the new list, and the notify call makes the grid redraw
     * them.
     */
    public void setHighlightedDatesList(List<GregorianCalendar> datesList) {
        adapter.setHighlightedDatesList(datesList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the display to a zero-based month and year. Whether the change counts as "next" is
     * judged against the month shown before the move. Only a step of exactly one month forward,
     * with December to January wrapping, fires didSelectNextMonth; any other change, a jump of
     * several months included, fires didSelectPreviousMonth. Example: showing 4 (May), selecting 5
     * gives next, selecting 7 gives previous. supressHandlers skips the listener, as on first
     * setup.
     */
    private void setSelectedMonth(int selectedMonth, int selectedYear, boolean supressHandlers) {

        boolean isNextMonth = false;
        if ((selectedMonth > 0 && _calendar.get(Calendar.MONTH) == selectedMonth - 1) ||
                (selectedMonth == 0 && _calendar.get(Calendar.MONTH) == 11)){
            isNextMonth = true;
        }

        // day 1 keeps a short target month from rolling over into the next one
        _calendar.set(selectedYear, selectedMonth, 1);
        // Read back from _calendar so these fields stay in step with what is shown; onClick steps
        // from them.
        month = _calendar.get(Calendar.MONTH);
        year = _calendar.get(Calendar.YEAR);
        currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));
        // The adapter rebuilds its cell list here, and notifyDataSetChanged then makes the grid
        // redraw it.
        adapter.setDisplayMonth(selectedMonth, selectedYear);

        adapter.notifyDataSetChanged();

        if (!supressHandlers && getListener() != null) {
            if (isNextMonth) {
                getListener().didSelectNextMonth(selectedMonth, selectedYear);
            }
            else {
                getListener().didSelectPreviousMonth(selectedMonth, selectedYear);
            }
        }
    }

    /**
     * The public form always reports the change to the listener, if one is set.
     */
    public void setSelectedMonth(int selectedMonth, int selectedYear) {
        setSelectedMonth(selectedMonth, selectedYear, false);
    }

    /**
     * Copies only year, month and day into a fresh calendar at midnight. Its instant then equals
     * that of the grid cell built for the same day, so the compareTo check in getView finds it.
     * The listener runs before the grid redraws.
     */
    public void setSelectedDate(Calendar calendar) {
        int m = calendar.get(Calendar.MONTH);
        int y = calendar.get(Calendar.YEAR);
        int d = calendar.get(Calendar.DATE);
        adapter.currentSelectedCalendar = new GregorianCalendar(y, m, d);

        if (getListener() != null)
            getListener().didSelectDate(adapter.currentSelectedCalendar);

        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the adapter's first-of-month calendar, which is rebuilt on each display change, so the
     * result is the month on display, not the month of the selected date.
     */
    public int getCurrentMonth() {
        return adapter.getCalendar().get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return adapter.getCalendar().get(Calendar.YEAR);
    }

    /**
     * Each arrow wraps across year ends: month 0 going back becomes 11 of the previous year, and
     * month 11 going forward becomes 0 of the next year.
     */
    @Override
    public void onClick(View v) {
        if (v == prevMonth) {
            if (month == 0) {
                month = 11;
                year--;
            } else {
                month--;
            }

            setSelectedMonth(month, year);
        }

        if (v == nextMonth) {
            if (month == 11) {
                month = 0;
                year++;
            } else {
                month++;
            }

            setSelectedMonth(month, year);
        }
    }

    /**
     * Months passed to these callbacks are zero-based, as in Calendar.MONTH.
     */
    public interface CalendarComponentListener {
        public void didSelectDate(Calendar calendarDate);
        public void didSelectNextMonth(int month, int year);
        public void didSelectPreviousMonth(int month, int year);
    }

    // Inner Class
    public class GridCellAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Added to the start index of the previous-month cells so that the last of them lands on
         * that month's final day.
         */
        private static final int DAY_OFFSET = 1;

        /**
         * This table assumes a 28-day February. printMonth adds the leap day for the displayed
         * month and for the previous month's cells.
         */
        private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        /**
         * Length of the displayed month, leap day included, set by printMonth.
         */
        private int daysInMonth;

        /**
         * First day of the displayed month, built by printMonth and exposed through getCalendar.
         */
        private GregorianCalendar currentDrawCalendar;
        private GregorianCalendar currentDateCalendar;
        /**
         * Day drawn as selected. It starts as the same date as currentDateCalendar and is replaced
         * by the outer setSelectedDate.
         */
        private GregorianCalendar currentSelectedCalendar;

        /**
         * Key format for highlight matching: the highlighted list and each cell are both formatted
         * with it, so only year, month and day are compared.
         */
        private String dateFormat = "yyyy-MM-dd";

        /**
         * One entry per grid cell in display order, with rows starting on Sunday.
         */
        private List<GregorianCalendar> dates;
        private List<String> highlightedDates;

        /**
         * Zero-based displayed month and its year; getView uses month to tell cells of the
         * neighbouring months apart.
         */
        private int month;
        private int year;

        private final Context _context;

        public GridCellAdapter(Context context) {
            this(context, Calendar.getInstance());
        }

        /**
         * Only the year, month and day of the given calendar are read into new objects, so later
         * changes to that calendar do not reach the adapter.
         */
        public GridCellAdapter(Context context, Calendar calendar) {
            super();
            this._context = context;

            dates = new ArrayList<GregorianCalendar>();
            highlightedDates = new ArrayList<String>();

            currentDateCalendar = new GregorianCalendar(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            currentSelectedCalendar = new GregorianCalendar(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            month = currentDateCalendar.get(GregorianCalendar.MONTH);
            year = currentDateCalendar.get(GregorianCalendar.YEAR);
        }

        /**
         * Expects a zero-based index from 0 to 11.
         */
        private int getNumberOfDaysOfMonth(int monthIndex_Base0) {
            return daysOfMonth[monthIndex_Base0];
        }

        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        /**
         * Rebuilds dates for month mm of year yy as whole weeks. It adds previous-month cells up
         * to the weekday of day 1, then every day of the month, then next-month cells to fill the
         * last row.
         */
        private void printMonth(int mm, int yy) {
            month = mm;
            int currentMonth = mm;
            year = yy;

            daysInMonth = getNumberOfDaysOfMonth(currentMonth);
            currentDrawCalendar = new GregorianCalendar(yy, currentMonth, 1);

            int prevMonth, nextMonth, prevYear, nextYear, prevMonthDays;
            // December and January need a neighbour's year shifted by one; every other month has
            // both neighbours in the same year.
            if (currentMonth == GregorianCalendar.DECEMBER) {
                prevMonth = currentMonth - 1;
                prevMonthDays = getNumberOfDaysOfMonth(prevMonth);
                prevYear = yy;
                nextMonth = GregorianCalendar.JANUARY;
                nextYear = yy + 1;
            } else if (currentMonth == GregorianCalendar.JANUARY) {
                prevMonth = GregorianCalendar.DECEMBER;
                prevYear = yy - 1;
                nextYear = yy;
                prevMonthDays = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = GregorianCalendar.FEBRUARY;
            } else {
                prevMonth = currentMonth - 1;
                nextMonth = currentMonth + 1;
                nextYear = yy;
                prevYear = yy;
                prevMonthDays = getNumberOfDaysOfMonth(prevMonth);
            }

            // DAY_OF_WEEK is 1 for Sunday, so this is the number of cells before day 1: a month
            // starting on a Wednesday (4) gets 3 previous-month cells.
            int currentWeekDay = currentDrawCalendar.get(Calendar.DAY_OF_WEEK) - 1;
            int trailingSpaces = currentWeekDay;

            if (currentDrawCalendar.isLeapYear(currentDrawCalendar.get(GregorianCalendar.YEAR)) && mm == 1)
                ++daysInMonth;
            // March's leading cells show February, so they count its leap day too.
            if (currentDrawCalendar.isLeapYear(prevYear) && prevMonth == 1)
                ++prevMonthDays;

            // Trailing Month days
            dates.clear();
            for (int i = 0; i < trailingSpaces; i++) {
                // Example: 3 cells and a 30-day previous month give days 30 - 3 + 1 + i, that is
                // 28, 29 and 30.
                dates.add(new GregorianCalendar(prevYear, prevMonth, prevMonthDays - trailingSpaces + DAY_OFFSET + i));
            }

            // Current Month Days
            for (int i = 1; i <= daysInMonth; i++) {
                dates.add(new GregorianCalendar(yy, currentMonth, i));
            }

            // Leading Month days
            for (int i = 0; i < dates.size() % 7; i++) {
                // The loop bound rereads dates.size() on every pass, so cells are added until the
                // count is a multiple of 7. For example, 31 cells become 35 with days 1 to 4 of
                // the next month, while 35 cells get none.
                dates.add(new GregorianCalendar(nextYear, nextMonth, i + 1));
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows may be recycled, so every branch below sets both the background and the text color.
         * The first matching rule wins: selected day, then highlighted day, then a previous-month
         * cell, a next-month cell, and finally a current-month cell.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.calendar_component_day_gridcell, parent, false);
            }

            ApplicationTextView gridcell = (ApplicationTextView) row.findViewById(R.id.calendar_component_day_gridcell_text);
            // The click listener goes on the text view because that view carries the date tag that
            // onClick reads.
            gridcell.setOnClickListener(this);
            RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.calendar_component_day_gridcell_bkg);

            GregorianCalendar date = dates.get(position);
            int theday = date.get(Calendar.DAY_OF_MONTH);
            int themonth = date.get(Calendar.MONTH);
            int theyear = date.get(Calendar.YEAR);

            gridcell.setText(String.valueOf(theday));
            // The tag holds day-month-year with a zero-based month; for example, day 5 of month
            // index 2 gives "5-2-" followed by the year.
            gridcell.setTag(theday + "-" + themonth + "-" + theyear);
            gridcell.setTextColor(Color.WHITE);

            // compareTo compares instants. Both sides are built at midnight from year, month and
            // day, so the same date compares as 0.
            if (currentSelectedCalendar != null && date.compareTo(currentSelectedCalendar) == 0) {
                // current selected
                layout.setBackgroundResource(R.drawable.calendar_component_bkg_cell_yellow);
                gridcell.setTextColor(Color.BLACK);
            }
            else if (highlightedDates.contains(DateFormat.format(dateFormat, date).toString())) {
                // date is highlighted
                layout.setBackgroundResource(R.drawable.calendar_component_bkg_cell_red);
                gridcell.setTextColor(Color.WHITE);
            }
            else if ((month > 0 && themonth == month - 1) || (month == 0 && themonth == 11)) {
                // date belongs to the previous month
                layout.setBackgroundResource(R.drawable.calendar_component_bkg_cell_white);
                gridcell.setTextColor(Color.LTGRAY);
            }
            else if ((month < 11 && themonth == month + 1) || (month == 11 && themonth == 0)) {
                // date belongs to the next month
                layout.setBackgroundResource(R.drawable.calendar_component_bkg_cell_white);
                gridcell.setTextColor(Color.LTGRAY);
            }
            else {
                // date belongs to the current month
                layout.setBackgroundResource(R.drawable.calendar_component_bkg_cell_white);
                gridcell.setTextColor(Color.BLACK);
            }

            return row;
        }

        /**
         * Rebuilds a calendar from the tag parts in the order year, month, day, and hands it to
         * the enclosing component's setSelectedDate, which this inner class can call directly.
         */
        @Override
        public void onClick(View view) {
            String date_month_year = (String) view.getTag();

            String[] parts = date_month_year.split("-");

            Calendar cal = new GregorianCalendar(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
            setSelectedDate(cal);
        }

        public void setDisplayMonth(int selectedMonth, int selectedYear) {
            printMonth(selectedMonth, selectedYear);
        }

        /**
         * Null until printMonth first runs; the outer setup reaches printMonth through
         * setSelectedMonth.
         */
        public Calendar getCalendar() {
            return currentDrawCalendar;
        }

        /**
         * Replaces the whole list instead of adding to it, then rebuilds the cells for the month
         * already shown; the caller still has to notify the grid.
         */
        public void setHighlightedDatesList(List<GregorianCalendar> datesList) {
            highlightedDates.clear();
            for (Calendar calendar : datesList) {
                highlightedDates.add(DateFormat.format(dateFormat, calendar).toString());
            }

            printMonth(this.month, this.year);
        }
    }

}
