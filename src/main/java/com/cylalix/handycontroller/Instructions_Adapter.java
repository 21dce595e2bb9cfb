/*
 * Binds Instruction_Entry items to rows of the instructions_row layout. Each row gets a text, a
 * move-type icon, a sub-text and a gesture icon from the entry's resource ids. It also gets an
 * explanation line, shown only when the entry carries one.
 */
package com.cylalix.handycontroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class Instructions_Adapter extends ArrayAdapter<Instruction_Entry> {

	/**
	 * The same row layout is passed to ArrayAdapter and inflated in getView.
	 */
	private static final int rowLayout = R.layout.instructions_row;
	private Context context;
	
	public Instructions_Adapter(Context context, List<Instruction_Entry> objects) {
		super(context, rowLayout, objects);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Instruction_Entry instrEntry = getItem(position);
        
		// Inflate the row views
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused. Each row starts
        // from the layout's own state, so the explanation view needs no reset for entries without
        // one.
        View v = inflater.inflate(rowLayout, parent, false);
        TextView rowText = (TextView) v.findViewById(R.id.row_text);
        rowText.setText(instrEntry.getText());
        ImageView moveTypeIcon = (ImageView) v.findViewById(R.id.move_type_icon);
        // Icons are set as view backgrounds from drawable ids, not as image content.
        moveTypeIcon.setBackgroundResource(instrEntry.getMoveIcon_id());
        // Integer.MIN_VALUE marks an entry with no explanation. Any other value is used as a
        // string id and makes the explanation view visible.
        if(instrEntry.getExplanation() != Integer.MIN_VALUE) {
        	TextView rowExplanationText = (TextView) v.findViewById(R.id.row_explanation);
        	rowExplanationText.setText(instrEntry.getExplanation());
        	rowExplanationText.setVisibility(View.VISIBLE);
        }
        TextView rowSubText = (TextView) v.findViewById(R.id.row_sub_text);
        rowSubText.setText(instrEntry.getSubText());
        ImageView icon = (ImageView) v.findViewById(R.id.move_icon);
        icon.setBackgroundResource(instrEntry.getIcon_id());
        return v;
	}
}
