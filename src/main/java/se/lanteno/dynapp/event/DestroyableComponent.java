/*
 * Startable component that can receive content and be destroyed.
 */
package se.lanteno.dynapp.event;

import se.lanteno.dynapp.content.ContentNode;

public interface DestroyableComponent extends Startable {
    void setContent(ContentNode viewState);
    void destroy();
}
