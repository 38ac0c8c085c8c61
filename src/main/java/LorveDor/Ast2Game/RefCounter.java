/*
 * Wraps a ScriptData with a reference count that starts at one.
 */
package LorveDor.Ast2Game;

final class RefCounter {
	
	public ScriptData script = null;
	public int refs = 0;
	
	public RefCounter(ScriptInterpreter si, ScriptData sc) {
		script = sc;
		addRef();
	}
	
	public final void addRef() {
		refs++;
	}
}
