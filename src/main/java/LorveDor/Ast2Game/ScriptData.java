/*
 * Loads one script resource from /script/<path> into three arrays: int codes, string names and int
 * jumps. It also keeps the path and the instruction position for the interpreter.
 */
package LorveDor.Ast2Game;

import java.io.DataInputStream;

import unnamed.StreamUtil;

public final class ScriptData {

	public int[] codes;
	public String[] names;
	public int[] jumps;

	/**
	 * The instruction pointer: the index in jumps of the current instruction's opcode.
	 */
	public int position = 0;
	public String path = null;
	
	public ScriptData(String path) {
		this.path = path;
		this.load(path);
	}
	
	/**
	 * Drops the three arrays; path and position are kept.
	 */
	public final void release(){
		codes = null;
		names = null;
		jumps = null;
	}

	private void load(String filepath) {
		DataInputStream dis = new DataInputStream(filepath.getClass().getResourceAsStream("/script/" + filepath));

		// Format: int version 1, then the string Ast2, then one skipped int, then each array as an
		// int count followed by its entries.
		try {
			int i = dis.readInt();
			if (1 != i) {
				System.out.println("the ver error");
				throw new Exception();
			}

			String name = StreamUtil.readString(dis);
			if (!name.equals("Ast2")) {
				System.out.println("the author error");
				throw new Exception();
			}

			// unused value
			dis.readInt();

			i = dis.readInt();

			//-- codes
			this.codes = new int[i];
			for (int j = 0; j < i; j++) {
				this.codes[j] = dis.readInt();
			}

			//-- Names
			i = dis.readInt();
			this.names = new String[i];
			for (int j = 0; j < i; j++) {
				this.names[j] = StreamUtil.readString(dis);
			}

			//-- jumps
			i = dis.readInt();
			this.jumps = new int[i];
			for (int j = 0; j < i; j++) {
				this.jumps[j] = dis.readInt();
			}

			dis.close();
		} catch (Exception ex) {

			// On any failure, arrays not yet reached stay null and the stream is closed.
			String msg = "not enough memory error:" + filepath;
			System.out.println(msg);
			ex.printStackTrace();

			try { 
				dis.close(); 
			} catch (Exception ex1) { 
				
			}
		}
	}
}
