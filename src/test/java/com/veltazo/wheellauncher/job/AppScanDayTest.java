package com.veltazo.wheellauncher.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.data.WheelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppScanDayTest {

    @Test
    public void aScanWritesTheDayAndFillsTheAppList() {
        AppScanJobService service = Robolectric.setupService(AppScanJobService.class);
        service.onHandleWork(new Intent());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today, SettingsStore.getInstance(service).getInt("day", -1));
        assertNotNull(WheelData.getInstance(service).appList);
    }
}
