/*
 * Callback receiving a collection event together with the item it addressed.
 */
package se.lanteno.dynapp.event;

import se.lanteno.dynapp.content.ContentNode;

public interface CollectionListener {
    void onCollect(Event event, ContentNode view);
}
