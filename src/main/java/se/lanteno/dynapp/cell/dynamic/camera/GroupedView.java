package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;

/**
 * A view that carries a group name for GroupMember. The name stays null until setGroup is called.
 */
public class GroupedView extends androidx.appcompat.widget.q implements GroupMember {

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
