package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;

/**
 * A view that carries a group name, marked as a group member by MapMarkerTag. The name stays null until setGroup is called.
 */
public class GroupedView extends androidx.appcompat.widget.AppCompatRadioButton implements MapMarkerTag {

    private String group;

    public GroupedView(Context context) {
        super(context);
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
