package adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ViewUtils;
import ru.talvovan.app_288000005791.R;

/**
 * The users to invite, one row each: the e-mail or id as typed, the invitation's result once the
 * server answered ("true" invited, else not), and a remove button whose tag is the user's text.
 */
public class InviteUsersAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<String> users;
    private final HashMap<String, String> results;
    private final View.OnClickListener onRemove;

    public InviteUsersAdapter(Activity activity, ArrayList<String> users, HashMap<String, String> results, View.OnClickListener onRemove) {
        this.activity = activity;
        this.users = users;
        this.results = results;
        this.onRemove = onRemove;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = ViewUtils.dpToPx(5f, activity);
            row.setPadding(padding, padding, padding, padding);
            TextView name = new TextView(activity);
            ViewUtils.applyTextStyle(name, activity);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView status = new TextView(activity);
            ViewUtils.applyTextStyle(status, activity);
            status.setPadding(padding, 0, padding, 0);
            row.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView remove = new ImageView(activity);
            remove.setImageResource(R.drawable.vmg_app_close);
            remove.setContentDescription("Убрать");
            int size = ViewUtils.dpToPx(30f, activity);
            row.addView(remove, new LinearLayout.LayoutParams(size, size));
        }
        String user = users.get(position);
        ((TextView) row.getChildAt(0)).setText(user);
        TextView status = (TextView) row.getChildAt(1);
        String result = results.get(user);
        if (result == null) {
            status.setText("");
        } else if (result.equals("true")) {
            status.setText("приглашён");
            status.setTextColor(Color.parseColor("#00B300"));
        } else {
            status.setText("не приглашён");
            status.setTextColor(Color.parseColor("#D32F2F"));
        }
        View remove = row.getChildAt(2);
        remove.setTag(user);
        remove.setOnClickListener(onRemove);
        return row;
    }
}
