/*
 * Pairs a label string with an int position in a script.
 */
package LorveDor.Ast2Game;

final class LabelEntry {
	public String label = null;
	public int position = 0;
	
	public LabelEntry(ScriptInterpreter si, String label, int position){
		this.label = label;
		this.position = position;
	}
}
