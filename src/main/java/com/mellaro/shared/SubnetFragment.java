/*
 * Fragment that lists and edits the subnets held in Setting.instance().subnets, which StreamClient
 * is told to reload after each change. Each subnet is stored as an int holding three octets. A
 * typed "a.b.c" is validated by a regex, packed into an int and added if new, and tapping a row
 * asks for confirmation before removing it. After each change the settings are saved,
 * StreamClient.updateSubnets is called and the adapter is notified. The adapter reads the shared
 * list directly, so it must be notified after every change.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.ui.AnimFragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubnetFragment extends AnimFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View rootView;
    private ImageButton button_back;
    private EditText text_subnet;

    private ListView listView;
    private SubnetAdapter adapter;

    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SubnetFragment.
     */
    public static SubnetFragment newInstance(String param1, String param2) {
        SubnetFragment fragment = new SubnetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SubnetFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached, so later onCreateView calls return it without inflating
        // again or re-adding listeners.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_subnet, container, false);

            button_back = rootView.findViewById(R.id.button_back);
            button_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goback();
                }
            });

            rootView.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddSubnet();
                }
            });
            text_subnet = rootView.findViewById(R.id.txt_subnet);

            listView = rootView.findViewById(R.id.list_view);
            adapter = new SubnetAdapter();
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setAdapter(adapter);
            listView.setBackgroundResource(R.drawable.list_view_background);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row does not remove it at once; onRemoveAt first asks for
                    // confirmation.
                    onRemoveAt(position);
                }
            });
        }
        return rootView;
    }

    /**
     * The stored int is turned into bytes only to show the subnet as "a.b.c.*" in the message. The
     * index travels through objectInfo and is read back in onConfirm.
     */
    private void onRemoveAt(int index){
        byte[] bytes = Utils.intToIPAddress(Setting.instance().subnets.get(index));
        final String subnet = String.format("%d.%d.%d.*", bytes[0] & 0xff, bytes[1] & 0xff, bytes[2] & 0xff);

        MessageDialog dlg = new MessageDialog();
        dlg.title = UiUtils.getString(R.string.remove_subnet);
        dlg.message = String.format(UiUtils.getString(R.string.remove_subnet_message), subnet);
        dlg.objectInfo = index;
        dlg.confirmButtonText = UiUtils.getString(R.string.dialog_button_delete);
        dlg.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object object) {
                // Unboxing to a primitive int makes remove choose the remove-by-position overload
                // rather than remove-by-value.
                int index = (int)object;
                Setting.instance().subnets.remove(index);
                Setting.save();
                StreamClient.instance().updateSubnets();

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });

        dlg.show(getFragmentManager(), "com.mellaro.deletesubnet");
    }

    /**
     * Any exception from popping the back stack is swallowed.
     */
    private void goback(){
        try {
            getFragmentManager().popBackStack();
        }
        catch (Exception e){

        }
    }

    private void onAddSubnet(){
        String src = text_subnet.getText().toString().trim();

        // Accepts exactly three dot-separated octets from 0 to 255, including leading zeros such
        // as 007. Each octet has an outer group plus an inner (0|1) group, so the octets are in
        // groups 1, 3 and 5. For "192.168.1", group 1 is "192", group 3 is "168" and group 5 is
        // "1".
        String PATTERN = "^(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])$";
        Pattern r = Pattern.compile(PATTERN);

        Matcher m = r.matcher(src);
        // Input that does not match is ignored with no message.
        if(!m.matches())
            return;

        String b1 = m.group(1);
        String b2 = m.group(3);
        String b3 = m.group(5);

        // first octet in the lowest byte
        int s = 0;
        // For "192.168.1" this gives (1 << 16) + (168 << 8) + 192 = 65536 + 43008 + 192 = 108736,
        // and the top byte stays 0.
        s += Integer.parseInt(b3);
        s <<= 8;

        s += Integer.parseInt(b2);
        s <<= 8;

        s += Integer.parseInt(b1);

        ArrayList<Integer> subnets = Setting.instance().subnets;

        // Duplicates are skipped by Integer equality, so nothing is saved or reloaded for a subnet
        // already listed.
        if(!subnets.contains(s)) {
            subnets.add(s);

            adapter.notifyDataSetChanged();
            Setting.save();
            StreamClient.instance().updateSubnets();
        }
    }

    /**
     * The row count comes straight from the shared settings list, and each row is formatted on
     * demand.
     */
    private class SubnetAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return Setting.instance().subnets.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View cell, ViewGroup parent) {
            // Recycled cells are reused as they are; only newly inflated cells get the minimum row
            // height.
            if (cell == null) {
                LayoutInflater inflater = getLayoutInflater();
                cell = inflater.inflate(R.layout.list_item_subnet, null);
                int minHeight = (int) getResources().getDimension(R.dimen.list_item_ap_height);
                cell.setMinimumHeight(minHeight);
            }
            TextView tview = cell.findViewById(R.id.list_item_subnet);
            byte[] bytes = Utils.intToIPAddress(Setting.instance().subnets.get(position));
            tview.setText(String.format("%d.%d.%d.*", bytes[0] & 0xff, bytes[1] & 0xff, bytes[2] & 0xff));

            return cell;
        }
    }
}
