/*
 * Pairs each app table name with the CREATE statement from its model class, in one fixed array.
 * DBUpdateHelper.applyV3 goes through the array in order and runs the SQL at index 1 of each pair
 * to build the OnSite$ schema. It does this before copying any rows, so every table an INSERT
 * there targets must appear in this list.
 */
package onsite.common.orm;

import onsite.common.model.Action;
import onsite.common.model.CheckList;
import onsite.common.model.CheckListItem;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.CommentAttachmentLocation;
import onsite.common.model.DeploymentSettings;
import onsite.common.model.Document;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentAttachmentLocation;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentStatus;
import onsite.common.model.DocumentStep;
import onsite.common.model.DropDownItem;
import onsite.common.model.DropDownList;
import onsite.common.model.HtmlDocument;
import onsite.common.model.IdGenerator;
import onsite.common.model.Issue;
import onsite.common.model.IssueCategory;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueItem;
import onsite.common.model.IssueRating;
import onsite.common.model.IssueStatus;
import onsite.common.model.IssueTemplate;
import onsite.common.model.IssueTemplateActions;
import onsite.common.model.Project;
import onsite.common.model.Resource;
import onsite.common.model.Role;
import onsite.common.model.SelectedCheckListItem;
import onsite.common.model.SelectedDropDownListItem;
import onsite.common.model.SelectedTeamResourceItem;
import onsite.common.model.SignoffDocumentOnProjectMapping;
import onsite.common.model.SyncInfo;
import onsite.common.model.Team;
import onsite.common.model.Template;
import onsite.common.model.TemplateStep;
import onsite.common.model.UseTemplateOnProjectMapping;

/**
 * Data model representation for database tables
 *
 */
public final class TableMetaData {

    /**
     * Each entry is a two-element array: index 0 is the table name and index 1 is its create SQL,
     * as the inline comment says. applyV3 reads only index 1, so the names at index 0 are not
     * checked against the SQL. Because the statements run one after another in this order, any
     * dependency between tables in the SQL decides where an entry must go. IdGenerator comes
     * first. The last three entries are the issue template, issue template actions and sync info
     * tables, whose same CREATE_SQL applyV4 also runs. So a database upgraded from version 2 runs
     * those three statements twice.
     */
    public static final String[][] ONSITE_TABLES = new String[][]{
        //table name, create sql
        {"IdGenerator", IdGenerator.CREATE_SQL},
        {"OnSite$Actions", Action.CREATE_SQL},
        {"OnSite$CheckLists", CheckList.CREATE_SQL},
        {"OnSite$CheckListItems", CheckListItem.CREATE_SQL},
        {"OnSite$CommentAttachments", CommentAttachment.CREATE_SQL},
        {"OnSite$CommentAttachmentLocation", CommentAttachmentLocation.CREATE_SQL},
        {"OnSite$Comments", Comment.CREATE_SQL},
        {"OnSite$DeploymentSettings", DeploymentSettings.CREATE_SQL},
        {"OnSite$DocumentAttachments", DocumentAttachment.CREATE_SQL},
        {"OnSite$DocumentAttachmentLocation", DocumentAttachmentLocation.CREATE_SQL},
        {"OnSite$Documents", Document.CREATE_SQL},
        {"OnSite$DocumentSignatures", DocumentSignature.CREATE_SQL},
        {"OnSite$DocumentStatus", DocumentStatus.CREATE_SQL},
        {"OnSite$DocumentSteps", DocumentStep.CREATE_SQL},
        {"OnSite$DropDownItems", DropDownItem.CREATE_SQL},
        {"OnSite$DropDownLists", DropDownList.CREATE_SQL},
        {"OnSite$HtmlDocuments", HtmlDocument.CREATE_SQL},
        {"OnSite$IssueCategory", IssueCategory.CREATE_SQL},
        {"OnSite$IssueEscalation", IssueEscalation.CREATE_SQL},
        {"OnSite$Issues", Issue.CREATE_SQL},
        {"OnSite$IssueItems", IssueItem.CREATE_SQL},
        {"OnSite$IssueRating", IssueRating.CREATE_SQL},
        {"OnSite$IssueStatus", IssueStatus.CREATE_SQL},
        {"OnSite$Projects", Project.CREATE_SQL},
        {"OnSite$Resources", Resource.CREATE_SQL},
        {"OnSite$Roles", Role.CREATE_SQL},
        {"OnSite$SelectedCheckListItems", SelectedCheckListItem.CREATE_SQL},
        {"OnSite$SelectedDropDownListItems", SelectedDropDownListItem.CREATE_SQL},
        {"OnSite$SelectedTeamResourceItems", SelectedTeamResourceItem.CREATE_SQL},
        {"OnSite$SignoffDocumentOnProjectMapping", SignoffDocumentOnProjectMapping.CREATE_SQL},
        {"OnSite$Teams", Team.CREATE_SQL},
        {"OnSite$Templates", Template.CREATE_SQL},
        {"OnSite$TemplateSteps", TemplateStep.CREATE_SQL},
        {"OnSite$UseTemplateOnProjectMapping", UseTemplateOnProjectMapping.CREATE_SQL},
        {"OnSite$IssueTemplate", IssueTemplate.CREATE_SQL},
        {"OnSite$IssueTemplateActions", IssueTemplateActions.CREATE_SQL},
        {"OnSite$SyncInfo", SyncInfo.CREATE_SQL}
    };

}
