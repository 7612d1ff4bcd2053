/*
 * Maps each step input type to its string key. The key returned by getInputType does not always
 * follow the constant's name: VERSION uses "versionhistory", FILE_UPLOAD uses "multiFileUpload"
 * and STAFF_SELECTOR uses "multiStaff".
 */
package onsite.common.model;

/*
 * The input types of document steps, each with its string key.
 */
public enum InputTypes {

    START("start"),
    FINISH("finish"),
    CUSTOM_CHECKLIST("customChecklist"),
    CUSTOM_DROPDOWN("customDropdown"),
    AUTO_NUMBER("autoNumber"),
    DATE_SELECTOR("dateSelector"),
    VERSION("versionhistory"),
    ISSUE_SELECTOR("issueSelector"),
    FILE_UPLOAD("multiFileUpload"),
    STAFF_SELECTOR("multiStaff"),
    MULTI_LINE_TEXT("multiText"),
    SINGLE_LINE_TEXT("singleText"),
    DISTRIBUTION_LIST("distribution");

    private String inputType;

    InputTypes(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType(){
        return inputType;
    }

}
