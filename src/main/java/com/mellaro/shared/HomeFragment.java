/*
 * Shows a three-step setup guide: a title TextView and a ScrollView whose single child is swapped
 * for the layout of step 1, 2 or 3 by the public gotoStep methods. The inflated root view is
 * cached, so rebuilding the fragment's view keeps the step that was last shown. Step 2's layout
 * has a row that opens a popup menu of BIOSKeyType entries. Each menu item's id is the enum
 * ordinal, which is turned back into the enum value when an item is picked, and that value is
 * passed to a BIOSKeyDialog.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.mellaro.shared.dialog.BIOSKeyDialog;
import com.mellaro.shared.keyboard.BIOSKeyType;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys for the arguments set by newInstance; the arguments are kept with the fragment
     * when the system re-creates it.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the arguments in onCreate; they stay null when the fragment was built with the
     * plain constructor.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Inflated once and reused, so the step content in content_view lives as long as the fragment,
     * not just one view lifecycle.
     */
    private View rootView;
    private TextView text_title;
    private ScrollView content_view;

    /**
     * The framework re-creates fragments through this no-argument constructor, so parameters must
     * travel in the arguments Bundle, not in constructor parameters.
     */
    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments must be set before the fragment is added to a FragmentManager.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when newInstance was not used.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            text_title = rootView.findViewById(R.id.text_title);
            content_view = rootView.findViewById(R.id.home_step_content);
            // Runs only on the first inflation; later calls return the cached view with whatever
            // step it last showed.
            gotoStep1();
        }

        return rootView;
    }


    public void gotoStep1() {
        // The goto methods are public and may be called before onCreateView has found the views;
        // they then do nothing.
        if (text_title != null) {
            text_title.setText(R.string.connect_to_aurgaviewer);
        }

        if (content_view != null) {
            // Inflated with no parent, so the XML root's layout params are dropped, which is why
            // explicit params are passed to addView below.
            View layout = LayoutInflater.from(content_view.getContext()).inflate(R.layout.view_home_step1, null);
            // A ScrollView may hold only one direct child, so the old step must be removed before
            // the new one is added.
            content_view.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content_view.addView(layout, params);
        }
    }

    private void showBIOSKeys(View view) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        // The ordinal is used as both item id and sort order, so the items appear in enum
        // declaration order and onMenuItemClick can map an id back to its enum value.
        popup.getMenu().add(Menu.NONE, BIOSKeyType.Del.ordinal(), BIOSKeyType.Del.ordinal(), "Del");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.Esc.ordinal(), BIOSKeyType.Esc.ordinal(), "Esc");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.F1.ordinal(), BIOSKeyType.F1.ordinal(), "F1");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.F2.ordinal(), BIOSKeyType.F2.ordinal(), "F2");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.F8.ordinal(), BIOSKeyType.F8.ordinal(), "F8");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.F10.ordinal(), BIOSKeyType.F10.ordinal(), "F10");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.F12.ordinal(), BIOSKeyType.F12.ordinal(), "F12");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.CtrlAltEsc.ordinal(), BIOSKeyType.CtrlAltEsc.ordinal(), "Ctrl + Alt + Esc");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.CtrlAltDel.ordinal(), BIOSKeyType.CtrlAltDel.ordinal(), "Ctrl + Alt + Delete");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.Alt.ordinal(), BIOSKeyType.Alt.ordinal(), "Option/Alt");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.CommandR.ordinal(), BIOSKeyType.CommandR.ordinal(), "CMD + R/Win + R");
        popup.getMenu().add(Menu.NONE, BIOSKeyType.CommandOptionR.ordinal(), BIOSKeyType.CommandOptionR.ordinal(), "CMD + OPT + R/Win + Alt + R");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Reverses the id mapping: the F1 item was added with id F1.ordinal(), so
                // values()[id] yields F1 again.
                BIOSKeyType type = BIOSKeyType.values()[item.getItemId()];
                BIOSKeyDialog dialog = new BIOSKeyDialog(type);
                // The dialog is shown through the manager that hosts this fragment.
                dialog.show(getParentFragmentManager(), "com.mellaro.bioskey");
                // Returning true marks the click as handled.
                return true;
            }
        });

        popup.show();
    }

    public void gotoStep2() {
        if (text_title != null) {
            text_title.setText(R.string.connect_to_hdmi_output);
        }

        if (content_view != null) {
            View layout = LayoutInflater.from(content_view.getContext()).inflate(R.layout.view_home_step2, null);
            layout.findViewById(R.id.ll_enter_bios).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // view is the clicked ll_enter_bios row; the popup anchors to its
                    // iv_enter_bios icon when the row contains one, else to the row.
                    View image_view = view.findViewById(R.id.iv_enter_bios);
                    showBIOSKeys(image_view != null ? image_view : view);
                }
            });
            // Same swap as in gotoStep1: only one child may stay in the ScrollView.
            content_view.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content_view.addView(layout, params);
        }
    }

    public void gotoStep3() {
        if (text_title != null) {
            text_title.setText(R.string.gestures_fullscreen);
        }

        if (content_view != null) {
            // Step 3 swaps in its layout the same way, with no click handlers attached.
            View layout = LayoutInflater.from(content_view.getContext()).inflate(R.layout.view_home_step3, null);
            content_view.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content_view.addView(layout, params);
        }
    }
}
