package ru.zendavex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appNameFromResources() {
        assertEquals("Wonder", RuntimeEnvironment.getApplication().getString(com.wonder.dating.R.string.app_name));
    }
}
