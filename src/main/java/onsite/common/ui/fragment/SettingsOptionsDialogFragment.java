package onsite.common.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.syvivia.onsite.R;

import java.util.Arrays;
import java.util.List;

/**
 * Used to initialize and to manage the list type dialog layouts for all the settings options
 */
public class SettingsOptionsDialogFragment extends DialogFragment {

    public static final String TAG = "SettingsOptionsDialogFragment";

    public static final String LIST_RESOURCE = "LIST_RESOURCE";
    public static final String HEADER_RESOURCE = "HEADER_RESOURCE";
    public static final String DEFAULT_RESOURCE = "DEFAULT_RESOURCE";

    /**
     * Handles both list taps and the cancel button.
     */
    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For list taps, which is the item index (0 or more). The negative button arrives as
            // BUTTON_NEGATIVE. The target fragment must be a BaseFragment.
            if (which != Dialog.BUTTON_NEGATIVE) {
                Bundle bundle = new Bundle();
                bundle.putString("SELECTION", choices.get(which));
                BaseFragment baseFragment = (BaseFragment) getTargetFragment();
                baseFragment.process(getTargetRequestCode(), bundle);
            }
            // Any tap closes the dialog, so one tap both selects and dismisses.
            dismiss();
        }
    };
    private int optionsResId;
    private int headerResId;
    private String defaultOption;
    private List<String> choices;

    public static SettingsOptionsDialogFragment newInstance(Bundle bundle) {
        SettingsOptionsDialogFragment fragment = new SettingsOptionsDialogFragment(bundle);
        return fragment;
    }

    public SettingsOptionsDialogFragment() {
    }

    /**
     * The framework recreates fragments through the no-argument constructor. These fields
     * therefore survive only through onSaveInstanceState.
     */
    public SettingsOptionsDialogFragment(Bundle bundle) {
        optionsResId = bundle.getInt(LIST_RESOURCE);
        headerResId = bundle.getInt(HEADER_RESOURCE);
        defaultOption = bundle.getString(DEFAULT_RESOURCE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //When activity gets killed on orientation changes, the constructor values acquired are not displayed in the UI
        //Updating the UI elements with current field values
        if (savedInstanceState != null) {
            optionsResId = savedInstanceState.getInt(LIST_RESOURCE);
            headerResId = savedInstanceState.getInt(HEADER_RESOURCE);
            defaultOption = savedInstanceState.getString(DEFAULT_RESOURCE);
        }

        //Fetch the options list from the resources based on the selected settings option and pass it to the adapter
        choices = Arrays.asList(getResources().getStringArray(optionsResId));

        //Fetch the default selected item value to be selected in the list
        int selectedIndex = choices.indexOf(defaultOption);
        // Items come from the same array resource as choices, so which indexes choices directly.
        builder.setSingleChoiceItems(optionsResId, selectedIndex, onClickListener);
        builder.setTitle(headerResId);
        builder.setNegativeButton(R.string.cancel, onClickListener);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_RESOURCE, optionsResId);
        outState.putInt(HEADER_RESOURCE, headerResId);
        outState.putString(DEFAULT_RESOURCE, defaultOption);
    }
}
