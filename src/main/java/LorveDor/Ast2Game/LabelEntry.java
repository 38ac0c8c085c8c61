package LorveDor.Ast2Game;

final class LabelEntry {
	public String label = null;
	public int index = 0;
	
	/**
	 * The interpreter argument is not stored.
	 */
	public LabelEntry(ScriptInterpreter si, String label, int index){
		this.label = label;
		this.index = index;
	}
}
