/*
 * Declares one callback through which cells receive a binding registry, action models and their
 * content node.
 */
package se.lanteno.dynapp.cell;

import java.util.List;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.content.ContentNode;

/**
* Items callback interface used by cells.
*/
public interface ItemsCallback {
    void onItemsLoaded(BindingRegistry registry, List<ActionModel> items, ContentNode content);
}
