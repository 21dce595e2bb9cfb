/*
 * Shows a list in a dialog with no title, a transparent background and full width, in one of two
 * ways. The first constructor builds a fixed list of four gesture instructions and binds it
 * through Instructions_Adapter. The second constructor shows the caller's adapter and click
 * listener instead. Both constructors expect the layout to contain a ListView with id list.
 */
package com.cylalix.handycontroller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class CustomListDialog extends Dialog {

	// instructions items
	private List<Instruction_Entry> instructions;
	/**
	 * adapter and instructions are set only by the instructions constructor and stay null when the
	 * other constructor is used.
	 */
	private Instructions_Adapter adapter;
	private ListView list;
	private Context ctx;
	
	/*
	 * 	Instructions List Dialog Constructor
	 */
	public CustomListDialog(Context context, int layout) {
		super(context);
		ctx = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		instructions = getInstructionsList();
		adapter = new Instructions_Adapter(ctx, instructions);
		// findViewById looks inside the layout set just above; if the layout lacks R.id.list,
		// setAdapter fails with a null reference.
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
	}
	
	/*
	 * 	Media Apps List Dialog Constructor
	 */
	public CustomListDialog(Context context, int layout, ArrayAdapter<?> listAdapter,
			AdapterView.OnItemClickListener listItemListener) {
		super(context);
		ctx = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(listItemListener);
	}
	
	/*
	 * Fill specific items into instructions list
	 */
	private ArrayList<Instruction_Entry> getInstructionsList() {
		ArrayList<Instruction_Entry> instructions = new ArrayList<Instruction_Entry>();
		
		// Only this entry passes the extra explanation string. Instructions_Adapter shows the
		// explanation line only when getExplanation is not Integer.MIN_VALUE.
		instructions.add(new Instruction_Entry(R.string.one_move,
				R.string.sub_text_one_move_explanation, R.drawable.play_next_blue,
				R.string.sub_text_one_move, R.drawable.open_hand));
		instructions.add(new Instruction_Entry(R.string.two_moves,R.drawable.previous_blue,
				R.string.sub_text_two_moves, R.drawable.open_hand));
		instructions.add(new Instruction_Entry(R.string.hover,R.drawable.pause_blue,
				R.string.sub_text_hover, R.drawable.open_hand));
		instructions.add(new Instruction_Entry(R.string.hold,R.drawable.stop_blue,
				R.string.sub_text_hold, R.drawable.open_hand));
		
		return instructions;
	}	
}
