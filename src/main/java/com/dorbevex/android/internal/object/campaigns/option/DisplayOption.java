/*
 * Turns a campaign's JSON content into the settings used to show an in-app page. parseOption
 * always returns an option and falls back to defaults for missing or unreadable keys, while
 * createOption returns null unless the display type key is present. The four setters run after
 * parsing and force one value each. writeToParcel and CREATOR move the eight fields through a
 * Parcel in one fixed order, so the two must stay in step.
 */
package com.dorbevex.android.internal.object.campaigns.option;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.Locale;

/**
 * How an in-app page is shown, from keys of the campaign's content: "display_type" (popup,
 * fullscreen, banner, embedded), "width" and "height" in dp (0 fills the screen), "timeout" in ms
 * (0 never closes by itself), "close_button", "close_button_delay" in ms, "entry_effect" and
 * "exit_effect" (fade, slide or none).
 */
public class DisplayOption implements Parcelable {

    public enum Type {
        POPUP, FULLSCREEN, EMBEDDED, BANNER
    }

    public static final String EFFECT_FADE = "fade";
    public static final String EFFECT_SLIDE = "slide";
    private static final String KEY_TYPE = "display_type";

    /**
     * POPUP is the default for an option built with the no-argument constructor or from null JSON.
     */
    private Type type = Type.POPUP;
    private int widthInDp;
    private int heightInDp;
    private long timeout;
    private boolean hasCloseButton;
    private long closeButtonAppearTime;
    private String entryEffect = "none";
    private String exitEffect = "none";

    public DisplayOption() {
    }

    public static DisplayOption parseOption(JSONObject json) {
        DisplayOption option = new DisplayOption();
        if (json == null) {
            return option;
        }
        try {
            // The type defaults to "popup" and is upper-cased with Locale.ROOT so that, for
            // example, "fullscreen" maps to FULLSCREEN on any device locale; an unknown value such
            // as "modal" makes valueOf throw, and the catch below falls back to POPUP.
            option.type = Type.valueOf(json.optString(KEY_TYPE, "popup").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            option.type = Type.POPUP;
        }
        // optInt and optLong give 0 for a missing or non-numeric key, so width 0 fills the screen
        // and timeout 0 never closes by itself.
        option.widthInDp = json.optInt("width");
        option.heightInDp = json.optInt("height");
        option.timeout = json.optLong("timeout");
        // A missing "close_button" reads as false.
        option.hasCloseButton = json.optBoolean("close_button");
        option.closeButtonAppearTime = json.optLong("close_button_delay");
        // Effects are not checked against EFFECT_FADE or EFFECT_SLIDE, so any string passes
        // through unchanged.
        option.entryEffect = json.optString("entry_effect", "none");
        option.exitEffect = json.optString("exit_effect", "none");
        return option;
    }

    /**
     * Null when the content sets no display type.
     */
    public static DisplayOption createOption(JSONObject json) {
        // Unlike parseOption, which never returns null, this signals to the caller that the
        // content has no display settings at all.
        return json != null && json.has(KEY_TYPE) ? parseOption(json) : null;
    }

    /**
     * A width of 0 means the page fills the screen horizontally.
     */
    public void setSizeHorizontal() {
        widthInDp = 0;
    }

    public void setSizeVertical() {
        heightInDp = 0;
    }

    /**
     * A delay of 0 shows the close button without waiting.
     */
    public void setCloseButtonAppearTime() {
        closeButtonAppearTime = 0;
    }

    public void setHasCloseButton() {
        hasCloseButton = true;
    }

    public Type getType() {
        return type;
    }

    public int getWidthInDp() {
        return widthInDp;
    }

    public int getHeightInDp() {
        return heightInDp;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean hasCloseButton() {
        return hasCloseButton;
    }

    public long getCloseButtonAppearTime() {
        return closeButtonAppearTime;
    }

    public String getEntryEffect() {
        return entryEffect;
    }

    public String getExitEffect() {
        return exitEffect;
    }

    @Override
    public String toString() {
        return "DisplayOption{" + type + ", " + widthInDp + "x" + heightInDp + ", timeout=" + timeout
                + ", closeButton=" + hasCloseButton + "/" + closeButtonAppearTime + ", " + entryEffect + "/" + exitEffect + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written by its enum name so that Type.valueOf can read it back; the write
        // order here must match the read order in createFromParcel.
        out.writeString(type.name());
        out.writeInt(widthInDp);
        out.writeInt(heightInDp);
        out.writeLong(timeout);
        // The boolean travels as 1 or 0 and is read back by comparing with 1.
        out.writeInt(hasCloseButton ? 1 : 0);
        out.writeLong(closeButtonAppearTime);
        out.writeString(entryEffect);
        out.writeString(exitEffect);
    }

    /**
     * Parcelable requires this static field to rebuild instances on the receiving side.
     */
    public static final Creator<DisplayOption> CREATOR = new Creator<DisplayOption>() {
        @Override
        public DisplayOption createFromParcel(Parcel in) {
            DisplayOption option = new DisplayOption();
            option.type = Type.valueOf(in.readString());
            option.widthInDp = in.readInt();
            option.heightInDp = in.readInt();
            option.timeout = in.readLong();
            option.hasCloseButton = in.readInt() == 1;
            option.closeButtonAppearTime = in.readLong();
            option.entryEffect = in.readString();
            option.exitEffect = in.readString();
            return option;
        }

        @Override
        public DisplayOption[] newArray(int size) {
            return new DisplayOption[size];
        }
    };
}
