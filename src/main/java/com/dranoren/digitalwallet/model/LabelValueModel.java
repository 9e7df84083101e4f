/*
 * Pairs a display label with a value and with what tapping it should do: copy, visit, email, call
 * or search, plus an optional Uri and extra string. Constructors taking an int look the label up
 * in string resources through the application instance when the object is built. Constructors
 * without an action use copy, and the Uri constructor uses visit.
 */
package com.dranoren.digitalwallet.model;

import android.net.Uri;

import com.dranoren.digitalwallet.BaseApplication;

public class LabelValueModel {

    public enum ClickAction {
        copy,
        visit,
        email,
        call,
        search
    }

    private String label;
    private String value;
    private ClickAction action;
    private Uri uri;
    private String extra;
    public LabelValueModel(int labelId, String value, ClickAction action, String extra) {
        this(labelId, value);
        this.action = action;
        this.uri = null;
        this.extra = extra;
    }

    public LabelValueModel(String label, String value, ClickAction action, String extra) {
        this.label = label;
        this.value = value;
        this.action = action;
        this.uri = null;
        this.extra = extra;
    }

    /**
     * Only this constructor sets uri; every other constructor leaves it null.
     */
    public LabelValueModel(int labelId, String value, Uri uri) {
        this(labelId, value);
        this.action = ClickAction.visit;
        this.uri = uri;
    }

    public LabelValueModel(int labelId, String value, ClickAction action) {
        this(labelId, value);
        this.action = action;
        this.uri = null;
    }

    /**
     * Needs BaseApplication.getInstance() to be available, since the label is resolved here and
     * kept as plain text.
     */
    public LabelValueModel(int labelId, String value) {
        this.label = BaseApplication.getInstance().getString(labelId);
        this.value = value;
        this.action = ClickAction.copy;
    }

    public LabelValueModel(String label, String value) {
        this.label = label;
        this.value = value;
        this.action = ClickAction.copy;
    }

    public String getExtra() {
        return this.extra;
    }

    public Uri getUri() {
        return this.uri;
    }

    public ClickAction getAction() {
        return this.action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
