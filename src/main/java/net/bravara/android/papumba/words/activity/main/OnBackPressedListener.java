package net.bravara.android.papumba.words.activity.main;

/**
 * A screen that handles the device's Back itself, while it is MainActivity's listener.
 */
public interface OnBackPressedListener {
    /** @return true when the press was consumed */
    boolean onBackPressed();
}
