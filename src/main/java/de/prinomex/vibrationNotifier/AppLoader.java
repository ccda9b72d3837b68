/*
 * Loads installed packages in the background, drops those already stored in AppDatabase, sorts
 * them by label, loads their icons and then shows them in a picker dialog. Published progress
 * steps 1 and 2 update a modal progress dialog, while step 4 reports that memory ran out. The
 * packages and icons lists are filled in doInBackground and later read and shrunk on the UI thread
 * by the click handler and the adapter. Picking a row reports that app to the listener at once;
 * closing the dialog with the all-apps box checked reports null.
 */
package de.prinomex.vibrationNotifier;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * AsyncTask to load a list of apps, excluding the apps which are already added
 */
public class AppLoader extends AsyncTask<Void, Integer, Void> {

    /**
     * Listener for an app being selected
     */
    public static abstract class AppSelectionListener {

        /**
         * Called if an app was selected
         *
         * @param app the selected PackageInfo object (<code>null</code> for all apps)
         */
        public abstract void onAppSelected(PackageInfo app);
    }

    private final Context context;
    private ProgressDialog progressDialog;
    /**
     * Filled in doInBackground; null tells showApps that loading failed.
     */
    private List<PackageInfo> packages;
    /**
     * Index-aligned with packages but may be shorter when memory ran out while loading icons.
     */
    private List<Drawable> icons;
    private final AppSelectionListener listener;

    /**
     * Creates a new AppLoader instance
     *
     * @param context  the context to use
     * @param listener the callback to use when an app was selected
     */
    public AppLoader(Context context, AppSelectionListener listener) {
        // Rejected here rather than failing later on a background or UI callback.
        if (context == null || listener == null) throw new IllegalArgumentException("Arguments must not be null");
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate dialog; the maximum of 4 matches the highest step value that is published.
        progressDialog = ProgressDialog.show(context, "", "Loading apps", true);
        progressDialog.setMax(4);
        progressDialog.setCancelable(false);
    }

    /**
     * Displays the loaded apps, called in onPostExecute
     */
    protected void showApps(Void v) {

        // Wrapped because showProgress may already have dismissed the dialog on step 4.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // dialog was dismissed
        }

        // packages is null only after the out-of-memory path, so an error toast replaces the
        // picker.
        if (packages == null) {
            Toast.makeText(context, "Error loading apps", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.apppicker);
        final ListView lv = (ListView) dialog.findViewById(R.id.list);
        final AppListAdapter adapter = new AppListAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // packages and icons share indices, so both are removed together to keep the rows
                // aligned; icons may stop short of packages when memory ran out while loading them.
                // The picked app then disappears from the list.
                listener.onAppSelected(packages.get(position));
                packages.remove(position);
                if (position < icons.size()) icons.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
        // The box mirrors whether the pseudo package ALLAPPS is stored; checking it hides the
        // single-app list. On versions below API 18 the box is hidden.
        final CheckBox allApps = (CheckBox) dialog.findViewById(R.id.allapps);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            allApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lv.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
            });
            // Every getInstance is matched by close so the shared open count stays balanced.
            AppDatabase db = AppDatabase.getInstance(context);
            allApps.setChecked(db.isAppAdded("ALLAPPS"));
            db.close();
        } else {
            allApps.setVisibility(View.GONE);
        }
        dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single picks were already reported on click, so the button only reports the
                // all-apps choice.
                dialog.dismiss();
                if (allApps.isChecked()) {
                    listener.onAppSelected(null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Updates the progress dialog
     *
     * @param step the current step
     */
    protected void showProgress(Integer... step) {
        // Step 4 is the out-of-memory signal: the progress dialog is dropped and only a toast is
        // shown.
        if (step[0] == 4) {
            if (null != progressDialog && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // dialog was dismissed meanwhile
                }
            }
            Toast.makeText(context, "Not enough available memory to load all apps", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // Only steps 1 and 2 change the message; any other step keeps the previous text.
            progressDialog.setProgress(step[0]);
            switch (step[0]) {
                case 1:
                    progressDialog.setMessage("Sorting");
                    break;
                case 2:
                    progressDialog.setMessage("Loading icons");
                    break;
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        showProgress(values);
    }

    @Override
    protected void onPostExecute(Void v) {
        showApps(v);
    }

    @Override
    protected Void doInBackground(Void... params) {
        final PackageManager packageManager = context.getPackageManager();

        // get all installed apps
        packages = packageManager.getInstalledPackages(0);

        // Step 1 shows the sorting message, although filtering happens first.
        publishProgress(1);

        // Opened for the filter below and closed on both exit paths, the early return and the
        // normal end.
        AppDatabase db = AppDatabase.getInstance(context);

        // filter already chosen apps
        final Iterator<PackageInfo> it = packages.iterator();
        while (it.hasNext()) {
            if (db.isAppAdded(it.next().packageName)) it.remove();
        }

        try {
            // sort by name
            try {
                // Labels are loaded on every comparison and compared in lower case; a pair where
                // either label is null or empty counts as equal. Any exception from sorting leaves
                // the list in its installed order.
                Collections.sort(packages, new Comparator<PackageInfo>() {

                    @Override
                    public int compare(PackageInfo pi1, PackageInfo pi2) {
                        CharSequence name1 = pi1.applicationInfo.loadLabel(packageManager);
                        CharSequence name2 = pi2.applicationInfo.loadLabel(packageManager);
                        if (name1 != null && name1.length() != 0 && name2 != null && name2.length() != 0) {
                            try {
                                return name1.toString().toLowerCase()
                                        .compareTo(name2.toString().toLowerCase());
                            } catch (Exception ex) {
                                return 0;
                            }
                        }
                        return 0;
                    }
                });
            } catch (Exception e) {
                // leave the list unsorted
            }

            publishProgress(2);

            // Sized to the filtered list so one icon per remaining package can be added by index.
            icons = new ArrayList<>(packages.size());
        } catch (OutOfMemoryError e) {
            // Only sorting and list allocation are guarded here. No list is shown without icons, and
            // the database is closed before the early return.
            publishProgress(4);
            packages = null;
            db.close();
            return null;
        }

        try {
            // Icons are added in package order, so icon i belongs to package i; an out-of-memory
            // error stops the loop and leaves icons shorter than packages.
            for (int i = 0; i < packages.size(); i++) {
                Drawable icon = packages.get(i).applicationInfo.loadIcon(packageManager);
                // Each icon is drawn as a 25 dp square, for example 50 by 50 pixels at a density
                // of 2.
                icon.setBounds(0, 0, Utils.dpToPx(context, 25), Utils.dpToPx(context, 25));
                icons.add(icon);
            }
        } catch (OutOfMemoryError e) {
            // keep the icons loaded so far
        }

        db.close();

        return null;
    }

    /**
     * List adapter for displaying apps
     */
    private class AppListAdapter extends BaseAdapter {

        /**
         * Created on the thread that builds the adapter, the UI thread in showApps, so posted
         * label updates run there.
         */
        private final Handler handler;
        private final PackageManager packageManager;
        private final LayoutInflater inflater;

        public AppListAdapter() {
            this.handler = new Handler();
            this.packageManager = context.getPackageManager();
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            // The row index doubles as item and id; callers look rows up in packages themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows beyond the list are returned unchanged.
            if (position < packages.size()) {

                final ViewHolder current;

                // A new row is inflated only when no recycled view is given; otherwise its holder
                // is reused from the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listviewitem, null);
                    current = new ViewHolder();
                    current.label = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(current);
                } else {
                    current = (ViewHolder) convertView.getTag();
                }
                // The label and icon are set in a posted task that reads position and the lists
                // when it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null first package entry is shown as a fixed label instead of an app
                        // name.
                        if (position == 0 && packages.get(0) == null) {
                            // special entry for accessing the list of missed
                            // calls
                            current.label.setText("Missed calls");
                        } else {
                            current.label.setText(packages.get(position)
                                    .applicationInfo.loadLabel(packageManager));
                        }
                        // A row without a loaded icon gets null, which also clears an icon left on
                        // a recycled view.
                        current.label.setCompoundDrawables(position < icons.size() ? icons.get(position) : null, null, null, null);
                    }
                });
            }
            return convertView;
        }

        /**
         * Wrapper for the list view
         */
        private class ViewHolder {
            TextView label;
        }
    }
}
