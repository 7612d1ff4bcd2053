/*
 * Base for the app's fragments: it turns on the options menu, requires the host activity to
 * implement FragmentCommunicator, and offers process as an empty hook. Subclasses override process
 * to take results by request code.
 */
package onsite.common.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected FragmentCommunicator mCallback;

    public interface FragmentCommunicator {

        /**
         * Asks the host to act on a target named by a Fragments value, passing extra data in the
         * bundle.
         */
        void performAction(Fragments actionFragment, Bundle b);
    }

    public enum Fragments {
        LOGIN_FRAGMENT,
        ISSUES_FRAGMENT,
        DOCUMENTS_FRAGMENT,
        CREATE_OR_EDIT_ACTION_FRAGMENT,
        CREATE_OR_EDIT_COMMENT_FRAGMENT,
        CREATE_ISSUE_FRAGMENT,
        WEBVIEW_FRAGMENT,
        SETTINGS_FRAGMENT,
        CREATE_DOCUMENT_FRAGMENT,
        EDIT_DOCUMENT_FRAGMENT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Any exception from this cast is rethrown as a ClassCastException that names the
        // activity.
        try {
            mCallback = (FragmentCommunicator) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCommunicator");
        }
    }

    /**
     * Does nothing here; subclasses override it.
     */
    public void process(int requestCode, Bundle data) {

    }
}
