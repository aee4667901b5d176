package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheAppNamedByTheAppDefinition() throws Exception {
        Activity activity = Start.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals("Sample Reader", activity.getTitle().toString());
        AppHost host = (AppHost) activity.getApplicationContext();
        assertEquals("Sample Bible", host.getAppComponent().getProject().getCurrentBook().getNames().get("en"));
    }
}
