/*
 * Shows a vertical list of picture files, read from the app folder on disk or from the paths in
 * the favorites table. An argument read once per view picks which. Each row loads its image
 * through the shared ImageLoader and shows the file name. A tap flips that file's favorite state
 * in DBConnection, toasts the result and rebuilds the whole list. The database helper lives from
 * onCreateView to onDestroyView, and every rebuild makes a new list and adapter instead of
 * changing the old ones.
 */
package com.meltaro;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.meltaro.classes.VerticalSpaceItemDecoration;
import com.meltaro.storage.DBConnection;
import com.meltaro.utility.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the pictures in the app folder, or only the favorites when IS_SHOWING_FAVORITES is "TRUE".
 * A tap adds the picture to favorites or takes it out.
 */
public class GalleryFragment extends AppFragment {

    private RecyclerView mRecyclerView;
    private DBConnection db;
    private boolean showingFavorites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself, and it is returned as the fragment's view.
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_gallery, container, false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(8));
        // The shared ImageLoader must be initialised before onBindViewHolder calls displayImage.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        db = new DBConnection(getActivity());
        // No arguments, or any value other than exactly TRUE, means the whole folder is listed.
        showingFavorites = getArguments() != null && "TRUE".equals(getArguments().getString("IS_SHOWING_FAVORITES"));
        showFiles();
        return mRecyclerView;
    }

    /**
     * Not in onCreateView: at start the view is made while MainActivity is still in setContentView.
     */
    @Override
    public void onResume() {
        super.onResume();
        disableMenu();
    }

    @Override
    public void onDestroyView() {
        // Closed before super so the helper does not outlive the view; the next onCreateView opens
        // a new one.
        db.close();
        super.onDestroyView();
    }

    private void showFiles() {
        List<File> files = new ArrayList<>();
        if (showingFavorites) {
            for (String path : db.getFavorites()) {
                files.add(new File(path));
            }
        } else {
            // listFiles gives null when the folder is missing or unreadable, which leaves the list
            // empty. Files sort by path name, so a.jpg comes before b.jpg.
            File[] all = FileUtil.getAppDir(getActivity()).listFiles();
            if (all != null) {
                Arrays.sort(all);
                files.addAll(Arrays.asList(all));
            }
        }
        mRecyclerView.setAdapter(new GalleryAdapter(files));
    }

    private void toggleFavorite(File file) {
        // The absolute path is the key both ways, and the favorites view builds its files from
        // these same stored paths.
        String path = file.getAbsolutePath();
        if (db.isFavorite(path)) {
            db.removeFavorite(path);
            ((AppActivity) getActivity()).toast(file.getName() + " removed from favorites");
        } else {
            db.addFavorite(path);
            ((AppActivity) getActivity()).toast(file.getName() + " added to favorites");
        }
        // Rebuilding drops an unfavorited row at once in the favorites view; in the folder view
        // the rows stay the same.
        showFiles();
    }

    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

        private final List<File> files;

        GalleryAdapter(List<File> files) {
            this.files = files;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.related_recyler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final File file = files.get(position);
            ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), holder.imgMenuIcon);
            holder.lblMenuText.setText(file.getName());
            // A new listener is set on every bind because a holder is reused for other positions
            // and must not keep an old file.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite(file);
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView lblMenuText;
            ImageView imgMenuIcon;

            ViewHolder(View v) {
                super(v);
                lblMenuText = v.findViewById(R.id.lblMenuText);
                imgMenuIcon = v.findViewById(R.id.imgMenuIcon);
            }
        }
    }
}
