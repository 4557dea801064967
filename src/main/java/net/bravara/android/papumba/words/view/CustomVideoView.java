package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * The view that plays the intro video, created from code.
 */
public class CustomVideoView extends VideoView {
    /**
     * Only the code constructor exists, so this view cannot be inflated from layout XML.
     */
    public CustomVideoView(Context context) {
        super(context);
    }
}
