package app.ui2;

import android.app.Activity;

import app.content.ContentType;

// The base of the content pages: a page shows its title in the host's bar
public abstract class BaseFragment extends BaseAudioFragment {

    protected void setHeader(ContentType type, String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }
}
