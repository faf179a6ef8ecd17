/*
 * Form field view that maps a configurable numeric range onto a SeekBar, shows a title and the
 * current value, and picks a styled description text for that value from a configured list of
 * ranges. init reads maxvalue, minvalue and stepvalue and scales the range by 1/stepvalue into
 * whole seekbar steps. It also parses the descriptions array into SliderOption entries. User drags
 * are forwarded as raw progress to the StepperField state. setDisplayValue and setDisplayProgress
 * are the listener callbacks through which the shown value and the seekbar position are updated.
 * init must run before attachToForm, which reads the stored config.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import timber.log.Timber;

public class InputSlider extends RelativeLayout implements FormFieldView, StepperField.StepperFieldListener, SeekBar.OnSeekBarChangeListener {

    private TextView titleView;
    private TextView labelView;
    private SeekBar seekBar;
    private TextView descriptionView;

    /**
     * These bounds are read from config and then multiplied by 1/stepValue in scaleRange, so after
     * init they are in seekbar steps rather than config units.
     */
    private int minValue;
    private int maxValue;
    /**
     * Size of one seekbar step in config units; it is 1.0 when not configured.
     */
    private double stepValue;

    private JSONObject config;

    /**
     * One description entry: the text shown when the current value falls in [minBound, maxBound],
     * plus the theme keys used to style it.
     */
    private static class SliderOption {

        private String text;
        private Double minBound;
        private Double maxBound;
        private boolean isDefault;
        private String key;
        private String font;
        private String color;
        private String background;

        public static SliderOptionBuilder builder() {
            return new SliderOptionBuilder();
        }

        /**
         * When key is set, it replaces both the colour key and the font key, so a single theme key
         * can style the whole description.
         */
        public String getColor() {
            return key == null ? color : key;
        }

        public String getFont() {
            return key == null ? font : key;
        }

        /**
         * Both bounds are inclusive. For example, bounds 0 and 5 match 0, 2.5 and 5, but not 5.1.
         */
        public boolean matches(double value) {
            return minBound != null && value >= minBound
                    && maxBound != null && value <= maxBound;
        }

        private SliderOption(SliderOptionBuilder builder) {
            this.text = builder.text;
            this.minBound = builder.minBound;
            this.maxBound = builder.maxBound;
            this.isDefault = builder.isDefault;
            this.key = builder.key;
            this.font = builder.font;
            this.color = builder.color;
            this.background = builder.background;
        }

        private static final class SliderOptionBuilder {
            private String text;
            /**
             * These are primitive doubles, so a bound that is never set, or cannot be parsed,
             * stays 0.0. It is then boxed as 0.0 in the built option and is never null.
             */
            private double minBound;
            private double maxBound;
            private boolean isDefault;
            private String key;
            private String font;
            private String color;
            private String background;

            public SliderOption build() { return new SliderOption( this);
            }

            public SliderOptionBuilder setBackground(String background) {
                this.background = background;
                return this;
            }

            public SliderOptionBuilder setColor(String color) {
                this.color = color;
                return this;
            }

            public SliderOptionBuilder setDefault(boolean isDefault) {
                this.isDefault = isDefault;
                return this;
            }

            public SliderOptionBuilder setFont(String font) {
                this.font = font;
                return this;
            }

            public SliderOptionBuilder setKey(String key) {
                this.key = key;
                return this;
            }

            public SliderOptionBuilder setText(String text) {
                this.text = text;
                return this;
            }

            /**
             * A parse failure is only logged, and the bound keeps its previous value (0.0 unless
             * it was set before).
             */
            public SliderOptionBuilder setMaxValue(String maxValue) {
                if (maxValue != null) {
                    try {
                        this.maxBound = Double.parseDouble(maxValue);
                    } catch (NumberFormatException e) {
                        Timber.d("Description has no valid max value.");
                    }
                }

                return this;
            }

            public SliderOptionBuilder setMinValue(String minValue) {
                if (minValue != null) {
                    try {
                        this.minBound = Double.parseDouble(minValue);
                    } catch (NumberFormatException e) {
                        Timber.d("Description has no valid min value.");
                    }
                }

                return this;
            }
        }
    }

    public static class InputSliderFactory implements FieldType {

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            View view = inflater.inflate(LayoutIds.INPUT_SLIDER, parent, false);
            return view;
        }

        @Override
        public FormField createField(Context context, JSONObject json, ContentNode node, FormContext formContext) {
            StepperField field = new StepperField(context, json, node);
            return field;
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("inputslider");
        }
    }

    /**
     * Starts empty, so findDescription finds nothing when no descriptions array is configured.
     */
    private Set<SliderOption> descriptions = new HashSet<>();

    private StepperField fieldState;

    public InputSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Length of the seekbar in steps; progress runs from 0 up to this value. For example, scaled
     * bounds 0 and 20 give 20.
     */
    private int getMax() {
        return maxValue - minValue;
    }

    /**
     * For example, a stepValue of 0.5 gives 2, so each config unit becomes two seekbar steps.
     */
    private double getMultiplier() {
        return 1 / stepValue;
    }

    /**
     * Parses the display text as a double and scans every option. A matching range wins over the
     * default. If several options match, or several are marked default, the one seen last in
     * HashSet iteration order is used, and that order is unspecified. Returns null when nothing
     * matches and no default exists, and throws NumberFormatException for non-numeric text.
     */
    private SliderOption findDescription(String text) {
        SliderOption description = null;
        SliderOption defaultDescription = null;
        double value = Double.parseDouble(text);

        for (SliderOption option : descriptions) {
            if (option.matches(value)) {
                description = option;
            }

            if (option.isDefault) {
                defaultDescription = option;
            }
        }

        return description == null ? defaultDescription : description;
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.INPUT_SLIDER_CONTENT, this, true);

        // The layout's LABEL view holds the title and its VALUE view shows the current value, so
        // these field names differ from the ids.
        titleView = (TextView) findViewById(ViewIds.LABEL);
        labelView = (TextView) findViewById(ViewIds.VALUE);
        seekBar = (SeekBar) findViewById(ViewIds.SEEK_BAR);
        descriptionView = (TextView) findViewById(ViewIds.DESCRIPTION);
    }

    /**
     * An entry that fails to parse, such as one without a label, is logged and skipped; the
     * remaining entries are still returned.
     */
    private Set<SliderOption> parseDescriptions(JSONArray descriptionsArray, ContentNode contentNode) {
        Set<SliderOption> sliderOptions = new HashSet<>();

        for (int i = 0; i < descriptionsArray.length(); i++) {
            try {
                JSONObject json = descriptionsArray.getJSONObject(i);
                SliderOption.SliderOptionBuilder builder = SliderOption.builder();

                String rawLabel = json.getString("label");
                String label = BindingResolver.resolveTextFromString(getContext(), rawLabel, contentNode);
                builder.setText(label);
                // optString with a null fallback passes null when the key is missing, and the
                // builder then leaves the bound at 0.0.
                builder.setMinValue(json.optString("minvalue", null));
                builder.setMaxValue(json.optString("maxvalue", null));
                builder.setDefault(json.optBoolean("default", false));
                builder.setKey(json.optString("key", null));
                builder.setFont(json.optString("font", "formText"));
                builder.setColor(json.optString("color", "formText"));
                builder.setBackground(json.optString("background", "inputBackground"));

                sliderOptions.add(builder.build());
            } catch (JSONException e) {
                Timber.e(e, "Invalid description configuration.");
            }
        }

        return sliderOptions;
    }

    /**
     * The cast truncates toward zero. For example, a max of 10 with a stepValue of 0.3 gives 10 ×
     * 3.33… = 33.33, which is stored as 33, and a min of -5 gives -16.66, stored as -16.
     */
    private void scaleRange() {
        maxValue = (int) (maxValue * getMultiplier());
        minValue = (int) (minValue * getMultiplier());
    }

    /**
     * A NumberFormatException from parsing the value is caught and logged, and the previous
     * description stays on screen.
     */
    private void updateDescription(String value) {
        try {
            if (descriptions == null) {
                return;
            }

            SliderOption description = findDescription(value);
            // When no option applies, the old text and styling remain unchanged.
            if (description != null) {
                descriptionView.setText(description.text);
                // The theme is looked up from the context on every update, because this view keeps
                // no ThemeManager of its own.
                ThemeManager manager = ThemeManager2.getTheme(getContext());
                descriptionView.setTextColor(manager.getColor(description.getColor()));
                manager.applyFont(descriptionView, description.getFont());
                manager.setBackground(getContext(), descriptionView, description.background);
            }
        } catch(NumberFormatException e) {
            Timber.e(e, "Could not update description.");
        }
    }

    @Override
    public void attachToForm(ThemeManager manager) {
        // The title and the value label read the same labelColor and labelFont keys and differ
        // only in their defaults, so a configured key styles both views the same way.
        String titleColorKey = config.optString("labelColor", "formText");
        int titleColor = manager.getColor(titleColorKey);
        titleView.setTextColor(titleColor);

        String titleFontKey = config.optString("labelFont", "formText");
        manager.applyFont(titleView, titleFontKey);

        String labelColorKey = config.optString("labelColor", "itemLabel");
        int labelColor = manager.getColor(labelColorKey);
        labelView.setTextColor(labelColor);

        String labelFontKey = config.optString("labelFont", "itemLabel");
        manager.applyFont(labelView, labelFontKey);
    }

    @Override
    public void setDisplayValue(String value) {
        labelView.setText(value);
        updateDescription(value);
    }

    @Override
    public void setDisplayProgress(int progress) {
        // SeekBar.setProgress triggers onProgressChanged when the position actually changes, and
        // that callback forwards the progress to fieldState again.
        seekBar.setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // Raw progress, from 0 to getMax in steps, is passed on whether the change came from the
        // user or from code; the third argument is not checked.
        if (fieldState != null) {
            fieldState.setProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing.
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        this.config = config;
        // With the defaults the range is 0 to 100 with a step of 1, so progress equals the value.
        this.maxValue = config.optInt("maxvalue", 100);
        this.minValue = config.optInt("minvalue", 0);
        this.stepValue = config.optDouble("stepvalue", 1.0);

        // This must run after the three values above are read and before setMax, because getMax
        // uses the scaled bounds.
        scaleRange();

        seekBar.setMax(getMax());
        seekBar.setOnSeekBarChangeListener(this);

        String rawLabel = config.optString("label", "");
        String label = FieldBindingRegistry.resolveValue(getContext(), rawLabel, contentNode);
        titleView.setText(label);

        try {
            // A missing descriptions array throws here and is logged, which leaves the empty set
            // from the field initializer.
            JSONArray descriptionsArray = config.getJSONArray("descriptions");
            this.descriptions = parseDescriptions(descriptionsArray, contentNode);
        } catch (JSONException e) {
            Timber.d("No descriptions configured.");
        }
    }

    @Override
    public void setFieldState(FormField field) {
        fieldState = (StepperField) field;
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }
}
