package onsite;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's own TabHost shadows, which find the tab widget only when the host sits
 * in an activity's window and so miss it in a dialog; the real TabHost and TabSpec run instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
