/*
 * A list screen for picking a Wi-Fi channel from those that WiFiBandUtils allows for the device's
 * country code. It edits the shared DeviceInfo object in place, so mDeviceInfo must be set before
 * the view is first created. Tapping a row stores that channel in DeviceInfo and pops the back
 * stack. The screen that opened it reads the result from the same object.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.ui.AnimFragment;

import java.util.ArrayList;
import java.util.List;

public class ChannelFragment extends AnimFragment
{
    /**
     * Keeps the inflated view cached so that recreating the view returns the same tree. The list
     * and listeners are built only once per fragment instance.
     */
    private View rootView;
    private ListView listView;
    private ChannelAdapter mAdapter;
    private LinearLayout ll_back;

    //可选信道列表
    private List<Integer> mChannelItems = new ArrayList<>();
    public DeviceInfo mDeviceInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);
            TextView textTitle = rootView.findViewById(R.id.text_title);
            textTitle.setText(R.string.wifi_channel);

            //点击返回
            ll_back = rootView.findViewById(R.id.ll_back);
            ll_back.setOnClickListener(view -> getFragmentManager().popBackStack());

            // Reads mDeviceInfo here, so a null mDeviceInfo throws at first display.
            int[] pChannels = WiFiBandUtils.getChannels(mDeviceInfo.countryCode);
            for (int nCtrl = 0; nCtrl < pChannels.length; ++nCtrl)
            {
                mChannelItems.add(pChannels[nCtrl]);
            }

            listView = rootView.findViewById(R.id.list_ap);
            mAdapter = new ChannelAdapter();

            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int nPosition, long l) {
                    onSelectItemAt(nPosition);
                }
            });
        }
        return rootView;
    }


    private void onSelectItemAt(int nPosition)
    {
        // A position past the list end changes nothing but still closes the screen.
        if (nPosition < mChannelItems.size())
        {
            Integer nChannel = mChannelItems.get(nPosition);
            mDeviceInfo.channel = nChannel.intValue();
        }
        // The back stack is popped even when no channel was stored.
        getFragmentManager().popBackStack();
    }


    //信道列表
    public class ChannelAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mChannelItems.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_accesspoint, null);
                view.setMinimumHeight(UiUtils.getPixel(48));
            }
            ImageView imgChecked = view.findViewById(R.id.iv_checked);
            TextView textName = view.findViewById(R.id.text_name);
            ImageView imgSignal = view.findViewById(R.id.iv_signal);
            ImageView imgSecure = view.findViewById(R.id.iv_secure);
            ImageView imgInfo = view.findViewById(R.id.iv_info);

            // Recycled rows keep their old visibility, so every icon is reset to hidden before the
            // check mark is decided.
            imgChecked.setVisibility(View.INVISIBLE);
            imgSignal.setVisibility(View.INVISIBLE);
            imgSecure.setVisibility(View.INVISIBLE);
            imgInfo.setVisibility(View.INVISIBLE);

            Integer channel = mChannelItems.get(i);
            textName.setText(channel.toString());

            // Only the row that equals the channel currently stored in mDeviceInfo shows the check
            // mark.
            if (channel.intValue() == mDeviceInfo.channel)
            {
                imgChecked.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

}
