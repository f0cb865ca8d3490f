/*
 * A list screen for picking a Wi-Fi region code from WiFiBandUtils.getRegions(). The choice is
 * written into the shared DeviceInfo object. mDeviceInfo must be set before the view is first
 * created, because each row compares against its countryCode. A tap stores the code and pops the
 * back stack. ChannelFragment builds its channel list from this countryCode, but only when that
 * screen's view is first created.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.text.TextUtils;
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

public class CountryFragment extends AnimFragment
{
    /**
     * Keeps the inflated view cached, so the region list and listeners are built only once per
     * fragment instance.
     */
    private View rootView;
    private ListView listView;
    private CountryAdapter mAdapter;
    private LinearLayout ll_back;

    //可选地区列表
    private List<String> mCountryItems = new ArrayList<>();
    public DeviceInfo mDeviceInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);
            TextView textTitle = rootView.findViewById(R.id.text_title);
            textTitle.setText(R.string.wifi_region);

            //点击返回
            ll_back = rootView.findViewById(R.id.ll_back);
            ll_back.setOnClickListener(view -> getFragmentManager().popBackStack());

            // Copies the regions once, when the view is first created.
            mCountryItems.addAll(WiFiBandUtils.getRegions());

            listView = rootView.findViewById(R.id.list_ap);
            mAdapter = new CountryAdapter();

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
        // A position past the list end leaves countryCode unchanged, and the screen still closes.
        if (nPosition < mCountryItems.size()) {
            String sCountry = mCountryItems.get(nPosition);
            mDeviceInfo.countryCode = sCountry;
        }
        getFragmentManager().popBackStack();
    }

    //地区列表
    public class CountryAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mCountryItems.size();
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

            // Rows are recycled, so all icons are hidden first. Otherwise a reused row could keep
            // a check mark from another region.
            imgChecked.setVisibility(View.INVISIBLE);
            imgSignal.setVisibility(View.INVISIBLE);
            imgSecure.setVisibility(View.INVISIBLE);
            imgInfo.setVisibility(View.INVISIBLE);

            String sCountry = mCountryItems.get(i);
            // The label is the code, then " - ", then the name from WiFiBandUtils.getRegionName.
            String sRegionName = sCountry + " - " + WiFiBandUtils.getRegionName(sCountry);
            textName.setText(sRegionName);

            // TextUtils.equals is null-safe, so a null countryCode simply leaves every row
            // unchecked.
            if (TextUtils.equals(sCountry, mDeviceInfo.countryCode))
            {
                imgChecked.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

}
