/*
 * Base for step models. One set of constants names the database columns, and another names the
 * JSON keys that Jackson binds to the protected fields. Subclasses inherit the step number, hide
 * flag, page orientation, page break and heading style.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class AbstractStep {


    /*Database attributes*/
    public static final String ID = "_id";
    /**
     * Each column name differs from its JSON key below only in the case of the first letter, for
     * example stepNo and StepNo.
     */
    public static final String STEP_NO = "stepNo";
    public static final String HIDE_STEP = "hideStep";
    public static final String PAGE_ORIENTATION = "pageOrientation";
    public static final String PAGE_BREAK = "pageBreak";
    public static final String HEADING_STYLE = "headingStyle";


    /*JSON attributes*/
    public static final String JSON_StepNo = "StepNo";
    public static final String JSON_HideStep = "HideStep";
    public static final String JSON_PageOrientation = "PageOrientation";
    public static final String JSON_PageBreak = "PageBreak";
    public static final String JSON_HeadingStyle = "HeadingStyle";
    public static final String JSON_StepOptions = "StepOptions";

    /**
     * Jackson binds these fields directly through their annotations, so the JSON key constants
     * must match the incoming names exactly.
     */
    @JsonProperty(JSON_StepNo)
    protected int stepNo;

    @JsonProperty(JSON_HideStep)
    protected boolean hideStep;

    @JsonProperty(JSON_PageOrientation)
    protected String pageOrientation;

    @JsonProperty(JSON_PageBreak)
    protected String pageBreak;

    @JsonProperty(JSON_HeadingStyle)
    protected String headingStyle;

    public int getStepNo() {
        return stepNo;
    }

    public void setStepNo(int stepNo) {
        this.stepNo = stepNo;
    }

    public boolean getHideStep() {
        return hideStep;
    }

    public void setHideStep(boolean hideStep) {
        this.hideStep = hideStep;
    }

    public String getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public String getPageBreak() {
        return pageBreak;
    }

    public void setPageBreak(String pageBreak) {
        this.pageBreak = pageBreak;
    }

    /**
     * headingStyle has no setter here, so it is filled only by Jackson through its annotated field
     * or by subclasses.
     */
    public String getHeadingStyle() {
        return headingStyle;
    }
}
