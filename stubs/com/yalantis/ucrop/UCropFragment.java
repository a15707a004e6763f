/*
 * Stand-in for uCrop's crop fragment (see UCrop). The stand-in's screen is UCropActivity itself,
 * so no such fragment is ever added and the app finds the crop view in the activity.
 */
package com.yalantis.ucrop;

import androidx.fragment.app.Fragment;

public class UCropFragment extends Fragment {
}
