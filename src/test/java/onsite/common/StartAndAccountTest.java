package onsite.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.syvivia.onsite.R;

import org.junit.Test;

import onsite.AppTestBase;
import onsite.common.ui.MainActivity;

public class StartAndAccountTest extends AppTestBase {

    @Test
    public void signInShowsTheSectionsList() throws Exception {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.buttonLogin));

        signIn(activity, "alice", "alice-pw");

        ListView issues = activity.findViewById(R.id.issues_list);
        assertNotNull(issues);
        assertEquals(1, issues.getCount());
    }
}
