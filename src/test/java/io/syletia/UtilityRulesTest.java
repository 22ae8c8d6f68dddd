package io.syletia;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import io.syletia.utility.LatLngInterpolator;
import io.syletia.utility.utils;

import java.util.Calendar;

import org.junit.Test;

/** The rules of io.syletia.utility that the report pickers, the detail's "since" and the replay rest on. */
public class UtilityRulesTest {

    @Test
    public void fieldsOfAnAfternoonInstantBuildItBackAndFormatInTheSameZone() {
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(2024, Calendar.MARCH, 5, 15, 42);
        long seconds = picked.getTimeInMillis() / 1000;

        // What the pickers do: read each field of a time stamp and set them back.
        Calendar back = Calendar.getInstance();
        back.clear();
        back.set(utils.getIndFromTimeStamp(Calendar.YEAR, seconds), utils.getIndFromTimeStamp(Calendar.MONTH, seconds),
                utils.getIndFromTimeStamp(Calendar.DATE, seconds), utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, seconds),
                utils.getIndFromTimeStamp(Calendar.MINUTE, seconds));
        assertEquals(seconds, back.getTimeInMillis() / 1000);
        assertEquals(15, utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, seconds));
        assertEquals("2024/03/05 15:42:00", utils.getDateTime("yyyy/MM/dd HH:mm:ss", seconds));
    }

    @Test
    public void aStateHeldOverADayShowsItsHoursPastTwentyFour() {
        assertEquals("25:01:01", utils.getHMS(25 * 3600 + 61));
    }

    @Test
    public void sphericalKeepsTheEndsAndMovesAlongTheGreatCircle() {
        LatLngInterpolator spherical = new LatLngInterpolator.Spherical();
        LatLng a = new LatLng(45, 0);
        LatLng b = new LatLng(45, 90);
        assertEquals(a, spherical.interpolate(0f, a, b));
        assertEquals(b, spherical.interpolate(1f, a, b));
        LatLng equator = spherical.interpolate(0.5f, new LatLng(0, 0), new LatLng(0, 90));
        assertEquals(0, equator.latitude, 1e-6);
        assertEquals(45, equator.longitude, 1e-6);
        // Between two points on 45°N the great circle bends towards the pole: atan(sqrt 2) = 54.7356°.
        LatLng middle = spherical.interpolate(0.5f, a, b);
        assertEquals(Math.toDegrees(Math.atan(Math.sqrt(2))), middle.latitude, 1e-4);
        assertEquals(45, middle.longitude, 1e-4);
    }
}
