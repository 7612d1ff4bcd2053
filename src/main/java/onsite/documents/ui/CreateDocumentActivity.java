/*
 * Hosts document creation, step editing and a web view of one document, showing one fragment at a
 * time in a single container through performAction. onCreate requires non-empty intent extras. It
 * picks the fragment from the restored fragments, the "document_number" extra or the TAG extra,
 * and loads the Document through DatabaseHelper. The same extras Bundle becomes the arguments of
 * each new fragment, and performAction writes the document id into it. The current fragment also
 * acts as the listener for validation, saving and discarding. Menu items are shown according to
 * the fragment type and the document's status, template mapping and signatures.
 */
package onsite.documents.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.syvivia.onsite.R;

import java.util.HashSet;
import java.util.List;

import onsite.common.custom.interfaces.OnEntityEditedListener;
import onsite.common.model.Document;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentStatus;
import onsite.common.model.InputTypes;
import onsite.common.model.Resource;
import onsite.common.model.Template;
import onsite.common.model.TemplateStep;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.BaseActivity;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.ui.fragment.BaseFragment.Fragments;
import onsite.common.util.Util;
import onsite.documents.ui.fragment.AbstractDocumentStepFragment;
import onsite.documents.ui.fragment.CreateDocumentFragment;
import onsite.documents.ui.fragment.EditDocumentFragment;
import onsite.documents.ui.fragment.WebViewFragment;
import onsite.issues.ui.fragment.GenericEditFragment;

public class CreateDocumentActivity extends BaseActivity {

    public static final String TAG = CreateDocumentActivity.class.getSimpleName();

    private DatabaseHelper dbHelper;
    private Document document;
    /**
     * An id of 0 means no document. It is the getInt default, so a missing "document_number" reads
     * as 0.
     */
    private final int defaultNoDocumentAvailableId = 0;

    /**
     * performAction sets this to the current fragment; the done and cancel menu actions call it.
     */
    private OnEntityEditedListener listener;
    private View fragmentContainer;
    private BaseFragment fragment;

    /**
     * This one Bundle is shared and changed over time: performAction and the done action write
     * keys into it, and fragments receive it as their arguments.
     */
    private Bundle extras;

    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_layout);
        fragmentContainer = findViewById(R.id.editLayout);

        dbHelper = DatabaseHelper.getDBHelper(this);
        extras = getIntent().getExtras();

        // The activity cannot start without extras; an empty or missing Bundle throws.
        if(extras == null || extras.isEmpty()) {
            throw new RuntimeException("Bundle for create document activity is empty. Pass in project-id");
        }
        String title = String.format(getString(R.string.create), getString(R.string.new_document));
        actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        document = null;
        // Unless restored state or extras say otherwise, the activity opens the create fragment
        // with no document.
        Fragments fragmentToLaunch = Fragments.CREATE_DOCUMENT_FRAGMENT;
        if (savedInstanceState != null) {
            // use savedInstanceState
            final List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                // Only the first fragment in the manager's list is checked, and its tag decides
                // which fragment type to restore.
                Fragment topFragment = fragments.get(0);
                final String tag = topFragment.getTag();
                if (tag.equals(EditDocumentFragment.TAG)) {
                    fragmentToLaunch = Fragments.EDIT_DOCUMENT_FRAGMENT;
                } else if (tag.equals(WebViewFragment.TAG)) {
                    fragmentToLaunch = Fragments.WEBVIEW_FRAGMENT;
                }
            }
            // Reads the id written by onSaveInstanceState, so a recreated activity reloads the
            // same document from the database.
            int id = savedInstanceState.getInt("document_number", defaultNoDocumentAvailableId);
            if (id != defaultNoDocumentAvailableId) {
                document = dbHelper.getDocument(id);
            }
        } else {
            // Not restoring state, so check the intent extras for a passed document
            int id = getIntent().getExtras().getInt("document_number", defaultNoDocumentAvailableId);
            // A non-zero id on a fresh launch means an existing document, so editing starts
            // instead of creation.
            if (id != defaultNoDocumentAvailableId) {
                document = dbHelper.getDocument(id);
                fragmentToLaunch = Fragments.EDIT_DOCUMENT_FRAGMENT;
            }
            // A TAG extra equal to the WEBVIEW_FRAGMENT enum name overrides this and opens the web
            // view instead.
            if (Fragments.WEBVIEW_FRAGMENT.name().equals(extras.getString(TAG))) {
                fragmentToLaunch = Fragments.WEBVIEW_FRAGMENT;
            }
        }
        performAction(fragmentToLaunch, savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.document_create_or_edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem done = menu.findItem(R.id.done);
        MenuItem cancel = menu.findItem(R.id.cancel);
        MenuItem previous = menu.findItem(R.id.previous);
        MenuItem next = menu.findItem(R.id.next);
        MenuItem edit = menu.findItem(R.id.edit);
        MenuItem signOff = menu.findItem(R.id.sign_off);

        // Items are hidden first and then re-shown for the fragment in use; edit is not in this
        // reset and is set only in the branches below.
        done.setVisible(false);
        cancel.setVisible(false);
        previous.setVisible(false);
        next.setVisible(false);
        signOff.setVisible(false);

        // While creating, only done and cancel are offered.
        if (fragment instanceof CreateDocumentFragment) {
            done.setVisible(true);
            cancel.setVisible(true);
            previous.setVisible(false);
            next.setVisible(false);
            edit.setVisible(false);
            signOff.setVisible(false);
        } else if (fragment instanceof WebViewFragment) {
            if (dbHelper != null) {

                // Edit is offered only for an on-site document whose template is still mapped to
                // its project, and which is neither deleted, closed nor signed off.
                boolean show = document.isOnSite();
                DocumentStatus status = document.getDocumentStatus();

                if (dbHelper.getTemplateProjectMapping(document.getProjectId(), document.getTemplateId()) == null
                        || document.isDeleted() || status.isClosed() || status.isSignedOff()) {
                    show = false;
                }
                edit.setVisible(show);

                Template template = document.getTemplate();

                // Check if document needs signing off
                Resource resource = dbHelper.getCurrentStaffResource();
                // These are the current staff member's signatures on this document. While it
                // awaits sign-off, having none offers sign-off if the template lets a role or the
                // creator sign, and having any hides edit.
                List<DocumentSignature> signs = dbHelper.getDocumentSignatures(document.getId(), resource.getId());
                if (status.isAwaitingSignOff()) {
                    if (signs.isEmpty()) {
                        if (template.getRoleCanSignoff() || template.getCreatorCanSignoff())
                            signOff.setVisible(true);
                    } else {
                        edit.setVisible(false);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragments fragmentToShow;
        switch (item.getItemId()) {
            case R.id.done:
                // A failed validation leaves the create fragment showing.
                if (listener.validateRequiredFields()) {
                    // After saving, step 1 is written into the shared extras and the edit fragment
                    // is built fresh (null state), so it opens on the first step.
                    processContent();
                    setResult(RESULT_OK);
                    fragmentToShow = Fragments.EDIT_DOCUMENT_FRAGMENT;
                    // create document done button was clicked
                    extras.putInt("jump_to_step", 1);
                    performAction(fragmentToShow, null);
                }

                return true;
            case R.id.cancel:
                // Cancel discards the fragment's content, runs Util.copyDB and closes the activity
                // without a result.
                listener.discardContent();
                Util.copyDB();
                finish();
                return true;

            case R.id.edit:
                List<TemplateStep> steps = dbHelper.getTemplateSteps(document.getTemplateId());
                InputTypes[] inputs = InputTypes.values();

                // The set of supported input types is built from every InputTypes value. A
                // template step whose type is not in the set blocks editing with a toast and
                // returns false.
                HashSet<Object> compatibleInputTypes = new HashSet<>();
                for (InputTypes input : inputs) {
                    compatibleInputTypes.add(input.getInputType());
                }
                for (TemplateStep step : steps) {
                    if (!compatibleInputTypes.contains(step.getInputType())) {
                        Util.showLongDurationToast(this, getString(R.string.non_compatible_template_step_document));
                        return false;
                    }
                }
                fragmentToShow = Fragments.EDIT_DOCUMENT_FRAGMENT;

                performAction(fragmentToShow, null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved only when a document exists; onCreate treats a missing key as 0, meaning
        // no document.
        if (document != null)
            outState.putInt("document_number", document.getId());
    }

    private void processContent() {

        boolean editedDocument = false;
        boolean createdDocument = false;
        boolean itemSaved = false;
        /* create/edit document */
        if (fragment instanceof CreateDocumentFragment) {
            // A negative id marks a document not yet stored, which counts as a create; any other
            // id counts as an edit. An analytics event is sent for either case before saving.
            document = (Document) listener.getModifiedEntity();
            if (document.getId() < 0) {
                createdDocument = true;
                sendEvent("Document", "Create", null, null);
            } else {
                editedDocument = true;
                sendEvent("Document", "Edit", null, null);
            }

            itemSaved = dbHelper.saveDocument(document);
        }

        // The confirmation toast appears only when saveDocument returns true; Util.copyDB below
        // runs either way.
        if (itemSaved) {
            if (createdDocument) {
                Toast.makeText(this, "Document created", Toast.LENGTH_SHORT).show();
            } else if (editedDocument) {
                Toast.makeText(this, "Document updated", Toast.LENGTH_SHORT).show();
            }
        }

        Util.copyDB();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only while the edit fragment is shown, and the super call is skipped
        // otherwise.
        if (!(fragment instanceof EditDocumentFragment)) {
            return;
        }
        // On RESULT_OK each request code hands the returned intent to the edit fragment's
        // updateData and logs an event. The picker and camera cases show a toast otherwise.
        if (requestCode == AbstractDocumentStepFragment.NEW_ISSUE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Issue created
                ((EditDocumentFragment) fragment).updateData(data);
                sendEvent("Document", "Issue", "Create", null);
            }
        } else if (requestCode == AbstractDocumentStepFragment.PICK_ATTACHMENT_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ((EditDocumentFragment) fragment).updateData(data);
                sendEvent("Document", "Attachment", "FilePicker", null);
            } else {
                Toast.makeText(this, "No attachment selected", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == AbstractDocumentStepFragment.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ((EditDocumentFragment) fragment).updateData(data);
                sendEvent("Document", "Attachment", "Camera", null);
            } else {
                Toast.makeText(this, "No picture taken", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before finishing, so the caller always sees success on back.
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public void performAction(Fragments fragmentToShow, Bundle savedInstanceState) {
        // The same tag is used both to find a restored fragment and to commit the new one, so the
        // two must match.
        String tag = "";
        switch (fragmentToShow) {
            case CREATE_DOCUMENT_FRAGMENT:
                tag = CreateDocumentFragment.TAG;
                // On restore, the fragment already recreated by the manager under this tag is
                // reused instead of building a new one.
                if (savedInstanceState != null) {
                    // use savedInstanceState
                    fragment = (CreateDocumentFragment) getSupportFragmentManager().findFragmentByTag(tag);
                } else {
                    fragment = new CreateDocumentFragment();
                }
                break;
            case EDIT_DOCUMENT_FRAGMENT:
                tag = EditDocumentFragment.TAG;
                if (savedInstanceState != null) {
                    // use savedInstanceState
                    fragment = (EditDocumentFragment) getSupportFragmentManager().findFragmentByTag(tag);
                } else {
                    fragment = new EditDocumentFragment();
                }
                AbstractDocumentStepFragment.tearDown();
                // Without a document there is nothing to edit or view, so the activity finishes
                // before anything is committed.
                if (document == null) {
                    finish();
                    return;
                }
                // The document id goes into the shared extras, which the fragment receives as its
                // arguments below.
                extras.putInt("document_number", document.getId());
                break;
            case WEBVIEW_FRAGMENT:
                tag = WebViewFragment.TAG;
                if (savedInstanceState != null) {
                    // use savedInstanceState
                    fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(tag);
                } else {
                    fragment = new WebViewFragment();
                }
                if (document == null) {
                    finish();
                    return;
                }
                extras.putInt("document_number", document.getId());
                break;
        }

        // Arguments are attached only when the fragment has none, so a reused fragment keeps its
        // own.
        if (fragment.getArguments() == null) {
            fragment.setArguments(extras);
        }
        try {
            // Every fragment shown must be a GenericEditFragment; otherwise the cast fails and is
            // rethrown with the tag in the message.
            listener = (GenericEditFragment) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(tag + " must implement OnEntityEditedListener or extend GenericEditFragment");
        }
        commitFragmentIntoActivity(fragment, tag, false);
    }

    /**
     * If a fragment with this tag is already attached, it is shown rather than replaced; otherwise
     * fragmentToAdd replaces whatever the container holds. All the shown calls pass false for
     * addToBackstack, so back leaves the activity instead of stepping through fragments.
     */
    private void commitFragmentIntoActivity(BaseFragment fragmentToAdd, String tag, boolean addToBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            transaction.replace(fragmentContainer.getId(), fragmentToAdd, tag);
        }
        if (addToBackstack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
