package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.util.Calendar;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class WeatherTest {
    @Test
    public void aCityPickedFromTheListGetsItsForecastStoredAndShown() throws Exception {
        AppsPage.open();
        WeatherWidget weather = AppsPage.tile(WeatherWidget.class);
        Emu.key(Emu.FIRE); // the city name opens the picker built from city.dat
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // the second city, 上海 021
        Emu.waitFor("the forecast", () -> AppsPage.record("X_WEATHER_DATA") != null
                && ((CandidateList) Emu.field(weather, "forecastList")).getChildCount() == 2);

        // stand-in reply for 021: three days from today, 多云 16/9, 雷阵雨 15/10, 晴 18/11
        DataInputStream in = AppsPage.record("X_WEATHER_DATA");
        Calendar today = Calendar.getInstance();
        assertEquals(((today.get(Calendar.MONTH) + 1) << 16) + today.get(Calendar.DAY_OF_MONTH), in.readInt());
        assertEquals("", in.readUTF());
        assertEquals(3, in.readInt());
        int[][] numbers = {{16, 9, 2}, {15, 10, 5}, {18, 11, 0}};
        String[] texts = {"多云", "雷阵雨", "晴"};
        for (int i = 0; i < 3; i++) {
            assertEquals(numbers[i][0], in.readInt());
            assertEquals(numbers[i][1], in.readInt());
            assertEquals("icon of " + texts[i], numbers[i][2], in.readInt());
            assertEquals(texts[i], in.readUTF());
        }

        // today fills the panel, the next days are the list's rows, named by weekday
        WeatherPanel panel = (WeatherPanel) Emu.field(weather, "titleLabel");
        assertEquals("多云", Emu.field(panel, "condition"));
        assertEquals(16, Emu.field(panel, "currentTemp"));
        String weekdays = "日一二三四五六";
        String date = (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日（周"
                + weekdays.charAt(today.get(Calendar.DAY_OF_WEEK) - 1) + "）";
        assertEquals(date, Emu.field(panel, "location"));
        CandidateList rows = (CandidateList) Emu.field(weather, "forecastList");
        for (int i = 1; i < 3; i++) {
            Object row = rows.getChild(i - 1);
            assertEquals("周" + weekdays.charAt((today.get(Calendar.DAY_OF_WEEK) - 1 + i) % 7), Emu.field(row, "title"));
            assertEquals(numbers[i][0], Emu.field(row, "index"));
            assertEquals(numbers[i][1], Emu.field(row, "total"));
        }
        assertEquals("上海", ((ObjectList) Emu.field(weather, "cityNames")).get(1));

        // a forecast from the 1st of a month keeps its date (深圳 0755 in the stand-in's data: 3月1日)
        Emu.key(Emu.FIRE);
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        Emu.waitFor("the forecast of 深圳", () -> rows.getChildCount() == 1);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.MONTH, Calendar.MARCH);
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals("3月1日（周" + weekdays.charAt(first.get(Calendar.DAY_OF_WEEK) - 1) + "）", Emu.field(panel, "location"));

        // key 0 goes home, where the clock's top line shows the stored day's high and condition
        Emu.key('0');
        Emu.closeTip();
        Object clock = Emu.field(Emu.field(DisplayManager.getCurrentScreen(), "currentScreen"), "footer");
        assertEquals("20\u00b0", Emu.field(clock, "temperatureText"));
        assertEquals("小雨", Emu.field(clock, "conditionText"));
    }
}
