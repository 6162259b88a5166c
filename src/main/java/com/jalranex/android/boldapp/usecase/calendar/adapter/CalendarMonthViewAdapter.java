/*
 * Draws each day cell of a Caldroid month grid: a fixed cell height, up to two events for the day
 * from CalendarEventCache, a "+n" counter for the rest, and colours for disabled, selected, today,
 * other-month and holiday days. getView runs its styling steps in a fixed order, and later steps
 * overwrite backgrounds and text colours set by earlier ones. Per-cell state (cellDay, list,
 * event1, event2 and the two reset flags) lives in fields written by one step and read by the next
 * within the same getView call.
 */
package com.jalranex.android.boldapp.usecase.calendar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.List;
import java.util.Map;

public class CalendarMonthViewAdapter extends CaldroidGridAdapter {

    private final LayoutInflater inflater;
    /**
     * Set by the disabled and selected checks; customizeTodayCell styles the cell only when both
     * are true.
     */
    private boolean shouldResetDisabledView = false;
    private boolean shouldResetSelectedView = false;
    /**
     * loadEvents replaces this only while the cache is non-null; otherwise it keeps the list from
     * the last cell that loaded one.
     */
    private List<CalendarEvent> list;
    private CalendarEvent event1 = null;
    private CalendarEvent event2 = null;
    /**
     * Stays 0 when the grid height passed in is not positive, and setCellHeight then applies that
     * 0.
     */
    private int cellHeight;
    private int todayBackgroundColor;
    private int todayDayNumberColor;
    private int dayNumberColor;
    private int currentMonthDayGridBackground;
    private int holidayDayNumberColor;
    private int transparentColor;
    private int nonThisMonthEventTextColor;
    private DateTime cellDay;


    public CalendarMonthViewAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData, int gridHeight) {
        super(context, month, year, caldroidData, extraData);
        if (gridHeight > 0) {
            this.cellHeight = getCellHeight(context, gridHeight);
        }
        createColors(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell already carries its holder as a tag, so the four findViewById lookups
        // happen only when a cell is first inflated.
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // Inflate the view
            convertView = inflater.inflate(R.layout.calendar_month_view_day_cell, parent, false);
            holder = new ViewHolder();
            holder.counter = convertView.findViewById(R.id.tv_day_cell_counter);
            holder.dayNumber = convertView.findViewById(R.id.tv_day_cell_day_number);
            holder.event1 = convertView.findViewById(R.id.tv_day_cell_event_1);
            holder.event2 = convertView.findViewById(R.id.tv_day_cell_event_2);
            convertView.setTag(holder);
        }

        setCellHeight(convertView);
        cellDay = this.datetimeList.get(position);

        // Events must be loaded before the counter and paint steps, which read list, event1 and
        // event2.
        loadEvents();
        loadEventsToPaint();
        paintCounterEvents(holder);

        // This and the next call run the same disabled/min/max check with the same arguments.
        customizeDisabledDates(convertView, holder, cellDay);

        customizeDisabledAndOutsideMinMaxDates(convertView, holder, minDateTime, maxDateTime, cellDay);

        customizeSelectedDates(convertView);

        // Runs after both flag-setting checks, so disabled or selected cells keep their own
        // background.
        customizeTodayCell(convertView, holder, cellDay);

        // For a current-month day other than today, this replaces any background set earlier,
        // including the disabled and selected ones.
        setColorDatesPreviousNextMonth(convertView, holder, cellDay);

        paintEvents(holder, cellDay);

        setCustomResources(cellDay, convertView, holder.event1);

        // Runs last so the holiday colour wins over any day-number colour set before it.
        paintHolidays(holder);

        return convertView;
    }

    private void createColors(Context context) {
        Resources res = context.getResources();
        todayBackgroundColor = res.getColor(R.color.primary_light);
        todayDayNumberColor = res.getColor(R.color.primary_text);
        dayNumberColor = res.getColor(R.color.secondary_text);
        currentMonthDayGridBackground = res.getColor(R.color.current_mont_day_grid_background);
        holidayDayNumberColor = res.getColor(R.color.holidays_day_number);
        transparentColor = res.getColor(android.R.color.transparent);
        nonThisMonthEventTextColor = res.getColor(R.color.primary_text);
    }

    /**
     * A day before minDateTime, after maxDateTime or in disableDates gets the disabled text colour
     * and background; if that day is also today, it gets the red-bordered background instead.
     */
    private void customizeDisabledAndOutsideMinMaxDates(View view, ViewHolder holder, DateTime minDateTime, DateTime maxDateTime, DateTime dateTime) {
        if ((minDateTime != null && dateTime.lt(minDateTime)) || (maxDateTime != null && dateTime.gt(maxDateTime)) || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {
            this.shouldResetDisabledView = false;
            holder.dayNumber.setTextColor(CaldroidFragment.disabledTextColor);
            if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                view.setBackgroundResource(R.drawable.disable_cell);
            } else {
                view.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
            }
            if (dateTime.equals(getToday())) {
                view.setBackgroundResource(R.drawable.red_border_gray_bg);
            }
        } else {
            this.shouldResetDisabledView = true;
        }
    }

    /**
     * Checks the cellDay field rather than a parameter, so it depends on getView setting cellDay
     * first.
     */
    private void customizeSelectedDates(View view) {
        if (selectedDates != null && selectedDates.indexOf(cellDay) != -1) {
            this.shouldResetSelectedView = false;
            view.setBackgroundColor(resources.getColor(R.color.caldroid_sky_blue));
        } else {
            this.shouldResetSelectedView = true;
        }
    }

    /**
     * If list is null, event1 and event2 keep the values from the previous cell.
     */
    private void loadEventsToPaint() {
        if (list != null) {
            if (list.size() >= 1) {
                event1 = list.get(0);
            } else {
                event1 = null;
            }
            if (list.size() >= 2) {
                event2 = list.get(1);
            } else {
                event2 = null;
            }
        }
    }

    /**
     * Shows how many of the day's detail-view events are not already on the cell. For example, 5
     * detail events with 2 shown give "+3", and 1 detail event with 1 shown gives 0 and hides the
     * counter. Lists of size 0 or 2 both subtract 2, and a null list leaves the counter as it was.
     */
    private void paintCounterEvents(ViewHolder holder) {
        int eventsCount = CalendarEventCache.getEventsToShowOnTheDetailDayView(cellDay).size();
        if (list != null) {
            if (list.size() == 1) {
                eventsCount--;
            } else {
                eventsCount = eventsCount - 2;
            }
            if (eventsCount > 0) {
                holder.counter.setVisibility(View.VISIBLE);
                holder.counter.setText("+" + eventsCount);
            } else {
                holder.counter.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void loadEvents() {
        if (!CalendarEventCache.isNull()) {
            list = CalendarEventCache.getEventsToShowOnTheCalendarMonthView(cellDay);
        }
    }

    private void paintHolidays(ViewHolder holder) {
        if (list != null && containsAHolidayEvent(list)) {
            holder.dayNumber.setTextColor(holidayDayNumberColor);
        }
    }

    private void customizeDisabledDates(View view, ViewHolder holder, DateTime cellDay) {
        customizeDisabledAndOutsideMinMaxDates(view, holder, minDateTime, maxDateTime, cellDay);
    }

    /**
     * One holiday event is enough to colour the day number.
     */
    private boolean containsAHolidayEvent(List<CalendarEvent> list) {
        for (CalendarEvent calendarEvent : list) {
            if (calendarEvent.isFest()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes the inflated cell has grid-style layout params, which holds when the parent is a
     * GridView.
     */
    private void setCellHeight(View view) {
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
        params.height = cellHeight;
        view.setLayoutParams(params);
    }

    /**
     * A lone event may wrap to two lines, while two events get one line each.
     */
    private void paintEvents(ViewHolder holder, DateTime cellDay) {
        holder.dayNumber.setText("" + cellDay.getDay());
        if (event1 != null) {
            holder.event1.setVisibility(View.VISIBLE);
            holder.event1.setText(event1.getMonthText());
            if (event2 == null) {
                holder.event1.setMaxLines(2);
            } else {
                holder.event1.setMaxLines(1);
            }
        } else {
            holder.event1.setVisibility(View.GONE);
        }

        if (event2 != null) {
            holder.event2.setVisibility(View.VISIBLE);
            holder.event2.setText(event2.getMonthText());
        } else {
            holder.event2.setVisibility(View.GONE);
        }
    }

    /**
     * Today's background comes from the downloaded configuration when multi-URL is enabled, and
     * from the bundled colour otherwise.
     */
    private void customizeTodayCell(View convertView, ViewHolder holder, DateTime dateTime) {
        // Customize for today
        if (shouldResetDisabledView && shouldResetSelectedView) {
            if (dateTime.equals(getToday())) {
                if (Flavors.isMultiURLEnabled()) {
                    convertView.setBackgroundColor(ConfigurationProvider.getBackgroundColor(this.context));
                } else {
                    convertView.setBackgroundColor(todayBackgroundColor);
                }
                holder.dayNumber.setTextColor(todayDayNumberColor);
                holder.dayNumber.setTypeface(null, Typeface.BOLD);
            } else {
                convertView.setBackgroundResource(R.drawable.cell_bg);
                holder.dayNumber.setTextColor(dayNumberColor);
                holder.dayNumber.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Compares against the adapter's month, so leading and trailing days from neighbouring months
     * get the muted style. In-month events take colours parsed from their strings, which
     * Color.parseColor rejects with an exception if they are malformed.
     */
    private void setColorDatesPreviousNextMonth(View view, ViewHolder holder, DateTime cellDay) {
        if (cellDay.getMonth().intValue() != month) {
            setNonCurrentMonthStyle(view, holder, resources);
        } else {
            if (event1 != null) {
                holder.event1.setBackgroundColor(Color.parseColor(event1.getBgColor()));
                holder.event1.setTextColor(Color.parseColor(event1.getColor()));
            }
            if (event2 != null) {
                holder.event2.setBackgroundColor(Color.parseColor(event2.getBgColor()));
                holder.event2.setTextColor(Color.parseColor(event2.getColor()));
            }
            if (!cellDay.equals(getToday())) {
                view.setBackgroundColor(currentMonthDayGridBackground);
            }
        }
    }

    /**
     * Takes the navigation bar height off the grid and splits the rest over six rows. For example,
     * a 1200 px grid with a 50 dp bar at density 2 (100 px) leaves 1100 px, and integer division
     * gives 183 px per row.
     */
    private int getCellHeight(Context context, int gridHeight) {
        int calendarHeightWithoutCalendarBar = gridHeight - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.caldroidNavigationBarSize),
                context.getResources().getDisplayMetrics());
        return calendarHeightWithoutCalendarBar / 6;
    }

    /**
     * Other-month events keep their text but lose their own colours, showing the shared text
     * colour on a transparent background.
     */
    private void setNonCurrentMonthStyle(View view, ViewHolder holder, Resources resources) {
        view.setBackgroundColor(resources.getColor(R.color.not_this_month_day_grid_background));
        if (event1 != null) {
            holder.event1.setTextColor(nonThisMonthEventTextColor);
            holder.event1.setBackgroundColor(transparentColor);
        }
        if (event2 != null) {
            holder.event2.setTextColor(nonThisMonthEventTextColor);
            holder.event2.setBackgroundColor(transparentColor);
        }
    }

    /**
     * Cached on each cell view as its tag so recycled cells skip the view lookups.
     */
    static class ViewHolder {
        TextView dayNumber;
        TextView counter;
        TextView event1;
        TextView event2;
    }

}
