/*
 * Index-based access to a sequence of content nodes, plus a JSON array view.
 */
package se.lanteno.dynapp.content;

import org.json.JSONArray;

public interface ContentArray {

    JSONArray toJsonArray();

    ContentNode get(int index);

    int size();
}
