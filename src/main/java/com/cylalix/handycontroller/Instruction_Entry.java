/*
 * Holds the resource ids for one instructions row. A constructor sets the five ids once and the
 * getters only read them back; there are no setters, so an entry never changes after it is built.
 */
package com.cylalix.handycontroller;

/**
 * One row of the instructions list. Every value is a resource id; an entry built without an
 * explanation gives Integer.MIN_VALUE for it.
 */
public class Instruction_Entry {

	private int text;
	private int explanation;
	private int moveIcon_id;
	private int subText;
	private int icon_id;

	public Instruction_Entry(int text, int explanation, int moveIcon_id, int subText, int icon_id) {
		this.text = text;
		this.explanation = explanation;
		this.moveIcon_id = moveIcon_id;
		this.subText = subText;
		this.icon_id = icon_id;
	}

	public Instruction_Entry(int text, int moveIcon_id, int subText, int icon_id) {
		// Delegates so the field assignments live in one place. Code that reads getExplanation can
		// compare the result with Integer.MIN_VALUE to tell that no explanation was given before
		// it uses the value as a resource id.
		this(text, Integer.MIN_VALUE, moveIcon_id, subText, icon_id);
	}

	public int getText() {
		return text;
	}

	public int getExplanation() {
		return explanation;
	}

	public int getMoveIcon_id() {
		return moveIcon_id;
	}

	public int getSubText() {
		return subText;
	}

	public int getIcon_id() {
		return icon_id;
	}
}
