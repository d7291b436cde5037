package com.meltaro;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens shown by the navigation host in MainActivity.
 */
public class AppFragment extends Fragment {

    /**
     * Puts back MainActivity's hidden drawer indicator, which a destination change shows again.
     */
    public void disableMenu() {
        ((MainActivity) getActivity()).disableMenu();
    }
}
