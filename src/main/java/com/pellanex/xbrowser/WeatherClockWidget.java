/*
 * Home-screen strip showing the date and time along its bottom edge, and temperature and condition
 * along its top. The clock text is rebuilt only when the hour or minute changes, checked at most
 * every refreshInterval milliseconds from onTick. Weather is read once, in the constructor, from
 * the "X_WEATHER_DATA" record as a fixed sequence of fields.
 */
package com.pellanex.xbrowser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.Widget;

final class WeatherClockWidget extends Widget {

    private WeatherClockWidget(HomeScreen owner) {
        super(1,
            0, 0, 0, 0);
        int width = DisplayManager.getWidth();
        int height = UiTheme.tileSlot0Mode0.getWidth()
            + UiTheme.tileSlot0Mode8.getWidth() + 2;
        setSize(width, height);
        refreshInterval = 500L;
        // The -1 values make the first refreshClock always see a change, so time and date exist
        // before the first paint.
        lastHour = -1;
        lastMinute = -1;
        refreshClock();
        byte[] weatherData = WebUtils.readRecord("X_WEATHER_DATA", false);
        if (weatherData != null) {
            try {
                DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(weatherData));
                // Fields must be read in stored order, even those that are skipped. Of the two
                // integers the larger is shown, so 18 and 25 give "25°".
                dis.readInt();
                dis.readUTF();
                dis.readInt();
                int tempMax = dis.readInt();
                int tempMin = dis.readInt();
                dis.readInt();
                String status = dis.readUTF();
                StringBuffer sb = new StringBuffer();
                sb.append(tempMax > tempMin ? tempMax : tempMin);
                sb.append('\u00b0');
                temperatureText = sb.toString();
                if (status != null) {
                    // A status longer than four characters that contains character 36716 is cut to
                    // start at that character.
                    int index = status.indexOf(36716);
                    if (status.length() > 4 && index != -1) {
                        status = status.substring(index);
                    }
                    conditionText = status;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lastRefresh = System.currentTimeMillis();
    }

    protected final boolean onTick() {
        long now = System.currentTimeMillis();
        boolean pending = false;
        // With refreshInterval at 500, the clock is checked at most twice a second, and onTick
        // reports true only when the text changed.
        if (now - lastRefresh > refreshInterval) {
            lastRefresh = now;
            pending = refreshClock();
        }
        return pending;
    }

    protected final void paintContent(GraphicsContext g) {
        g.setColor(0xFFFFFF);
        UiTheme.tileSlot0Mode8.drawString2(g, dateText, 24, height,
            36);
        UiTheme.tileSlot0Mode8.drawString2(g, timeText,
            width - 24, height, 40);
        UiTheme.tileSlot0Mode0.drawString2(g, temperatureText, 24, 0, 20);
        UiTheme.tileSlot0Mode0.drawString2(g, conditionText, width - 24, 0, 24);
    }

    private boolean refreshClock() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        boolean changed = false;
        if (lastHour != hour) {
            lastHour = hour;
            changed = true;
        }
        int minute = cal.get(Calendar.MINUTE);
        if (lastMinute != minute) {
            lastMinute = minute;
            changed = true;
        }
        int ampm = cal.get(Calendar.AM_PM);
        if (changed) {
            StringBuffer sb = new StringBuffer();
            // The hour is the 24-hour value, zero-padded and followed by AM or PM: 9:05 gives
            // "09:05 AM" and 14:30 gives "14:30 PM".
            if (hour < 10) {
                sb.append("0");
            }
            sb.append(hour).append(":");
            if (minute < 10) {
                sb.append("0");
            }
            sb.append(minute).append(" ");
            sb.append(ampm == 0 ? "AM" : "PM");
            timeText = sb.toString();
            // Calendar.MONTH counts from 0, hence the + 1; 7 March gives "3月7日".
            dateText = new StringBuffer()
                .append(cal.get(Calendar.MONTH) + 1)
                .append("月").append(cal.get(Calendar.DAY_OF_MONTH))
                .append("日").toString();
        }
        return changed;
    }

    private long refreshInterval;
    private long lastRefresh;
    private int lastHour;
    private int lastMinute;
    private String timeText;
    private String dateText;
    /**
     * Although declared below the constructor, these initializers run before its body, so the
     * empty strings are defaults the weather record may overwrite.
     */
    private String temperatureText = "";
    private String conditionText = "";

    WeatherClockWidget(HomeScreen owner, EmptyMarker2 marker) {
        this(owner);
    }
}
