package com.zalnolor.plugins.navigation;

import android.app.Fragment;

/**
 * The answer tab's page. No tab leads to it.
 */
public class AnswerFragment extends Fragment {
}
