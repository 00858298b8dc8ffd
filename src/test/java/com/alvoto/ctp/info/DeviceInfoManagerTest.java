/*
 * Checks the device-information record that DeviceInfoManager writes: a 264-byte buffer with
 * header bytes and a zero-padded, '@'-separated field string from byte 8. It also checks the
 * returned bit mask that flags empty fields. Robolectric shadows grant permissions and supply a
 * location fix and telephony values, so single fields can be checked, including location format
 * and length cuts. The encoded forms are checked only for size and for hiding the field string.
 */
package com.alvoto.ctp.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The "5@..." field string of a record (bytes 8 up to the zero padding), split at '@'. */
    private static String[] fields(byte[] record) {
        // Scans from byte 8 to the first zero byte or the 264-byte end. Splitting with limit -1
        // keeps trailing empty fields, so "5@a@@" gives four parts.
        int end = 8;
        while (end < 264 && record[end] != 0) {
            end++;
        }
        String text = new String(record, 8, end - 8, StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("5@"));
        return text.split("@", -1);
    }

    private void setLocation(double longitude, double latitude) {
        // Grants the permission, enables the GPS provider and posts one fix stamped with the
        // current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    @Test
    public void unencodedRecordHeaderFieldsAndMask() {
        byte[] record = new byte[264];
        int mask = DeviceInfoManager.CTP_GetSystemInfoUnAesEncode(app, record);
        Calendar now = Calendar.getInstance();
        assertEquals(1, record[0]);
        assertEquals('3', record[1]); // some field is missing
        // Byte 2 is the year minus 2000 and byte 3 the month, shifted up from Calendar's
        // zero-based months.
        assertEquals(now.get(Calendar.YEAR) - 2000, record[2]);
        assertEquals(now.get(Calendar.MONTH) + 1, record[3]);
        String[] f = fields(record);
        assertEquals(15, f.length); // "5" and fourteen fields
        assertEquals(19, f[1].length());
        assertEquals(android.os.Build.VERSION.RELEASE, f[4]);
        // No network, location, Wi-Fi or phone permission: those bits are set, the always-present
        // fields' bits are not, and each bit matches an empty field.
        int[] bits = {2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
        for (int i = 0; i < bits.length; i++) {
            assertEquals("field " + (i + 1), f[i + 1].isEmpty(), (mask & bits[i]) != 0);
        }
        // Of the eight bits masked here, exactly those of the four named codes must be set.
        assertEquals(DeviceInfoManager.EXCEPTION_CODE_IP | DeviceInfoManager.EXCEPTION_CODE_LOCATION
                | DeviceInfoManager.EXCEPTION_CODE_MAC_ADDRESS | DeviceInfoManager.EXCEPTION_CODE_PHONE_NUMBER,
                mask & (4 | 8 | 16 | 32 | 64 | 1024 | 2048 | 2));
        // A buffer shorter than 264 bytes is refused with -1.
        assertEquals(-1, DeviceInfoManager.CTP_GetSystemInfoUnAesEncode(app, new byte[263]));
    }

    @Test
    public void encodedRecordAndCollectInfo() {
        // The encoded form needs 265 bytes; a 264-byte buffer is refused with -1.
        assertEquals(-1, DeviceInfoManager.CTP_GetSystemInfo(app, new byte[264]));
        byte[] buffer = new byte[265];
        int mask = DeviceInfoManager.CTP_GetSystemInfo(app, buffer);
        assertTrue(mask >= 0);
        assertTrue(!new String(buffer, StandardCharsets.ISO_8859_1).contains("5@"));

        // With false, getCollectInfo returns the plain record; the one-argument form returns an
        // encoded 264-byte array.
        byte[] plain = DeviceInfoManager.getCollectInfo(app, false);
        assertEquals(264, plain.length);
        assertEquals(1, plain[0]);
        fields(plain);
        byte[] sealed = DeviceInfoManager.getCollectInfo(app);
        assertNotNull(sealed);
        assertEquals(264, sealed.length);
        assertTrue(!new String(sealed, StandardCharsets.ISO_8859_1).contains("5@"));
        assertEquals("Acme_pro_1.0_20220302_1539", DeviceInfoManager.CTP_GetDataCollectApiVersion());
    }

    @Test
    public void locationUtilReadsTheProvider() {
        setLocation(121.47368, 31.23);
        // Longitude comes first, each value rounded to three decimals: 121.47368 gives 121.474 and
        // 31.23 gives 31.230.
        assertEquals("121.474,31.230", LocationUtil.INSTANCE.getLocationInfo(app));
        Locale before = Locale.getDefault();
        // German formatting would use a comma as the decimal point, so unchanged output shows that
        // the default locale is not used.
        Locale.setDefault(Locale.GERMANY); // decimal comma
        try {
            assertEquals("121.474,31.230", LocationUtil.INSTANCE.getLocationInfo(app));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void locationHemisphereLettersAndFieldTruncation() {
        setLocation(-12.5, -34.25);
        // The phone-state permissions let the telephony fields be read from the shadow values set
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei(0, "86012345678901299");
        shadowOf(tm).setSubscriberId("4600012345678901234");
        shadowOf(tm).setSimSerialNumber("898600123456789012345678");
        shadowOf(tm).setLine1Number("+8613812345678");
        byte[] record = new byte[264];
        int mask = DeviceInfoManager.CTP_GetSystemInfoUnAesEncode(app, record);
        String[] f = fields(record);
        // Inside the record the latitude comes first, and letters for hemisphere take the place of
        // signs.
        assertEquals("S34.250,W12.500", f[3]);
        assertEquals(0, mask & DeviceInfoManager.EXCEPTION_CODE_LOCATION);
        assertEquals("860123456789012", f[7]); // IMEI cut to 15
        assertEquals("13812345678", f[11]); // last 11 of the number
        assertEquals("460001234567890", f[13]); // IMSI cut to 15
        assertEquals("89860012345678901234", f[14]); // ICCID cut to 20
        // A northern, eastern fix, read through getCollectInfo's plain record.
        setLocation(8.0, 0.5);
        assertEquals("N.500,E8.000", fields(DeviceInfoManager.getCollectInfo(app, false))[3]);
    }
}
