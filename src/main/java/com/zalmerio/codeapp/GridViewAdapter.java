/*
 * Grid adapter for image thumbnails, created either for GaleriaFragment together with MainActivity
 * or for GaleriaActivty, and the constructor used decides which one receives taps. getView reuses
 * rows through a ViewHolder stored in the row's tag, sets each image's bitmap, and sends taps to
 * the fragment's abrirGaleria or the activity's gridItemClick. Only in fragment mode, a long press
 * by an admin user toggles the adapter-wide checksEnabled flag, shows or hides the trash menu
 * option, and redraws every row so the checkboxes appear or disappear.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.parse.ParseUser;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter<ImageItem> {
    private Context context;
    private int layoutResourceId;
    private ArrayList<ImageItem> data = new ArrayList();
    private MainActivity main;
    private GaleriaActivty galeriaActivity;
    /**
     * One flag for the whole adapter; every row's checkbox visibility follows it.
     */
    private boolean checksEnabled;
    GaleriaFragment galeriaFragment;


    /**
     * Fragment mode: galeriaActivity stays null, so taps go to the fragment.
     */
    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data, MainActivity main, GaleriaFragment galeriaFragment) {
        super(context, layoutResourceId, data);
        Log.v("Tag", "Init adapter");
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.main = main;
        this.galeriaFragment = galeriaFragment;
    }

    /**
     * Activity mode: galeriaFragment and main stay null, so rows get no long press and no checked
     * boxes.
     */
    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data, GaleriaActivty galeriaActivity) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.galeriaActivity = galeriaActivity;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        if (row == null) {
            // context must be an Activity to get its inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.check = (CheckBox) row.findViewById(R.id.checkBox2);
            holder.image = (ImageView) row.findViewById(R.id.image);
            // The long-press listener is attached only when a row is first created, and only in
            // fragment mode.
            if (galeriaFragment != null) {
                holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.v("Tag", "Long click!!");
                        // A logged-out or non-admin user still consumes the long press but nothing
                        // changes.
                        if (ParseUser.getCurrentUser() != null) {
                            if (ParseUser.getCurrentUser().getBoolean("admin")) {

                                if (!checksEnabled) {
                                    checksEnabled = true;
                                    main.showOption(R.id.action_trash3);
                                } else {
                                    main.hideOption(R.id.action_trash3);
                                    checksEnabled = false;
                                }

                                // Redraws every row so each one picks up the new checkbox
                                // visibility.
                                notifyDataSetChanged();
                                return true;
                            } else return true;
                        } else {
                            return true;
                        }
                    }
                });
            }
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Set on every call, because a reused row must report its new position rather than the old
        // one.
        holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v("Tag", "Click at " + position);
                if (galeriaFragment != null) {
                    galeriaFragment.abrirGaleria(position);
                } else {
                    galeriaActivity.gridItemClick(position);
                }
            }
        });

        if (checksEnabled) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.INVISIBLE);
        }

        // The checkbox carries its row position.
        holder.check.setTag(position);
        // A recycled row shows whether its own image is selected.
        holder.check.setChecked(galeriaFragment != null && galeriaFragment.seleccionadas.contains(galeriaFragment.imagenes.get(position)));

        // Rows whose item has no bitmap are cleared so a reused row does not keep an old image.
        ImageItem item = data.get(position);
        if (item.getImage() != null) {
            holder.image.setImageBitmap(item.getImage());
        } else {
            holder.image.setImageBitmap(null);
        }
        return row;
    }

    static class ViewHolder {
        ImageView image;
        CheckBox check;
    }
}
