/*
 * Shows a list of other apps whose package names come from the related_apps.txt asset, with each
 * name and icon scraped from that app's store page. onCreateView sets up the RecyclerView and
 * image loader, then readFromAssets splits the asset into lines and starts GetDetailsTask. The
 * task calls getPlayStoreDetails for each line on a background thread. onPostExecute passes the
 * collected items to setAdapter, which installs RecylerAdapter, sends row clicks to
 * openPlaystoreApp and hides the progress bar. The browse button opens the developer's store
 * listing instead.
 */
package com.meltaro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.meltaro.classes.VerticalSpaceItemDecoration;
import com.meltaro.utility.FileUtil;
import com.meltaro.utility.L;
import com.meltaro.utility.Validator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RelatedAppsFragment  extends AppFragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Context mContext;
    View rootView;

    /**
     * Shared with RecylerAdapter.onBindViewHolder, which loads each row's icon through it.
     */
    ImageLoader imageLoader;

    Button btnBrowseOtherApps;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_related_apps, container, false);
        setHasOptionsMenu(true);

        mContext = getActivity();
        // getInstance returns a process-wide singleton. It is configured with defaults here before
        // any row binds an image.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(8));

        btnBrowseOtherApps = rootView.findViewById(R.id.btnBrowseOtherApps);
        btnBrowseOtherApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllApps();
            }
        });

        readFromAssets(); // read the package list bundled in the assets
        disableMenu();
        return rootView;
    }

    /**
     * Tries the market scheme first. ActivityNotFoundException means no installed app handles it,
     * and then the web developer page is opened with the same flags.
     */
    protected void showAllApps() {
        Intent i = null;
        try {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=Sample+Developer"));
            setFlags(i);
            startActivity(i);
        }  catch (ActivityNotFoundException ex) {
            // Play Store app missing, fall back to the web page
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer"));
            setFlags(i);
            startActivity(i);
        }
    }

    /**
     * NO_HISTORY keeps the store screen off the back stack once the user leaves it. From API 21
     * NEW_DOCUMENT opens it as its own entry in Recents, and older versions use
     * CLEAR_WHEN_TASK_RESET.
     */
    public void setFlags( Intent i ) {
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }else {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
    }

    /**
     * Lines are split on "\r\n" or "\n". Trailing empty lines are dropped by split. Empty data
     * starts no task, so the progress bar stays visible.
     */
    private void readFromAssets(){
        String myData = FileUtil.getAssetData("related_apps.txt", this.getActivity());

        if(!Validator.isEmpty(myData)){
            // For example, "a\r\nb\n\n" gives {"a", "b"}. Lines are not trimmed, and an empty line
            // in the middle stays as an empty entry that is still fetched.
            String[] apps = myData.split("\r?\n");

            new GetDetailsTask(apps).execute();
        }
    }

    private class Item {
        final String name;
        final int drawableId;

        Item(String name, int drawableId) {
            this.name = name;
            this.drawableId = drawableId;
        }
    }

    /**
     * Mutable row model. pkg stays null until a fetch succeeds in full, and doInBackground uses
     * that as its success flag.
     */
    class StoreItem{
        String name;
        String image;
        String pkg;

        public StoreItem(String name, String image) {
            this.name = name;
            this.image = image;
        }

        public StoreItem() {}

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getPackage() {
            return pkg;
        }

        public void setPackage(String pkg) {
            this.pkg = pkg;
        }
    }


    /**
     * Fetches run one after another on a single background thread. A line whose fetch fails yields
     * no item, so no row without name or package is listed.
     */
    class GetDetailsTask extends AsyncTask<Void,Void,ArrayList<StoreItem>>{

        String[] packages;
        public GetDetailsTask(String[] apps) {
            this.packages = apps;
        }

        @Override
        protected  ArrayList<StoreItem> doInBackground(Void... params) {
            ArrayList<StoreItem> list = new ArrayList<>();
            for (String pack: packages){
                // getPlayStoreDetails never returns null, so getName is safe here even after a
                // failed fetch. It then logs null.
                StoreItem item = getPlayStoreDetails(pack);
                L.debug("name => " + item.getName() );
                if (item.getPackage() != null)
                    list.add(item);
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<StoreItem> list) {
            // Runs on the main thread, which lets setAdapter touch views.
            setAdapter(list);
        }
    }

    private StoreItem getPlayStoreDetails(final String pkg) {
        StoreItem item = new StoreItem();

        OkHttpClient httpClient = new OkHttpClient();
        // hl is the device language, for example "en", so the page and its title come back in that
        // language. The system property store.url points the fetch at another store host.
        String formatedString = String.format(System.getProperty("store.url", "https://play.google.com") + "/store/apps/details?id=%s&hl=%s", pkg, Locale.getDefault().getLanguage());
        L.debug("formedString => " + formatedString);

        try {
            URL url = new URL(formatedString);
            Request mRequest = new Request.Builder()
                    .url(url)
                    .build();
            Call mCall = httpClient.newCall(mRequest);
            okhttp3.Response mReponse = mCall.execute();
            // string() reads the whole body into memory and closes it.
            String html = mReponse.body().string();

            // title
            String title = "";
            // DOTALL lets .*? cross line breaks. The loop keeps the last match. The cut at the
            // last " - " turns "Wi-Fi Tool - Store" into "Wi-Fi Tool".
            final Matcher mTitle = Pattern.compile("<head>.*?<title id=\"main-title\">(.*?)</title>.*?</head>", Pattern.DOTALL).matcher(html);
            while (mTitle.find()) {
                title = mTitle.group(1);
            }
            L.debug(title);
            // A title without " - " is kept whole, and an empty title stays "".
            if (!Validator.isEmpty(title) && title.contains(" - "))
                title = title.substring(0, title.lastIndexOf(" - ")).trim();

            // icon
            String icon = "";
            // icon is reset for each cover-container block and then keeps that block's last src.
            // The result therefore comes from the last block, or is "" if that block has no src.
            final Matcher mIcon = Pattern.compile("<div class=\"cover-container\">(.*?)</div>", Pattern.DOTALL).matcher(html);
            while (mIcon.find()) {
                String entry = mIcon.group(1);
                final Matcher mImg = Pattern.compile("src=\"(.*?)\"", Pattern.DOTALL).matcher(entry);
                icon = "";
                while (mImg.find()) {
                    icon = mImg.group(1);
                }
            }

            L.debug(icon);
            // A bare host gets http://, a protocol-relative source the page's scheme; a full
            // address stays as it is.
            String full = icon.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? icon
                    : icon.startsWith("//") ? url.getProtocol() + ":" + icon : "http://" + icon;

            item.setName(title);
            item.setImage(full);
            // The package is set last, so it is present only when every earlier step completed
            // without an exception.
            item.setPackage(pkg);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }


    /**
     * Each call builds a new adapter around the given list. An empty list shows no rows, but the
     * progress bar is still hidden.
     */
    public void setAdapter(ArrayList<StoreItem> list){
        mAdapter = new RecylerAdapter(list);
        mRecyclerView.setAdapter(mAdapter);

        ((RecylerAdapter) mAdapter).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(StoreItem item) {
                openPlaystoreApp(item.getPackage());
            }
        });
        //hide progressbar
        rootView.findViewById(R.id.prgLoading).setVisibility(View.GONE);
    }

    /**
     * The market scheme comes first, with the web page as fallback.
     */
    private void openPlaystoreApp(final String pkg) {
        // Same fallback scheme as showAllApps, without the extra flags.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ pkg)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ pkg)));
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(StoreItem item);
    }

    /**
     * Keeps the list reference it is given and does not copy it.
     */
    public class RecylerAdapter extends RecyclerView.Adapter<RecylerAdapter.ViewHolder> {

        private List<StoreItem> mDataset;
        private OnItemClickListener listener;

        public RecylerAdapter(List<StoreItem> myDataset) {
            mDataset = myDataset;
        }

        public void setListener(OnItemClickListener listener){
            this.listener = listener;
        }

        public OnItemClickListener getListener(){
            return this.listener;
        }

        @Override
        public RecylerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.related_recyler_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder vholder, int position) {
            // The final item is captured by the row's click handler, so each row opens the package
            // it was bound with. The listener field is read at click time, so a later setListener
            // still takes effect.
            final  StoreItem item = mDataset.get(position);

            // The name may be "" when the page had no matching title.
            vholder.lblMenuText.setText(item.getName());
            imageLoader.displayImage(item.getImage(), vholder.imgMenuIcon);
            vholder.lytMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }


        /**
         * Caches the three views from related_recyler_item so binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView lblMenuText;
            LinearLayout lytMenuItem;
            ImageView imgMenuIcon;

            public ViewHolder(View v) {
                super(v);
                lytMenuItem = v.findViewById(R.id.lytMenuItem);
                lblMenuText = v.findViewById(R.id.lblMenuText);
                imgMenuIcon = v.findViewById(R.id.imgMenuIcon);
            }

        }
    }
}
