package onsite.common.ui;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.syvivia.onsite.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opensOnLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.buttonLogin));
    }
}
