/*
 * Lists filters in a RecyclerView with a preview image, a display name and a get/apply button.
 * Binding loads the preview from a bundled resource or the cover URL, then resolves the name.
 * Built-in filters take it from a string resource. Other filters take it from a description JSON
 * read from local storage or, when that file is absent, fetched through FilterDescLoader, saved to
 * storage and applied on the UI thread. The resolved FilterDesc is stored on the item, which is
 * tagged onto the row and button so that onClick can hand it to the FeedClickListener.
 */
package com.ralderex.app.market.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralderex.app.R;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.utils.FilterNameUtils;
import com.lionmobi.cfilter.data.desc.FilterDesc;
import com.lionmobi.cfilter.data.desc.FilterDescLoader;
import com.lionmobi.cfilter.utils.ScreenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private List<FilterItem> items = new ArrayList<FilterItem>();
    private Context context;
    private int screenWidth;
    private FeedClickListener listener;
    private String filterLanguage;

    public FeedFilterAdapter(Context context, List<FilterItem> datas, String... language) {
        this.context = context;
        // Holds the caller's list itself, not a copy.
        this.items = datas;
        // Only the first optional language is kept. With none given, or an empty one, names are
        // looked up under "en".
        if (language != null && language.length > 0) {
            this.filterLanguage = language[0];
        }
    }

    public void BindFeedViewHolder(final FeedViewHolder holder, int position) {
        final FilterItem filterItem = items.get(position);
        // The row's tag is set to this item before any loading starts. The download callback
        // compares against this tag to detect a recycled row, so it must be set first.
        holder.itemView.setTag(filterItem);
        holder.button.setTag(filterItem);
        holder.button.setOnClickListener(this);
        holder.itemView.setOnClickListener(this);
        // The placeholder name shows until a name is resolved, and it stays if resolution fails.
        String filterDisplayName = "...";
        holder.nameView.setText(filterDisplayName);
        // An item with no name keeps the placeholder and gets no preview or button update.
        if (filterItem.name != null) {
            try {
                // Built-in filters take their preview from a bundled resource; the others load it
                // from coverUrl.
                if (filterItem.builtIn) {
                    //Glide load
                    int resId = FilterNameUtils.FilterEffect2Res(filterItem.name);
                    // FilterEffect2Res maps the filter name to a bundled image; the placeholder
                    // shows while it loads.
                    Glide.with(context)
                            .load(resId)
                            .centerCrop()
                            .placeholder(R.drawable.default_effect_photo)
                            .into(holder.image);
                } else {
                    Glide.with(context)
                            .load(Uri.parse(filterItem.coverUrl))
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.default_effect_photo)
                            .into(holder.image);
                }

                // Only a filter that is neither downloaded nor built-in gets the "get" label. Both
                // branches use the same background and colour.
                if (!filterItem.downloaded && !filterItem.builtIn) {
                    holder.button.setBackgroundResource(R.drawable.btn_white_4dp);
                    holder.button.setText(R.string.market_get_detail);
                    holder.button.setTextColor(context.getResources().getColor(R.color.main_blue));
                } else {
                    holder.button.setBackgroundResource(R.drawable.btn_white_4dp);
                    holder.button.setText(R.string.apply_txt);
                    holder.button.setTextColor(context.getResources().getColor(R.color.main_blue));
                }
            } catch (Exception e) {
                // Any failure in the preview or button setup is only printed, and the name step
                // below still runs.
                e.printStackTrace();
            }
            if (filterItem.builtIn) {
                Log.d("jsmith", "inappDescFile.Start");
                try {
                    // The ".filter" suffix is removed before the name is mapped to a string
                    // resource, e.g. "x.filter" becomes "x". A failed lookup leaves the
                    // placeholder in place.
                    filterDisplayName = context.getString(FilterNameUtils.FilterType2Name(filterItem.name.replace(".filter", "")));
                    holder.nameView.setText(filterDisplayName);
                    holder.itemView.setTag(filterItem);
                    holder.button.setTag(filterItem);
                } catch (Exception e) {
                    Log.d("jsmith", "inappDescFile.Exception");
                    e.printStackTrace();
                }
            } else {
                // The description path is derived from the filter name, and whether that file
                // exists decides between the local read and the download.
                File descFile = new File(MediaFileUtils.getDescFileByTypeCode(context, filterItem.name));
                if (descFile.exists()) {
                    InputStreamReader reader = null;
                    try {
                        reader = new InputStreamReader(new FileInputStream(descFile), "utf-8");

                        BufferedReader bufferedReader = new BufferedReader(reader);
                        StringBuffer buffer = new StringBuffer();
                        String line;
                        // readLine drops line breaks, so all lines are joined into one string
                        // before the JSON is parsed.
                        while ((line = bufferedReader.readLine()) != null) {
                            buffer.append(line);
                        }
                        reader.close();
                        JSONObject jsonObject = new JSONObject(buffer.toString());
                        FilterDesc desc = FilterDescLoader.buildBean(filterItem.name, jsonObject);
                        // filter_none stays only when the language lookup below throws; otherwise
                        // its result replaces it. The cast requires the context to be an Activity.
                        filterDisplayName = ((Activity) context).getString(R.string.filter_none);
                        try {
                            String useLanguage = (filterLanguage != null && !"".equals(filterLanguage)) ? filterLanguage : "en";
                            filterDisplayName = desc.names.get(useLanguage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.nameView.setText(filterDisplayName);

                        // Storing desc on the item lets it reach the click listener through the
                        // view tags.
                        filterItem.desc = desc;
                        holder.itemView.setTag(filterItem);
                        holder.button.setTag(filterItem);

                    } catch (FileNotFoundException e) {
                        // Read and parse errors are only printed. The row keeps the placeholder
                        // name and the item's desc is left unchanged.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no local file, the loader fetches the description by name and descUrl
                    // and reports back through this callback.
                    FilterDescLoader.getInstance()
                            .getFieldsByType(filterItem.name, filterItem.descUrl, new FilterDescLoader.FilterDescCallback() {
                                @Override
                                public void buildFailed(String message) {
                                    // On failure only a log line is written, and the row keeps the
                                    // placeholder name.
                                    Log.d("jsmith", "downloadDescFile failed! (msg:" + message + ")");
                                }

                                @Override
                                public void buildFinished(final FilterDesc filterDesc, final JSONObject jobject, String fileName) {
                                    // Only a non-empty JSON object is saved, into the description
                                    // directory under the file name the loader reports.
                                    if (jobject != null && jobject.length() > 0) {
                                        MediaFileUtils.writeTxtFile(jobject.toString(),
                                                MediaFileUtils.getFilesDirForFilterDescription(context), fileName);
                                    }
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            // A row recycled for another item meanwhile keeps
                                            // that item; the file written above serves this one
                                            // on its next bind.
                                            if (holder.itemView.getTag() != filterItem) {
                                                return;
                                            }
                                            String filterDisplayName = ((Activity) context).getString(
                                                    R.string.filter_none);
                                            try {
                                                String useLanguage = (filterLanguage != null && !"".equals(
                                                        filterLanguage)) ? filterLanguage : "en";
                                                filterDisplayName = filterDesc.names.get(useLanguage);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            holder.nameView.setText(filterDisplayName);
                                            // The fetched description is attached to the item just
                                            // as in the local-file branch, so click handlers see
                                            // the same data either way.
                                            filterItem.desc = filterDesc;
                                            holder.itemView.setTag(filterItem);
                                            holder.button.setTag(filterItem);
                                            Log.d("jsmith", "--------  load online  --------");
                                        }
                                    });
                                }
                            });
                }
            }
        }
    }

    public FeedViewHolder CreateFeedViewHolder(ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_feed_filter_item, parent, false);

        screenWidth = ScreenUtils.getScreenPix(context).widthPixels;
        return new FeedViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single constant type is returned.
        return 1001;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BindFeedViewHolder((FeedViewHolder) holder, position);
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        Button button;
        TextView nameView;
        ImageView image;

        public FeedViewHolder(View view) {
            super(view);
            button = (Button) view.findViewById(R.id.feed_item_btn);
            nameView = (TextView) view.findViewById(R.id.feed_item_name);
            image = (ImageView) view.findViewById(R.id.feed_item_drawee);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CreateFeedViewHolder(parent);
    }

    @Override
    public void onClick(View v) {
        // The tag holds the item bound to this view, and isApply is true only when the tapped view
        // is the button (feed_item_btn). Exceptions are printed and swallowed.
        try {
            if (listener != null) {
                listener.onItemClick(v, (FilterItem) v.getTag(),
                        v.getId() == R.id.feed_item_btn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives the tapped view, its FilterItem (with desc set once it has been resolved) and
     * whether the button was the tapped view.
     */
    public interface FeedClickListener {
        public void onItemClick(View v, FilterItem data, boolean isApply);
    }

    /**
     * Replaces any earlier listener; null silences clicks because onClick checks for it.
     */
    public void setFeedClickListener(FeedClickListener listener) {
        this.listener = listener;
    }
}
