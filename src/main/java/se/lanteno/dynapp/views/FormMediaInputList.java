/*
 * Shows captured media records from a JSONArray as a vertical list: each row has a label,
 * duration, size, thumbnail and a remove button. The outer view creates one private adapter in its
 * constructor, and each public setter forwards to it by casting getAdapter(). Clicks on the remove
 * button and on the thumbnail are reported to a RecordActionListener with the row's bound
 * position. Theme colors are read when rows are created, so setThemeColors has to come before the
 * list is first filled. The listener has to be set before the first click.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;

/**
 * Show a list of captured media items.
 */
public class FormMediaInputList extends RecyclerView {

    public static final String TAG = FormMediaInputList.class.getSimpleName();

    /**
     * Holds the records and the theme values that every row is styled with; it starts with an
     * empty array.
     */
    private static class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.RecordViewHolder> {
        private ThemeManager theme;

        /**
         * Resolved from colorKey in configure, and used for the bottom border, the divider and the
         * text color.
         */
        private int secondaryColor;

        /**
         * Holds the activeColorKey argument of configure; applyTheme uses it to pick the font of
         * the three text views.
         */
        private String colorKey;
        private int primaryColor;

        private JSONArray records = new JSONArray();

        /**
         * setSelectedIndex redraws the rows at the old and the new value of this index.
         */
        private int selectedIndex = 0;
        /**
         * -1 means rows load their thumbnail from the record's path; any other value makes every
         * row show this resource instead.
         */
        private int placeholderRes = -1;

        private boolean videoMode;
        private RecordActionListener listener;

        private class RecordViewHolder extends RecyclerView.ViewHolder {
            /**
             * NO_POSITION until the first bind. The click listeners read it at click time, so a
             * recycled holder reports its latest bound position.
             */
            private int position = RecyclerView.NO_POSITION;

            private final ImageView thumbView;
            private final ImageView removeView;
            private final TextView labelView, durationView, sizeView;
            private final View dividerView;

            RecordViewHolder(View itemView) {
                super(itemView);

                thumbView = itemView.findViewById(R.id.record_thumb);
                removeView = itemView.findViewById(R.id.remove_button);
                labelView = itemView.findViewById(R.id.capture_label);
                durationView = itemView.findViewById(R.id.capture_duration);
                sizeView = itemView.findViewById(R.id.capture_size);
                dividerView = itemView.findViewById(R.id.divider);

                removeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemove(position);
                    }
                });

                thumbView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPreview(position);
                    }
                });
            }

            /**
             * A null duration hides the divider, so no separator sits between a missing duration
             * and the size.
             */
            public void bindDuration(String duration) {
                durationView.setText(duration);

                if (duration == null) {
                    dividerView.setVisibility(View.GONE);
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                }
            }

            /**
             * In video mode Glide loads a bitmap from the path part of the URI; otherwise the
             * image view loads the URI directly. The padding is reset because showPlaceholder may
             * have padded this recycled holder.
             */
            public void bindThumbnail(String uri) {
                if (videoMode) {
                    Glide.with(thumbView.getContext())
                        .asBitmap()
                        .load(Uri.parse(uri).getPath())
                        .into(thumbView);
                } else {
                    thumbView.setImageURI(Uri.parse(uri));
                }

                thumbView.setBackgroundColor(Color.GRAY);
                thumbView.setPadding(0, 0, 0, 0);
            }

            public void bindLabel(String label) {
                labelView.setText(label);
            }

            public void bindPosition(int position) {
                this.position = position;
            }

            public void bindSize(String size) {
                sizeView.setText(size);
            }

            public void applyTheme(ThemeManager theme, String colorKey, int color) {
                theme.applyFont(labelView, colorKey);
                labelView.setTextColor(color);

                theme.applyFont(durationView, colorKey);
                durationView.setTextColor(color);

                theme.applyFont(sizeView, colorKey);
                sizeView.setTextColor(color);
            }

            /**
             * Shows the placeholder with 6 dp padding on each side; bindThumbnail removes that
             * padding again.
             */
            public void showPlaceholder() {
                thumbView.setImageResource(placeholderRes);
                thumbView.setBackgroundColor(Color.GRAY);

                final int padding = UiHelper.dpToPxRounded(thumbView.getContext(), 6);

                thumbView.setPadding(padding, padding, padding, padding);
            }
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            // The position is stored before reading JSON, so clicks stay correct even when the
            // record can't be read. In that case the row keeps the content it had from recycling.
            holder.bindPosition(position);

            try {
                final JSONObject rec = records.getJSONObject(position);

                holder.bindLabel(rec.optString("label"));
                // isNull is true for a missing key and for a JSON null, and both give a null
                // duration.
                holder.bindDuration(rec.isNull("duration") ? null : rec.optString("duration"));
                holder.bindSize(rec.optString("size"));

                if (placeholderRes == -1) {
                    holder.bindThumbnail(rec.optString("path"));
                } else {
                    holder.showPlaceholder();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not read record", e);
            }
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(R.layout.formmediainputlist_item, parent, false);

            // Colors are applied only when a row view is created, so calling configure later does
            // not restyle rows that already exist.
            itemView.findViewById(R.id.labelborderleft).setBackgroundColor(primaryColor);
            itemView.findViewById(R.id.labelborderbottom).setBackgroundColor(secondaryColor);
            itemView.findViewById(R.id.divider).setBackgroundColor(secondaryColor);

            final RecordViewHolder holder = new RecordViewHolder(itemView);

            holder.applyTheme(theme, colorKey, secondaryColor);

            return holder;
        }

        @Override
        public int getItemCount() {
            // Passing null to setRecords gives an empty list instead of a crash.
            return records == null ? 0 : records.length();
        }

        @Override
        public int getItemViewType(int position) {
            return 3;
        }

        public void setItemListener(RecordActionListener listener) {
            this.listener = listener;
        }

        public void configure(ThemeManager theme, String colorKey, String activeColorKey, int primaryColor) {
            this.theme = theme;
            this.colorKey = activeColorKey;
            this.primaryColor = primaryColor;
            // The color is resolved once, here, from colorKey; the stored key is the active one.
            this.secondaryColor = theme.getColor(colorKey);
        }

        public void setVideoMode(boolean videoMode) {
            this.videoMode = videoMode;
        }

        public void setRecords(JSONArray array) {
            // Keeps the caller's array and redraws all rows; later edits to that array show only
            // after another notify.
            records = array;
            notifyDataSetChanged();
        }

        public void setSelectedIndex(int index) {
            final int oldIndex = selectedIndex;

            selectedIndex = index;
            // Both rows are notified, so the old row and the new row are redrawn.
            notifyItemChanged(oldIndex);
            notifyItemChanged(selectedIndex);
        }

        public void setPlaceholderRes(int placeholderRes) {
            // No notify here; the change shows only in rows bound afterwards.
            this.placeholderRes = placeholderRes;
        }
    }

    public FormMediaInputList(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupRecycler();
    }

    private void setupRecycler() {
        final RecordListAdapter adapter = new RecordListAdapter();

        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        setAdapter(adapter);
    }

    public void setSelectedPosition(int index) {
        final RecordListAdapter adapter = (RecordListAdapter) getAdapter();
        adapter.setSelectedIndex(index);
    }

    public void setPlaceholderRes(int placeholderRes) {
        ((RecordListAdapter) getAdapter()).setPlaceholderRes(placeholderRes);
    }

    public void setItemSelectedListener(RecordActionListener listener) {
        final RecordListAdapter adapter = (RecordListAdapter) getAdapter();
        adapter.setItemListener(listener);
    }

    public void setUriIsVideo(boolean videoMode) {
        final RecordListAdapter adapter = (RecordListAdapter) getAdapter();
        adapter.setVideoMode(videoMode);
    }

    public void setThemeColors(ThemeManager theme, String colorKey, String activeColorKey, int primaryColor) {
        ((RecordListAdapter) getAdapter()).configure(theme, colorKey, activeColorKey, primaryColor);
    }

    public void setRecords(JSONArray records) {
        ((RecordListAdapter) getAdapter()).setRecords(records);
    }

    /**
     * Positions are the adapter positions recorded when each row was last bound.
     */
    public interface RecordActionListener {
        void onRemove(int position);

        void onPreview(int position);
    }
}
