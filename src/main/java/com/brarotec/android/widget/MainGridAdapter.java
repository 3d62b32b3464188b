package com.brarotec.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarotec.android.BraroTecRMS;
import com.brarotec.android.R;

/**
 * The cells of MainGridActivity's home grid: dial, messages (unread badge), contacts, calls
 * (status badge), login or logout, invite.
 */
public class MainGridAdapter extends BaseAdapter {

    private static final int[] LABELS = {R.string.grid_dialer, R.string.grid_messages, R.string.grid_contacts,
            R.string.grid_status, R.string.grid_login, R.string.grid_invite};

    private final Context context;
    private final BraroTecRMS rms;
    private final int[] badges = new int[LABELS.length];

    public MainGridAdapter(Context context, BraroTecRMS rms) {
        this.context = context;
        this.rms = rms;
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        return LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout cell = (RelativeLayout) convertView;
        if (cell == null) {
            cell = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.main_grid_cell, parent, false);
        }
        bindCell(position, cell, parent);
        return cell;
    }

    /** Sets the badge count of a cell; true when it changed and the cell must be redrawn. */
    public boolean updateBadge(int position, int count) {
        if (badges[position] == count) {
            return false;
        }
        badges[position] = count;
        return true;
    }

    public void bindCell(int position, RelativeLayout cell, ViewGroup parent) {
        TextView label = (TextView) cell.findViewById(R.id.grid_label);
        int text = LABELS[position];
        // cell 4 follows the activation state, as its click does
        if (position == 4 && rms.getCookie().length() > 0) {
            text = R.string.grid_logout;
        }
        label.setText(text);
        TextView badge = (TextView) cell.findViewById(R.id.grid_badge);
        badge.setText(String.valueOf(badges[position]));
        badge.setVisibility(badges[position] > 0 ? View.VISIBLE : View.GONE);
    }

    public void bindLastCell(RelativeLayout cell, ViewGroup parent) {
        bindCell(getCount() - 1, cell, parent);
    }
}
