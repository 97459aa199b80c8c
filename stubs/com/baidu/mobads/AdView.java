// Stand-in for the Baidu ad SDK's banner view. There is no ad network here, so it serves no ad:
// once attached to a window it tells its listener that no ad came.
package com.baidu.mobads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdViewListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onAdFailed("no ad network in this build");
        }
    }
}
