/*
 * Holds the shared game state. It reads seven header ints from the /GM.gmp resource and sizes the
 * entity, actor, effect and item stores from header entries 2, 3, 1 and 5, then builds the camera,
 * stat table, HUD and MIDI player. GameCanvas reaches its camera, music player and frameDelay
 * every frame, and reset() tears the stores down and rebuilds them from the same header.
 */
package LorveDor.Ast2Game;

import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import unnamed.ActionPlayer;
import unnamed.ActorStore;
import unnamed.Camera;
import unnamed.EffectBank;
import unnamed.EntityStore;
import unnamed.HudPanel;
import unnamed.ItemTable;
import unnamed.MidiPlayer;
import unnamed.PhoneConfig;
import unnamed.RoleIndex;
import unnamed.StatTable;

public final class GameContext {

	public PhoneConfig phone;
	
	/**
	 * Milliseconds per frame: GameCanvas.waitFrame sleeps to fill this interval, and the load
	 * script is repainted at most once per interval.
	 */
	public int frameDelay = 80;

	/**
	 * Seven ints from /GM.gmp; this class reads only entries 1, 2, 3 and 5, as store sizes.
	 */
	public int[] header = new int[7];

	public Camera camera;
	public ItemTable items;
	public ActorStore roles;
	public EffectBank maps;
	public EntityStore actors;
	public MidiPlayer music;
	public StatTable palette;
	public HudPanel hud;

	/**
	 * Role collision rules read by Role.move and Role.isBlocked; nothing changes them.
	 */
	public boolean autoTarget = true;
	public boolean autoMove = true;
	
	public GameContext(GameLet let, Canvas canvas){
		// The header must be read first, because the store constructors below take their sizes
		// from it.
		loadHeader();

		this.phone = new PhoneConfig();
		
		new RoleIndex();

		this.camera = new Camera();
		this.actors = new EntityStore(this.header[2]);
		this.roles = new ActorStore(this.header[3]);
		this.maps = new EffectBank(this.header[1]);
		this.items = new ItemTable(this.header[5]);
		this.palette = new StatTable();
		this.hud = new HudPanel(this);

		this.music = new MidiPlayer();
	}
	
	
	/**
	 * Releases every store and closes the player, then rebuilds all stores with the same header
	 * sizes. The phone and camera objects are kept.
	 */
	public final void reset(){
		if(maps != null){
			EffectBank.releaseAll();
			maps = null;
		}
		
		if(roles != null){
			roles.clear();
			roles = null;
		}
		
		if(actors != null){
			// Each ActionPlayer is released before the table is cleared and dropped.
			Enumeration en = actors.items.elements();
			while (en.hasMoreElements()) {
				((ActionPlayer) en.nextElement()).release();
			}
			actors.items.clear();
			actors.items = null;
			actors = null;
		}
		
		if(items != null){
			items.release();
			items = null;
		}

		if(palette != null){
			palette.table.clear();
			palette.table = null;
			palette = null;
		}
		
		if(hud != null){
			hud.release();
			hud = null;
		}
		
		if(music != null){
			music.closePlayer();
			music = null;
		}

		// The camera object survives reset, so its static shake is stopped here explicitly.
		Camera.stopShake();

		// Rebuilt from the same header entries as in the constructor, so the sizes match the first
		// start.
		this.actors = new EntityStore(this.header[2]);
		this.roles = new ActorStore(this.header[3]);
		this.maps = new EffectBank(this.header[1]);
		this.items = new ItemTable(this.header[5]);
		this.palette = new StatTable();
		this.hud = new HudPanel(this);

		this.music = new MidiPlayer();
	}
	
	private void loadHeader(){

		String filename = "/GM.gmp";
		DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));

		try {
			// Seven big-endian ints are read in order; if any read fails, header becomes null.
			for (int i = 0; i < 7; i++)
				this.header[i] = dis.readInt();
			dis.close();
		} catch (Exception ex) {
			this.header = null;
		}
	}
}
