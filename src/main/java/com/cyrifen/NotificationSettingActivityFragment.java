/*
 * Lists the reminder settings, one checkbox per label, each bound to the preference key in
 * REMINDER_KEYS at the same position. A row tap or a checkbox toggle saves the new value through
 * updateReminderSetting, then calls scheduleReminder with that reminder's index.
 */
package com.cyrifen;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.rey.material.widget.CheckBox;

public class NotificationSettingActivityFragment extends ListFragment implements AdapterView.OnItemClickListener, CheckBox.OnCheckedChangeListener {
    private String[] notificationLabels;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        notificationLabels = getResources().getStringArray(R.array.notifications_label);

        setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.reminder_item, android.R.id.text1, notificationLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                CheckBox c = (CheckBox) view.findViewById(R.id.check1);
                // The tag carries the preference key, so onCheckedChanged knows which setting
                // changed.
                c.setTag(CountdownUtil.REMINDER_KEYS[position]);
                // An unset preference counts as on for every row except index 2. REMINDER_KEYS
                // needs at least as many entries as there are labels.
                c.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(CountdownUtil.REMINDER_KEYS[position], (position != 2)));
                // On a fresh row the listener is attached after setChecked, so showing the stored
                // value does not save it again or reschedule.
                c.setOnCheckedChangeListener(NotificationSettingActivityFragment.this);

                return view;
            }
        });

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox c = (CheckBox)view.findViewById(R.id.check1);
        // A tap anywhere on the row flips the box, and the new value is saved under the key in its
        // tag.
        c.setChecked(!c.isChecked());

        CountdownUtil.updateReminderSetting(PreferenceManager.getDefaultSharedPreferences(getActivity()), (String) c.getTag(), c.isChecked());

        // Arms the reminder, or cancels it when it was turned off.
        CountdownUtil.scheduleReminder(getActivity(), position);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String tag = (String) buttonView.getTag();

        CountdownUtil.updateReminderSetting(PreferenceManager.getDefaultSharedPreferences(getActivity()), tag, isChecked);

        // Maps the key tag back to its reminder index, to arm it or cancel it.
        for (int i = 0; i < CountdownUtil.REMINDER_KEYS.length; i++) {
            if (CountdownUtil.REMINDER_KEYS[i].equals(tag)) {
                CountdownUtil.scheduleReminder(getActivity(), i);
            }
        }
    }
}
