/*
 * Subscriber, built through a Builder, that ties a view to an attribute and an expected value. On
 * any event it passes that pair to the view's onValuesChanged, ignoring the event itself. It can
 * also check whether a set of item indices covers every array item whose attribute equals the
 * expected value.
 */
package se.lanteno.dynapp.event;

import java.util.ArrayList;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.KeyValueListener;

public class ViewStateSubscriber implements Subscriber {

    private final KeyValueListener view;
    private final String key;
    private final String attribute;
    private final String expectedValue;

    public String getKey() {
        return key;
    }

    /**
     * Collects the indices of items whose attribute equals expectedValue and checks that itemIds
     * contains them all; extra ids are allowed. With values "a","b","a" and expected "a", ids
     * [0,1,2] give true and [0] gives false; no matches gives true.
     */
    public boolean containsMatchingItems(ContentArray array, ArrayList<Integer> itemIds) {
        ArrayList<Integer> containItems = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ContentNode item = array.get(i);
            String currentValue = item.getString(attribute);
            if (expectedValue.equals(currentValue)) {
                containItems.add(i);
            }
        }
        return itemIds.containsAll(containItems);
    }

    @Override
    public void onEvent(Event event) {
        view.onValuesChanged(attribute, expectedValue);
    }

    private ViewStateSubscriber(Builder builder) {
        view = builder.view;
        key = builder.key;
        attribute = builder.attribute;
        expectedValue = builder.expectedValue;
    }

    public static final class Builder {

        private KeyValueListener view;
        private String key;
        private String attribute;
        private String expectedValue;

        public ViewStateSubscriber build() {
            return new ViewStateSubscriber(this);
        }

        public Builder setAttribute(String attribute) {
            this.attribute = attribute;
            return this;
        }

        public Builder setView(KeyValueListener view) {
            this.view = view;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setExpectedValue(String expectedValue) {
            this.expectedValue = expectedValue;
            return this;
        }
    }
}
