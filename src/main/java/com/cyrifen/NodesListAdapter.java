/*
 * Backs a list of unique node strings, each row showing a checkbox and a label. Selection lives in
 * selectedNodes, keyed by node value, and each bind reapplies it from there, so recycled rows show
 * the right state. A node with an email in nodeEmails is labelled through a contacts lookup on
 * that email; others show the node string itself. Checkbox changes update the set and are then
 * forwarded to the listener given at construction.
 */
package com.cyrifen;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodesListAdapter extends BaseAdapter implements CheckBox.OnCheckedChangeListener {
    private List<String> nodeList = new ArrayList<String>();
    /**
     * Node to email; only nodes found here get a contacts lookup when their row is bound.
     */
    Map<String, String> nodeEmails = new HashMap<String, String>();

    Set<String> selectedNodes = new HashSet<>();

    Context context;
    /**
     * onCheckedChanged calls it with no null check, after selectedNodes has already been updated.
     */
    private CheckBox.OnCheckedChangeListener checkedChangeListener;

    public NodesListAdapter(Context context, CheckBox.OnCheckedChangeListener checkedChangeListener) {
        this.context = context;
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public int getCount() {
        return nodeList.size();
    }

    @Override
    public Object getItem(int position) {
        return nodeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        // Only a newly inflated row gets a holder and the adapter as its checkbox listener; a
        // recycled row takes its holder from its tag and keeps the listener.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.node_listitem, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.checkBox = (CheckBox) v.findViewById(R.id.bSend_checkbox);
            viewHolder.checkBox.setOnCheckedChangeListener(this);

            viewHolder.textView = (TextView) v.findViewById(R.id.nodeName_textview);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        viewHolder.textView.setText(getNodeName(nodeList.get(position)));

        // Each bind gives the row its position, which onCheckedChanged resolves to the node, and
        // the node's checked state.
        viewHolder.checkBox.setTag(position);
        // Runs after setTag, so if setChecked flips a recycled box and fires onCheckedChanged, the
        // callback resolves to this row's node and the set keeps its state. The outer listener
        // still hears of the change.
        viewHolder.checkBox.setChecked(selectedNodes.contains(nodeList.get(position)));

        return v;
    }

    /**
     * Looks up the first contact email row equal to the given address. A non-empty display name
     * gives the name followed by the address in parentheses; no match or an empty name leaves the
     * bare address.
     */
    private String findContactLabel( String email) {
        String name = email;

        Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.DATA + " = ?",
                new String[]{email}, null);

        // On an empty result, moveToFirst leaves the cursor after the last row, so the check below
        // keeps the bare address.
        cur.moveToFirst();

        if (!cur.isAfterLast()) {
            String displayName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

            if (displayName != null && displayName.length() > 0) {
                name = displayName + " (" + email + ")";
            }
        }
        cur.close();
        return name;
    }

    private CharSequence getNodeName(String node) {
        String value = nodeEmails.get(node);

        if (value != null) {
            return findContactLabel(value);
        }

        return node;
    }

    public void addNode(String node) {
        // A duplicate is ignored, though the list is still refreshed.
        if (!nodeList.contains(node)) {
            nodeList.add(node);
        }

        notifyDataSetChanged();
    }

    public void removeNode(String node) {
        nodeList.remove(node);

        notifyDataSetChanged();
    }

    public String getNode(int position) {
        return nodeList.get(position);
    }

    public void addNodeEmail(String node, String email) {
        nodeEmails.put(node, email);
        notifyDataSetChanged();
    }

    public void selectAllNodes() {
        selectedNodes.addAll(nodeList);

        for (int i = 0; i < nodeList.size(); i++) {
            View view = getView(i, null, null);

            if (view != null) {
                ViewHolder holder = (ViewHolder)view.getTag();
                holder.checkBox.setChecked(true);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The tag is the row position set in getView, mapped here to its current node.
            selectedNodes.add(getNode((int) buttonView.getTag()));
        } else {
            selectedNodes.remove(getNode((int) buttonView.getTag()));
        }

        checkedChangeListener.onCheckedChanged(buttonView, isChecked);
    }

    /**
     * Returns the backing list itself; changes made through it do not call notifyDataSetChanged.
     */
    public List<String> getNodeList() {
        return nodeList;
    }

    class ViewHolder {
        CheckBox checkBox;
        TextView textView;
    }
}
