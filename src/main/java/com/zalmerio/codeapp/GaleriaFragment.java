/*
 * onCreateView inflates the grid and starts cargarImagenes, which is called again after every
 * delete and upload to rebuild the whole grid from the server. imagenes, items and seleccionadas
 * belong to one load: items[i] shows imagenes[i], and imageSelected maps a checkbox position back
 * into imagenes. The menu and checkbox handlers are reached only through MainActivity, which
 * forwards them.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's gallery: the images ("imagen", a file) of the Galeria rows (Galeria<orden> for a
 * store with orden above 0, as MainActivity counts them), oldest first. The admin adds one from
 * the device's pictures and deletes the ones checked in the grid's check mode.
 */
public class GaleriaFragment extends Fragment {

    GridView gridView;
    ArrayList<ImageItem> items = new ArrayList<>();
    List<ParseObject> imagenes = new ArrayList<>();
    ArrayList<ParseObject> seleccionadas = new ArrayList<>();

    public GaleriaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the grid itself; it is kept so each load can set its new adapter on
        // it.
        gridView = (GridView) inflater.inflate(R.layout.fragment_galeria, container, false);
        cargarImagenes();
        return gridView;
    }

    /**
     * An orden of 3 gives Galeria3, while an orden of 0 or below, or no client, gives Galeria.
     * Reading and creating rows both use this rule, so uploads land in the class the grid reads.
     */
    String clase() {
        ParseObject cliente = Singleton.getInstance().getCliente();
        if (cliente != null && cliente.getInt("orden") > 0) {
            return "Galeria" + cliente.getInt("orden");
        }
        return "Galeria";
    }

    /**
     * A new adapter per load, so the check mode ends with it.
     */
    public void cargarImagenes() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(clase());
        query.addAscendingOrder("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Returns on an error, keeping the old grid, and also when the fragment has been
                // detached by the time the answer arrives, since the adapter needs the activity.
                if (e != null || getActivity() == null) {
                    return;
                }
                // items is replaced rather than cleared, so an earlier adapter keeps its own list.
                // One item is added per row, even a row with no file, so positions in imagenes and
                // items match.
                imagenes = list;
                items = new ArrayList<>();
                // Checked rows belong to the previous grid, whose checkboxes disappear with its
                // adapter.
                seleccionadas.clear();
                final GridViewAdapter adapter = new GridViewAdapter(getActivity(), R.layout.grid_item_layout, items, (MainActivity) getActivity(), GaleriaFragment.this);
                gridView.setAdapter(adapter);
                for (ParseObject imagen : list) {
                    final ImageItem item = new ImageItem(null);
                    items.add(item);
                    ParseFile file = imagen.getParseFile("imagen");
                    if (file != null) {
                        // Each file downloads separately, and the grid refreshes as each image
                        // arrives, in any order. A row whose data fails keeps a null image.
                        file.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if (data != null) {
                                    item.setImage(BitmapFactory.decodeByteArray(data, 0, data.length));
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
                // Shows the empty placeholders at once, before any image data arrives.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Called by GridViewAdapter with the position of the clicked image.
     */
    public void abrirGaleria(int position) {
        // The bitmap may still be null if that image's data has not arrived.
        GaleriaActivty.verImagen(getActivity(), items.get(position).getImage());
    }

    /**
     * Forwarded by MainActivity from the action_trash3 menu item.
     */
    public void eliminarGaleria(MenuItem item) {
        // A copy of the checked rows is passed, so checkbox changes made while the delete runs do
        // not touch it. The callback hides the trash item and reloads whether or not the delete
        // succeeded.
        ParseObject.deleteAllInBackground(new ArrayList<>(seleccionadas), new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                ((MainActivity) getActivity()).hideOption(R.id.action_trash3);
                cargarImagenes();
            }
        });
    }

    /**
     * Forwarded by MainActivity from the row checkbox (its tag holds the row position).
     */
    public void imageSelected(View view) {
        // imagenes and the checkbox positions come from the same load, because each load replaces
        // the list and the adapter together.
        ParseObject imagen = imagenes.get((Integer) view.getTag());
        if (((CheckBox) view).isChecked()) {
            seleccionadas.add(imagen);
        } else {
            seleccionadas.remove(imagen);
        }
    }

    /**
     * Forwarded by MainActivity from the newImage menu item.
     */
    public void newImage(MenuItem item) {
        // Request code 1 is the only one onActivityResult accepts.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
    }

    /**
     * The picked image is stored as JPEG in a new row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled picks, other request codes and results with no data.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap;
        try {
            // A stream that cannot be opened, or a picture that cannot be decoded, ends here with
            // no upload and no message.
            bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(data.getData()));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Whatever the picked format, the upload is re-encoded as JPEG at quality 80 under the
        // name galeria.jpg.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        final ParseFile file = new ParseFile("galeria.jpg", stream.toByteArray());
        // The row is created only after the file has saved, so it always refers to a stored file;
        // a failed file save stops here.
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    return;
                }
                ParseObject imagen = new ParseObject(clase());
                imagen.put("imagen", file);
                imagen.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Reloads even when the row save failed, so the grid always shows what the
                        // server holds.
                        cargarImagenes();
                    }
                });
            }
        });
    }
}
