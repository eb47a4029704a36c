/*
 * Adds nothing to the support-library Fragment, so every behavior is inherited unchanged.
 */
package com.velbefen.privatenutritionist.fragment;

import android.support.v4.app.Fragment;

public class PersonalFragment extends Fragment {
}
