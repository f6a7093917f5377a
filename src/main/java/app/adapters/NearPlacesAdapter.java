/*
 * Feeds an ExpandableListView. Each group is an AuthUser whose header shows its name followed by
 * the nearplacestr text, plus an up or down arrow that follows the expanded state. A group's
 * children are DeliveryCharge entries, found in a map by the group's getId(), and each child row
 * shows the charge's name. Group and child ids are plain positions, and every child can be
 * selected.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.models.AuthUser;
import app.models.DeliveryCharge;

import com.landatia.bcvegcart.R;

import java.util.HashMap;
import java.util.List;

public class NearPlacesAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<AuthUser> groups;
    /**
     * Keyed by AuthUser.getId(). Every group must have an entry, because the child lookups call
     * methods on the result without a null check.
     */
    private HashMap<String, List<DeliveryCharge>> childrenByGroup;


    public NearPlacesAdapter( Context context, List<AuthUser> groups,
                                 HashMap<String, List<DeliveryCharge>> children, Activity activity) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose id has no map entry makes get return null, and calling size() on it throws
        // NullPointerException.
        return childrenByGroup.get(groups.get(groupPosition).getId()).size();
    }



    @Override
    public DeliveryCharge getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groups.get(groupPosition).getId()).get(childPosition);
    }
    @Override
    public AuthUser getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Ids are positions, which is consistent with hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }




    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (getGroup(groupPosition)).getName();
        // convertView is reused when the list supplies one. Inflating with a null parent means the
        // layout_ attributes on the XML root are not applied.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle+" "+context.getResources().getString(R.string.nearplacestr));

        final ImageView imageView = (ImageView) convertView
                .findViewById(R.id.arrowimg);

        // The arrow icon is set on every call because a reused header view still carries the icon
        // of the group it last showed.
        if (isExpanded){

            imageView
                    .setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);

        }
        else{

            imageView.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);

        }



        return convertView;
    }

    @Override
    public View getChildView(int groupPosition,  int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        AuthUser groupItem = getGroup(groupPosition);
        String childText = getChild(groupPosition,childPosition).getName();
         // Child rows reuse convertView in the same way, inflating list_item only when no view is
         // supplied.
         if( convertView==null) {
              LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

       TextView grpItem=(TextView)convertView.findViewById(R.id.lblListItem);
        grpItem.setText(childText);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child rows be selected, so child click listeners on the list can
        // fire.
        return true;
    }


}
