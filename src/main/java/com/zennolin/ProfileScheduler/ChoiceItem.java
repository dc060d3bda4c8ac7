package com.zennolin.ProfileScheduler;

/**
 * One row of a dialog list shown by ProfileItemAdapter: a coloured icon and a label.
 */
public class ChoiceItem {
    int color;
    int iconResId;
    String label;

    public ChoiceItem(int color, int iconResId, String label) {
        this.color = color;
        this.iconResId = iconResId;
        this.label = label;
    }
}
