package com.mellaro.shared.ui;

import androidx.fragment.app.Fragment;

/** The base of the settings screens that slide in over their parent. */
public class AnimFragment extends Fragment {
}
