/*
 * Hosts one create or edit screen for an action, issue or comment. onCreate reads two enum
 * ordinals from the launching intent, setupTitle turns them into the action and entity fields and
 * sets the title, and performAction creates or restores the matching fragment and keeps it as the
 * listener. The Done item asks the listener to validate, then processContent saves the entity
 * through DatabaseHelper and the activity finishes with RESULT_OK and a result bundle; Cancel asks
 * the listener to discard its content and finishes. setupTitle must run before performAction and
 * the menu handlers, because they read the action and entity fields.
 */
package onsite.issues.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.syvivia.onsite.R;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import onsite.common.custom.interfaces.OnEntityEditedListener;
import onsite.common.model.Action;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.Issue;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.BaseActivity;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.ULog;
import onsite.common.util.Util;
import onsite.issues.ui.fragment.ActionEditFragment;
import onsite.issues.ui.fragment.CommentEditFragment;
import onsite.issues.ui.fragment.GenericEditFragment;
import onsite.issues.ui.fragment.NewIssueFragment;

/**
 * Activity that holds all the fragments used to create and edit the entities
 */
public class EditActivity extends BaseActivity {

    //holds the class name
    public static final String TAG = EditActivity.class.getSimpleName();

    //All the bundle keys
    public static final String UNIPHI_ENTITY = "uniphi_entity";
    /**
     * PERFORM_ENTITY_ACTION and UNIPHI_ENTITY are read with getInt and used as enum ordinals, so
     * callers must put ordinal() values, not names. The other keys are not read here; the whole
     * extras bundle is passed on as the fragment's arguments.
     */
    public static final String PERFORM_ENTITY_ACTION = "perform_action";
    public static final String LAUNCH_CAMERA = "launch_camera";
    public static final String ESCALATION_ID = "ESCALATION_ID";
    public static final String CATEGORY_ID = "CATEGORY_ID";

    //ABSTRACTIONS
    /**
     * Enumerations for entity and the action to be performed on that entity
     */
    public enum ENTITY_ACTIONS {
        /**
         * Order matters: setupTitle maps the int extra by position, so 0 means CREATE and 1 means
         * EDIT, and reordering the constants changes what callers' values mean.
         */
        CREATE, EDIT
    }

    /**
     * Mapped by position as well: 0 is ACTION, 1 is ISSUE and 2 is COMMENT.
     */
    public enum UNIPHI_ENTITIES {
        ACTION, ISSUE, COMMENT
    }
    //END ABSTRACTIONS

    //views
    private View fragmentContainer;

    //Fragments
    private BaseFragment fragment;

    //Utility objects
    private DatabaseHelper dbHelper;

    //Holds bundle arguments passed to this activity
    private Bundle extras;

    /**
     * The current fragment, cast in performAction; the menu handlers call it to validate, to get
     * the modified entity and to discard changes.
     */
    private OnEntityEditedListener listener;

    //UI
    private ActionBar actionBar;
    /**
     * Both fields stay null until setupTitle runs in onCreate.
     */
    private ENTITY_ACTIONS action;
    private UNIPHI_ENTITIES entity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_layout);

        fragmentContainer = findViewById(R.id.editLayout);

        //initialise the database helper
        dbHelper = DatabaseHelper.getDBHelper(this);

        // The screen cannot run without extras, because the action and entity come only from them.
        extras = getIntent().getExtras();
        if(extras == null || extras.isEmpty()){
            throw new RuntimeException("Bundle for edit activity is empty. Pass in data");
        }

            //setup title bar with appropriate title
            setupTitle(extras);

        // The entity set by setupTitle picks the fragment; the three branches cover every
        // UNIPHI_ENTITIES value.
        if (entity.equals(UNIPHI_ENTITIES.ACTION)) {
            performAction(BaseFragment.Fragments.CREATE_OR_EDIT_ACTION_FRAGMENT, savedInstanceState);
        } else if (entity.equals(UNIPHI_ENTITIES.COMMENT)) {
            performAction(BaseFragment.Fragments.CREATE_OR_EDIT_COMMENT_FRAGMENT, savedInstanceState);
        } else if (entity.equals(UNIPHI_ENTITIES.ISSUE)) {
            performAction(BaseFragment.Fragments.CREATE_ISSUE_FRAGMENT, savedInstanceState);
        }
    }

    private void setupTitle(Bundle extras) {
        Resources res = this.getResources();
        // getInt returns 0 for a missing key, so a missing action becomes CREATE and a missing
        // entity becomes ACTION; a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        int enumValue = extras.getInt(PERFORM_ENTITY_ACTION);
        action = ENTITY_ACTIONS.values()[enumValue];

        enumValue = extras.getInt(UNIPHI_ENTITY);
        entity = UNIPHI_ENTITIES.values()[enumValue];

        int resId = 0;
        switch (entity) {
            case ACTION:
                resId = R.string.action;
                break;
            case ISSUE:
                resId = R.string.issue;
                break;
            case COMMENT:
                resId = R.string.comment;
                break;
        }
        String entityName = res.getString(resId);

        switch (action) {
            case CREATE:
                resId = R.string.create;
                break;
            case EDIT:
                resId = R.string.edit;
                break;
        }
        String stringToFormat = res.getString(resId);

        // The create or edit string is used as a format pattern whose placeholder takes the entity
        // name; for example a pattern "Create %s" with the name "Issue" gives "Create Issue".
        String title = String.format(stringToFormat, entityName);
        actionBar = getSupportActionBar();
        actionBar.setTitle(title);
    }

    /**
     * {@inheritDoc}
     *
     * @param menu
     * @return
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.issue_create_or_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     *
     * @param menuItem
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int resId = menuItem.getItemId();

        switch (resId) {
            case R.id.done:
                // When validation fails the activity stays open, and the event is still reported
                // as handled.
                if (listener.validateRequiredFields()) {
                    // The returned bundle carries "_id" only after a successful issue create, and
                    // is empty in every other case.
                    Bundle extras = processContent();
                    Intent data = new Intent();
                    data.putExtras(extras);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                return true;

            case R.id.cancel:
                if (action.equals(ENTITY_ACTIONS.CREATE)) {
                    Toast.makeText(this, "No content created", Toast.LENGTH_SHORT).show();
                } else if (action.equals(ENTITY_ACTIONS.EDIT)) {
                    Toast.makeText(this, "Changes discarded", Toast.LENGTH_SHORT).show();
                }

                // No setResult call is made on this path, so the caller gets the default
                // RESULT_CANCELED.
                listener.discardContent();
                Util.copyDB();
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(menuItem);

        }
    }

    /**
     * Method to persist the created or edited content into the database
     */
    private Bundle processContent() {

        // status stays false unless the save in the matching branch succeeds; it only decides
        // whether a toast is shown.
        boolean isCreateAction = false, isEditAction = false, status = false;
        Bundle extras = new Bundle();

        if (action.equals(ENTITY_ACTIONS.CREATE)) {
            isCreateAction = true;
        } else if (action.equals(ENTITY_ACTIONS.EDIT)) {
            isEditAction = true;
        }

        switch (entity) {
            case ACTION:
                // After saving, a due date on the action can push the parent issue's due date
                // later but never earlier: with the action due on day 10 and the issue on day 5,
                // the issue moves to day 10 and is saved as an update; with the issue on day 12 it
                // is left alone.
                Action modifiedAction = (Action) listener.getModifiedEntity();
                if (isCreateAction) {
                    //track action create
                    sendEvent("Action", "Create", null, null);
                } else if (isEditAction) {
                    //track action edit
                    sendEvent("Action", "Edit", null, null);
                }
                status = dbHelper.saveAction(modifiedAction);
                Date processedDate = modifiedAction.getDueDate();
                if (processedDate != null) {
                    // This reads the issue's due date straight away, so the issue id on the action
                    // must match a stored issue.
                    Issue issue = dbHelper.getIssue(modifiedAction.getIssueId());
                    Date issueDueDate = issue.getDueDate();
                    if (issueDueDate == null || processedDate.after(issueDueDate)) {
                        issue.setDueDate(processedDate);
                        issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
                        dbHelper.saveIssue(issue);
                    }
                }
                break;
            case ISSUE:
                Issue modifiedIssue = (Issue) listener.getModifiedEntity();
                if (isCreateAction) {
                    //track Issue create
                    sendEvent("Issue", "Create", null, null);
                } else if (isEditAction) {
                    //track Issue edit
                    sendEvent("Issue", "Edit", null, null);
                }
                status = dbHelper.saveIssue(modifiedIssue);

                // Comments, attachments and template actions are saved only for a new issue whose
                // save succeeded; an edit saves the issue row alone. An attachment is saved only
                // when its comment saved, and template actions are skipped when the template id is
                // -1.
                if (isCreateAction && status) {
                    int issueId = modifiedIssue.getId();
                    extras.putInt("_id", issueId);
                    for (Comment comment : modifiedIssue.getComments()) {
                        if (dbHelper.saveComment(comment)) {
                            for (CommentAttachment attachment : comment.getAttachments()) {
                                dbHelper.saveCommentAttachment(attachment);
                            }
                        }
                    }
                    if (modifiedIssue.getIssueTemplateId() != -1) {
                        dbHelper.saveIssueTemplateActions(modifiedIssue);
                    }
                }


                break;
            case COMMENT:
                Comment modifiedComment = (Comment) listener.getModifiedEntity();
                if (isCreateAction) {
                    //track Comment create
                    sendEvent("Comment", "Create", null, null);
                } else if (isEditAction) {
                    //track Comment edit
                    sendEvent("Comment", "Edit", null, null);
                }
                status = dbHelper.saveComment(modifiedComment);
                if (status) {
                    // Brings the stored attachments in line with the edited list: stored ones that
                    // the edit still holds are removed from the stored list, every edited one is
                    // saved, and what remains in the stored list is deleted. For example, stored
                    // A, B, C and edited B, C, D gives D added, B and C saved again, and A
                    // deleted. removeAll compares by CommentAttachment.equals.
                    List<CommentAttachment> attachmentsFromDB = dbHelper.getCommentAttachment("comment_id", modifiedComment.getId());
                    List<CommentAttachment> modifiedAttachments = modifiedComment.getAttachments();
                    Set<Integer> modifiedAttachmentIds = new HashSet<>();
                    for (CommentAttachment attachments : modifiedAttachments) {
                        modifiedAttachmentIds.add(attachments.getId());
                    }
                    attachmentsFromDB.removeAll(modifiedAttachments);
                    for (CommentAttachment attachments : modifiedAttachments) {
                        dbHelper.saveCommentAttachment(attachments);
                    }
                    for (CommentAttachment attachment : attachmentsFromDB) {
                        dbHelper.deleteAttachment(attachment);
                    }
                }
                break;
        }

        // Logs the outcome as action, entity and status joined by colons, for example
        // "EDIT:COMMENT:true".
        ULog.log(TAG, action.toString() + ":" + entity.toString() + ":" + status);
        if (status) {
            if (isCreateAction) {
                Toast.makeText(this, "Content created", Toast.LENGTH_SHORT).show();
            } else if (isEditAction) {
                Toast.makeText(this, "Content updated", Toast.LENGTH_SHORT).show();
            }
        }
        // Util.copyDB runs whether or not the save succeeded, just as on the cancel path.
        Util.copyDB();
        return extras;
    }

    /**
     * {@inheritDoc}
     *
     * @param fragmentId
     * @param savedInstanceState
     */
    @Override
    public void performAction(BaseFragment.Fragments fragmentId, Bundle savedInstanceState) {
        // With saved state the fragment manager has already restored the fragment, so it is looked
        // up by tag rather than created again; adding a new one would put a second copy in the
        // container.
        String fragmentTag = "";
        switch (fragmentId) {
            case CREATE_OR_EDIT_ACTION_FRAGMENT:
                fragmentTag = ActionEditFragment.TAG;
                if (savedInstanceState != null) {
                    fragment = (ActionEditFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                } else {
                    fragment = new ActionEditFragment();
                }
                break;
            case CREATE_OR_EDIT_COMMENT_FRAGMENT:
                fragmentTag = CommentEditFragment.TAG;
                if (savedInstanceState != null) {
                    fragment = (CommentEditFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                } else {
                    fragment = new CommentEditFragment();
                }
                break;
            case CREATE_ISSUE_FRAGMENT:
                fragmentTag = NewIssueFragment.TAG;
                if (savedInstanceState != null) {
                    fragment = (NewIssueFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                } else {
                    fragment = new NewIssueFragment();
                }
                break;
            default:
                break;
        }
        // Arguments are set only when none exist, so a restored fragment keeps the bundle it was
        // first given.
        if (fragment.getArguments() == null) {
            fragment.setArguments(extras);
        }
        try {
            // The fragment must extend GenericEditFragment; the cast failure is thrown again with
            // a message naming the fragment tag.
            listener = (GenericEditFragment) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragmentTag + " must implement OnEntityEditedListener or extend GenericEditFragment");
        }
        commitFragmentIntoActivity(fragment, fragmentTag, false);
    }

    /**
     * Helper method to show or add fragments. Uses {@link androidx.fragment.app.FragmentTransaction}
     * to show an existing fragment or add a new one
     *
     * @param fragmentToCommit the fragment object that has to be committed into the activity
     * @param fragmentTag      the tag value for the fragment to be placed
     * @param addToBackStack   a boolean value indicating whether the fragment to be added to back stack
     */
    private void commitFragmentIntoActivity(BaseFragment fragmentToCommit,
                                            String fragmentTag, boolean addToBackStack) {

        // If a fragment with this tag is already attached it is only shown, which avoids a
        // duplicate after a restore; otherwise the new one is added to the edit container. The
        // only caller passes false, so nothing is put on the back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment fragmentToReplace = (BaseFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);

        if (fragmentToReplace != null) {
            transaction.show(fragmentToReplace);
        } else {
            transaction.add(fragmentContainer.getId(), fragmentToCommit,
                    fragmentTag);
        }

        if (addToBackStack) {
            transaction.addToBackStack(fragmentTag);
        }

        // commit schedules the transaction, so the fragment is not attached yet when this method
        // returns.
        transaction.commit();
    }

}
