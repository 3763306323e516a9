/*
 * Top-level object that Gson converts to and from the saved history: the ordered action wrappers
 * plus the history's id and two image URLs.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization;

import java.util.ArrayList;
import java.util.List;

public class ActionsList {
    /**
     * The list is in the same order as the history's actions. The setter replaces this reference,
     * and the getter hands the live list to callers.
     */
    private List<ActionJson> actionJsons = new ArrayList<>();

    private String initUrl;
    private String originalUrlForCrop;
    private String id;

    public List<ActionJson> getActionJsons() {
        return actionJsons;
    }

    public String getId() {
        return id;
    }

    public String getInitUrl() {
        return initUrl;
    }

    public String getOriginalUrlForCrop() {
        return originalUrlForCrop;
    }

    public void setActionJsons(List<ActionJson> actionJsons) {
        this.actionJsons = actionJsons;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitUrl(String initUrl) {
        this.initUrl = initUrl;
    }

    public void setOriginalUrlForCrop(String originalUrlForCrop) {
        this.originalUrlForCrop = originalUrlForCrop;
    }
}
