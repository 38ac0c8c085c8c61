/*
 * Runs compiled game scripts. Each page is a ScriptData whose jumps array pairs an opcode with the
 * offset of its operands in codes, and executeOp carries out one instruction and returns a result
 * code. run is the per-frame loop and can yield; runPage is a blocking nested call; both use that
 * code to advance, return or wait. Pages are cached by path in pageTable inside RefCounter
 * wrappers, and each call pushes a LabelEntry with the caller's path and position, which popAndRun
 * and popFrame later unwind. Operands resolve through getValue, peekValue and setValue to
 * literals, the static registers, the stack slots or locals, and opcodes 83 and 84 write and read
 * all of this state to a record store.
 */
package LorveDor.Ast2Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActionPart;
import unnamed.ActionPlayer;
import unnamed.EntityStore;
import unnamed.Footprint;
import unnamed.Argb;
import unnamed.Camera;
import unnamed.EffectBank;
import unnamed.HudPanel;
import unnamed.MathUtil;
import unnamed.MessageTracker;
import unnamed.PhoneConfig;
import unnamed.Rect;
import unnamed.Role;
import unnamed.SceneStore;
import unnamed.ShortPairs;
import unnamed.SpriteSheet;
import unnamed.ScriptEntry;
import unnamed.StatTable;
import unnamed.StreamUtil;
import unnamed.TileMap;
import unnamed.WrappedText;

public final class ScriptInterpreter
{
	private GameLet     gameLet;
    private GameCanvas  canvas;
    public GameContext context;
    private Hashtable   pageTable = null;
    private RefCounter  currentPage = null;
    public  ScriptData  currentProgram = null;
    /**
     * Holds LabelEntry frames, each naming a caller's page path and position; pushPage adds them,
     * popAndRun and popFrame remove them, and loadGame rebuilds them.
     */
    private Stack       callStack = null;
    /**
     * Variables for the running game, sized by opcode 1 and restored by loadGame; operand kinds
     * above 0 index into it, possibly through chains of lookups.
     */
    public  int[] locals;
    /**
     * Static, so every interpreter instance shares it. Operand kind -1 indexes it, opcode 81 can
     * replace it with a bank of 32 or more entries, and saveRegisters and loadRegisters persist it
     * apart from the save slots.
     */
    private static int[] registers = new int[32];
	// prefix of the record names used for save slots
	private String savePrefix = "ast2game";
	
	/**
	 * Working value for local lookups in getValue, peekValue, setValue and setValueAt; it is saved
	 * and restored with the game.
	 */
	private int scratch = 0;
	/**
	 * Operand stack that the arithmetic and comparison opcodes push onto at stackTop. An operand
	 * of kind below -1 reads slot -kind-2, so kind -2 is slot 0. Opcodes 4, 9 and 29 test the top
	 * entry and then empty the stack.
	 */
	private int[] slots = new int[32];
	/**
	 * Count of entries pushed onto slots; the next push goes to slots[stackTop].
	 */
	private int stackTop = 0;
	
	/**
	 * When set as opcode 53 finishes its move, opcode 53 clears it and calls pendingPage as a
	 * page, counted as a new nesting level.
	 */
	public  boolean pendingLoad = false;
	public  String  pendingPage = null;
	/**
	 * True while loadGame runs; runPage does nothing while it is set.
	 */
	public  boolean loading = false;
	/**
	 * Set while opcode 6 runs a mover's page through runPage, so an opcode 6 inside that page only
	 * draws the map and does not update the movers again.
	 */
	private boolean inSubroutine = false;
	/**
	 * Set while the player's role stands on an area script that ActorStore.moveRole queued, so
	 * the area's page is queued once per visit.
	 */
	public  boolean matchFound = false;
	public  boolean matchActive = false;

	/**
	 * Link id of the mover whose page opcode 6 last ran; opcode 105 hands it to the script, and it
	 * is -1 until the first such run.
	 */
	private int pendingEventId = -1;
    /**
     * Screen state, STATE_PAGE_IDLE on construction; opcode 64 changes it on the load screen, and
     * run checks its frame budget only while the load screen is not idle.
     */
    public int state = 0;
	/**
	 * Path of the first page, reopened when opcode 64 restarts the load screen.
	 */
	private String startPage;

	/**
	 * Actor looked up by opcodes 48 and 104.
	 */
	private ActionPlayer activeSprite = null;

	/**
	 * Scratch values for an instruction's first and second operands; each opcode that reads them
	 * sets them first.
	 */
	private int result = 0;
	private int operand = 0;

    /**
     * Operand values kept by opcodes 72 and 102; a -1 read here is written back with the element's
     * current value.
     */
    private int mode = 0;
	private int kind = 0;
	/**
	 * Name last read from the names table by opcodes 66 and 102.
	 */
	private String lastName = null;

	/**
	 * Part bounds last fetched by opcode 104.
	 */
	private Rect lastCell = null;
	/**
	 * Text element that opcode 72 last set up or reused.
	 */
	private WrappedText currentEntry = null;

    /**
     * Opens the start page as the current program without pushing a frame, so the call stack
     * starts empty and run returns once that page ends.
     */
    public ScriptInterpreter(GameLet parent, GameCanvas canvas, GameContext context, String path)
    {
        this.gameLet = parent;
        this.canvas = canvas;
        this.context = context;
        this.startPage = path;
        callStack = new Stack();
        pageTable = new Hashtable();
        this.currentPage = openPage(path);
        this.currentProgram = this.currentPage.script;
        this.state = STATE_PAGE_IDLE;
    }

    /**
     * Saves the caller's path and position in a frame and makes target the current page. A caller
     * that must resume after the call advances before pushing, because popAndRun resumes from the
     * page's own stored position.
     */
    public final void pushPage(RefCounter target)
    {
		LabelEntry frame = new LabelEntry(this, this.currentProgram.path, this.currentProgram.position);
		callStack.push(frame);
		this.currentPage = target;
		this.currentProgram = this.currentPage.script;
		// Resetting here means a called page always starts at its first instruction, whatever
		// position it was left at.
		this.currentProgram.position = 0;
    }
    
    /**
     * Returns control to a caller. It pops frames until one leads to a page that still exists and
     * has an instruction left, and returns how many frames it popped, 0 when the stack was already
     * empty.
     */
    private int popAndRun()
    {
		int count = 0;
		while (callStack.size() > 0)
		{
			LabelEntry prev = (LabelEntry)callStack.pop();

			// The page being left is released only if it is no longer in pageTable, as after
			// opcode 44, so cached pages keep their ScriptData.
			if ((currentPage != null) && 
				(currentProgram != null) && 
				(!pageTable.containsKey(currentProgram.path)))
			{
				currentProgram.release();
				currentPage.script = null;
			}

			// Execution resumes from the page's own stored position (script.position), not from the
			// frame's saved position. Anything that rebuilds frames must therefore also restore
			// page positions.
			this.currentPage = findPage(prev.label);
			// A frame whose page was removed is counted and skipped, and the loop tries the frame
			// below it.
			if (this.currentPage == null)
			{
				count++;
				continue;
			}

			this.currentProgram = this.currentPage.script;

			count++;
			
			if (this.currentProgram != null)
			{
				// A page whose jumps are gone is reopened from its path and pushed again, which
				// also stacks a frame under the same path; pushPage resets the position to 0, so
				// the saved position is written back after it.
				if (this.currentProgram.jumps == null)
				{
					//reload
					int savedIndex = this.currentProgram.position;
					String path = new String(this.currentProgram.path);
					removePage(path);
					RefCounter page = openPage(path);
					this.pushPage(page);
					this.currentProgram.position = savedIndex;
				}
				
				// Only a caller with an instruction left ends the search. For example, if A calls
				// B and B calls C, and C ends with B also at its end, B's frame is popped too and
				// 2 is returned with A current.
				if (this.currentProgram.position < this.currentProgram.jumps.length)
					return count;
			}
		}

		return count;
    }
    
    /**
     * Pops one frame, or more while their pages have been removed. It returns how many were
     * popped, 0 on an empty stack, and runPage subtracts this from its nesting count.
     */
    private int popFrame(int target)
    {
		if (callStack.size() > 0)
		{
			LabelEntry prev = (LabelEntry)callStack.pop();
	
			this.currentPage = this.findPage(prev.label);
			// A frame whose page has since been removed (opcode 44) is skipped, as in popAndRun,
			// and counted with the frame below it.
			if (this.currentPage == null)
				return 1 + popFrame(target);
			this.currentProgram = this.currentPage.script;

			if (this.currentProgram.jumps == null)
			{
				//reload
				int savedIndex = this.currentProgram.position;
				String path = new String(this.currentProgram.path);
				removePage(path);
				RefCounter page = openPage(path);
				this.pushPage(page);
				this.currentProgram.position = savedIndex;
			}
			
			// Unlike popAndRun, this does not check that the caller has an instruction left;
			// runPage's loop returns as soon as the current page has none.
			return 1;
		}

		return 0;
    }
    
    /**
     * Returns the cached page for path with its reference count raised, or builds a new ScriptData
     * for it and caches it. A cached page whose jumps are gone is replaced by a fresh copy, which
     * is also pushed as the current page with its old position put back.
     */
    public final RefCounter openPage(String path)
    {
		if (pageTable.containsKey(path))
		{
			RefCounter page = (RefCounter)pageTable.get(path);
			page.addRef();

			// After removePage the recursive call finds no entry, so it takes the else branch and
			// loads the page anew.
			if (page.script.jumps == null)
			{
				int savedIndex = page.script.position;
				String pathInner = new String(page.script.path);
				removePage(pathInner);
				page = openPage(pathInner);
				this.pushPage(page);
				page.script.position = savedIndex;
			}
			
			return page;
		}
		else
		{
			RefCounter page = new RefCounter(this, new ScriptData(path));
			pageTable.put(path, page);
			return page;
		}
    }
    
    /**
     * Looks up a cached page without changing its reference count; returns null when path is not
     * cached.
     */
    private RefCounter findPage(String path)
    {
		if (pageTable.containsKey(path))
			return (RefCounter)pageTable.get(path);
		else
			return null;
    }
    
    /**
     * Drops path from the cache and detaches its ScriptData from the wrapper, so frames that name
     * the path are skipped when popAndRun or popFrame reach them. Null and uncached paths are
     * ignored.
     */
    public final void removePage(String path)
    {
		if (path == null)
			return;		

		if (pageTable.containsKey(path))
		{
			RefCounter page = (RefCounter)pageTable.get(path);
			if (page != null)
			{
				page.script = null;
			}
			
			pageTable.remove(path);
		}
    }
    
    /**
     * Runs the current page until an instruction asks to stop or wait, returning to callers as
     * pages end. Results 0, 2, 7 and 8 return at once. Results 1 and 5 have already moved the
     * pointer, so it is not advanced again. Result 6 goes on inside the called page, and any other
     * result advances past the instruction.
     */
    public final void run()
    {        
		if (currentProgram == null)
			return;
		
		while (true)
		{
			// A pointer past the last instruction means the program is finished; a called page
			// that finished while waiting a frame (opcode 16) returns to its caller now.
			if (!(currentProgram.position < currentProgram.jumps.length))
			{
				if (popAndRun() == 0)
					return;
				continue;
			}
			
			switch (executeOp(currentOpcode()))
			{
				case 0:
				case 2:
				case 7:
				case 8:
					return;
				case 1:
				case 5:
					// A jump to the end of the page finishes it, so control returns to the caller
					// before the next pass.
					if (!(this.currentProgram.position < this.currentProgram.jumps.length))
						popAndRun();
					continue;
				case 6:
					continue;
				default:
					// Every plain instruction passes the budget check below. For example, with
					// frameDelay 50 and lastFrameTime 1000, an interpreter other than the load
					// screen returns at 1050 ms or later, provided the load screen is not idle.
					advance();
					if (!(currentProgram.position < currentProgram.jumps.length))
						popAndRun();
					// yield once the frame budget is used up while the load screen is active
					if ((this != GameCanvas.current.loadScreen) && 
						(GameCanvas.current.loadScreen.state != STATE_PAGE_IDLE) &&
						((System.currentTimeMillis() - GameCanvas.current.lastFrameTime) >= this.context.frameDelay))
						return;
					continue;
			}
		}
    }
    
    /**
     * Calls page and runs it to completion inside this call, as opcode 6 does for mover scripts.
     * nestLevel counts the frames this call owns: it starts at 1 for the pushed page, rises on
     * result 6 from opcodes 45 and 53, and falls by what popFrame pops, so the call returns once
     * control is back at its caller. It returns at once while loading or when page is null.
     */
    public final void runPage(String page)
    {
		if (this.loading)
			return;
		
		if (page == null)
			return;
		
        RefCounter svc = openPage(page);
        this.pushPage(svc);

		int nestLevel = 1;
        
        while (true)
        {
			// Returns as soon as the current page has no instruction left, without popping a
			// frame.
			if (!(currentProgram.position < currentProgram.jumps.length))
				return;
			
			switch (executeOp(currentOpcode()))
			{
				case 0:
					// Result 0 from opcode 13 shuts the application down instead of only
					// returning.
					this.gameLet.destroyApp(true);
					this.gameLet.notifyDestroyed();
					return;
				case 1:
				case 5:
					if (!(currentProgram.position < currentProgram.jumps.length))
					{
						// Example: the page calls B with opcode 45, so nestLevel is 2. When B
						// ends, popFrame returns 1 and nestLevel drops to 1, so the loop resumes
						// the page; when the page ends, nestLevel reaches 0 and runPage returns.
						nestLevel -= this.popFrame(1);
						if (nestLevel == 0)
							return;
					}
					continue;
				case 2:
					// Unlike run, this waits for the canvas frame here and then carries on, rather
					// than returning.
					canvas.waitFrame();
					continue;
				case 6:
					nestLevel++;
					continue;
				default:
					advance();
					if (!(currentProgram.position < currentProgram.jumps.length))
					{
						nestLevel -= this.popFrame(1);
						if (nestLevel == 0)
							return;
					}
					continue;
			}
		}
    }
    
    // Result codes: 0 quit, 1 jumped, 2 wait a frame, 3 next op, 5 branched, 6 page called, 7 suspended
    private int executeOp(int opcode)
    {
		switch (opcode)
		{
			case 1: // allocate locals
				// The count is a raw code, not an operand; a count of 0 or less leaves the game
				// without locals, and any earlier locals are dropped.
				result = readRaw(0);
				if (result > 0)
					locals = new int[result];
				else
					locals = null;
				break;
			case 2:
			{
				result = getValue(0);
				// Opening the map that is already current closes it first, so it opens anew.
				if (this.context.maps.current == result)
					this.context.maps.close(result);
				this.context.maps.current = result;
				// Advancing before open and returning 1 keeps run() from advancing again.
				advance();
				this.context.maps.open(result);
				return 1;
			}
			case 3:
				// Milliseconds that run compares with the time since the last frame when it
				// decides whether to yield.
				this.context.frameDelay = getValue(0);
				break;
			case 4: // jump if the condition on the stack is false
			{
				// The top entry is the condition; for example, after opcode 23 pushes 1 for 5 > 3,
				// no jump happens. The stack is emptied either way.
				result = stackTop;
				stackTop = 0;
				if (slots[result-1] == 0) {
					// The target is read raw and is a position in jumps, not in codes.
					currentProgram.position = readRaw(0);
					return 1;
				}
				break;
			}
			case 6: // update the map movers; scripted ones run as sub-pages
			{
				// The map is drawn before the movers update. Inside a mover's own page the
				// instruction only draws and returns 3, so the nested loop advances it.
				TileMap tilemap = EffectBank.tileMap;
				tilemap.render(this.context.camera.graphics);
				if (!this.inSubroutine) {
					// Advancing first keeps this page's position past the instruction while mover
					// pages run through runPage, and returning 1 stops the caller from advancing
					// again.
					advance();
					int count = tilemap.animatedTiles.count;
					for (int i = 0; i < count; i++)
					{
						// A mover takes part only when lastFrame is 0 or more and its linked actor
						// is on the map. One without a script walks its path here, and one with a
						// script runs that page instead.
						if (tilemap.animatedTiles.lastFrame[i] >= 0 && tilemap.actorList.containsKey(tilemap.animatedTiles.linkIds[i]))//owned object exists
						{
							String spriteFile = tilemap.animatedTiles.scriptPressed[i];
							if (spriteFile == null)
							{
								SpriteSheet layers = tilemap.animatedTiles;
								Role role = this.context.roles.get(tilemap.animatedTiles.linkIds[i]);
								int length;
								// A path of a single point gives nothing to walk, and inactive
								// movers are skipped.
								if (layers.count != 0 && role != null && (i >= 0 && i < layers.count)
										&& (layers.active[i] && (length = layers.paths[i].length) != 1))
								{
									Footprint point = layers.paths[i][layers.pathIndex[i]];
									// At a point the role stands with direction -1 while its timer
									// counts. timers >> 3 counts in units of 8 updates, so a point
									// with duration 2 holds for 16 updates.
									if (layers.waiting[i])
									{
										role.setDirection((byte)-1);
										layers.timers[i]++;
										if (layers.timers[i] >> 3 >= point.duration)
										{
											layers.timers[i] = 0;
											if (layers.forward[i])
											{
												// At the last point the path either starts over or
												// turns back, as the test below decides; going
												// backward, reaching point 0 turns it forward again.
												if (layers.pathIndex[i] >= length - 1)
												{
													// restart when the path ends near its start, else walk back
													if (MathUtil.intersects(layers.paths[i][0].x, layers.paths[i][0].y, 1, 1,
															layers.paths[i][length - 1].x, layers.paths[i][length - 1].y, 16, 16))
													{
														layers.pathIndex[i] = 0;
														layers.forward[i] = true;
													}
													else
													{
														layers.forward[i] = false;
													}
												}
											}
											else if (layers.pathIndex[i] == 0)
											{
												layers.forward[i] = true;
											}
											layers.waiting[i] = false;
										}
									}
									else
									{
										// Forward the next point is pathIndex + 1 and backward
										// pathIndex - 1; a forward leg takes its direction from
										// the current point.
										int nextIndex = layers.forward[i] ? layers.pathIndex[i] + 1 : layers.pathIndex[i] - 1;
										Footprint next = layers.paths[i][nextIndex];
										if (layers.forward[i])
										{
											// Direction 0 lowers y, 1 raises y, 2 lowers x and 3
											// raises x. The stored position moves by the role's
											// speed only when move returns -1; on reaching or
											// passing the next point it snaps there, takes that
											// index and starts waiting.
											switch (point.direction)
											{
												case 0:
													if (role.move((byte)0) == -1)
													{
														layers.ys[i] -= role.getSpeed();
														if (layers.ys[i] <= next.y)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												case 1:
													if (role.move((byte)1) == -1)
													{
														layers.ys[i] += role.getSpeed();
														if (layers.ys[i] >= next.y)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												case 2:
													if (role.move((byte)2) == -1)
													{
														layers.xs[i] -= role.getSpeed();
														if (layers.xs[i] <= next.x)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												case 3:
													if (role.move((byte)3) == -1)
													{
														layers.xs[i] += role.getSpeed();
														if (layers.xs[i] >= next.x)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												default:
													break;
											}
										}
										else
										{
											// Going backward, the leg is the one that starts at
											// next, so its direction is read from next, and the
											// role walks it and each step is applied in reverse.
											switch (next.direction)
											{
												case 0:
													if (role.move((byte)1) == -1)
													{
														layers.ys[i] += role.getSpeed();
														if (layers.ys[i] >= next.y)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												case 1:
													if (role.move((byte)0) == -1)
													{
														layers.ys[i] -= role.getSpeed();
														if (layers.ys[i] <= next.y)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												case 2:
													if (role.move((byte)3) == -1)
													{
														layers.xs[i] += role.getSpeed();
														if (layers.xs[i] >= next.x)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												case 3:
													if (role.move((byte)2) == -1)
													{
														layers.xs[i] -= role.getSpeed();
														if (layers.xs[i] <= next.x)
														{
															layers.ys[i] = next.y;
															layers.xs[i] = next.x;
															layers.pathIndex[i] = nextIndex;
															layers.waiting[i] = true;
														}
													}
													break;
												default:
													break;
											}
										}
									}
								}
							}
							else
							{
								// inSubroutine keeps the nested page's opcode 6 from updating
								// movers again, and pendingEventId lets that page learn through
								// opcode 105 which mover it serves.
								this.inSubroutine = true;
								this.pendingEventId = tilemap.animatedTiles.linkIds[i];
								runPage(tilemap.animatedTiles.scriptPressed[i]);
								this.inSubroutine = false;
							}
						}
					}
					return 1;
				}
				break;
			}
			case 8:
			{
				// The key code is raw at offset 0, and the 1 or 0 goes to the operand whose pair
				// starts at raw offset 1.
				result = readRaw(0);
				setValue(1, PhoneConfig.isKeyDown(result) ? 1 : 0);
				break;
			}
			case 9:
			case 29:
			{
				result = stackTop;
				stackTop = 0;
				// Same test as opcode 4, but it returns 5 instead of 1; run and runPage treat both
				// codes alike.
				if (slots[result-1] == 0)
				{
					stackTop = 0;
					currentProgram.position = readRaw(0);
					return 5;
				}				
				break;
			}
			case 10:
			case 11:
			case 14:
			case 15:
				// Unconditional jumps to a raw position in jumps.
				currentProgram.position = readRaw(0);
				return 5;
			case 12:
			{
				// Closes the given map and then removes every HUD item by key.
				this.context.maps.close(getValue(0));

				HudPanel hud = this.context.hud;
				Enumeration ie = hud.items.keys();
				while (ie.hasMoreElements())
					hud.items.remove((String)ie.nextElement());
				break;
			}
			case 13:
			{
				// Ends the game: registers are persisted, key 3 is queued, and the pointer moves
				// past the end before returning 0, so the page counts as finished.
				saveRegisters();
				KeyState.pushKey((byte)3);
				currentProgram.position = currentProgram.jumps.length;
				return 0;
			}
			case 16:
			{								
				// Advancing first means the next run resumes after this instruction; if it was the
				// page's last, run's top check returns to the caller then.
				advance();
				return 2;
			}
			case 17:
			{
				TileMap tilemap = EffectBank.tileMap;//same reference
				int x = getValue(0);
				int y = getValue(1);
				// setView moves the view straight to the target that setTargetScroll has just
				// computed, so no scroll plays out.
				tilemap.scrollStep = 8;
				tilemap.stepSize = 8;
				tilemap.setTargetScroll(y * tilemap.tileWidth, x * tilemap.tileHeight, 8);
				tilemap.setView(tilemap.targetX, tilemap.targetY);
				break;
			}
			
			// math/logic/conditions
			case 18:
				// Each binary opcode reads two operands and pushes one value, which a following
				// opcode 4, 9 or 29 can test. Comparisons push 1 or 0; for example, opcode 25 with
				// 2 and 7 pushes 1.
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = result + operand;
				break;
			case 19:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = result - operand;
				break;
			case 20:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = result * operand;
				break;
			case 21:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = result / operand;
				break;
			case 22:
				this.result = getValue(0);
				this.operand = getValue(1);
				// Java's % keeps the sign of the dividend, so -7 % 3 pushes -1.
				slots[stackTop++] = result % operand;
				break;
			case 23:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = (result > operand) ? 1 : 0;
				break;
			case 24:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = (result >= operand) ? 1 : 0;
				break;
			case 25:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = (result < operand) ? 1 : 0;
				break;
			case 26:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = (result <= operand) ? 1 : 0;
				break;
			case 27:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = (result == operand) ? 1 : 0;
				break;
			case 28:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = (result != operand) ? 1 : 0;
				break;
			case 31:
			{
				this.result = getValue(0);
				this.operand = getValue(1);
				TileMap tilemap = EffectBank.tileMap;
				// The first operand is the row and the second the column; no scroll starts while
				// the map is frozen by opcode 99.
				int y = this.result;
				int x = this.operand;
				int spd = getValue(2);
				if (!tilemap.frozen)
					tilemap.setTargetScroll(x * tilemap.tileWidth, y * tilemap.tileHeight, spd);
				break;
			}
			case 33:
				this.result = getValue(0);
				// Pushes 1 only for a strictly positive value, so -1 counts as false.
				slots[stackTop++] = (result > 0) ? 1 : 0;
				break;
			case 34:
				stackTop = 0;//reset stack
				// Assignment from the second operand to the first. Resetting the count does not
				// clear the slots, so a stack operand still reads its value: after opcode 18
				// pushes 3 + 4 into slot 0, a kind -2 operand here reads 7.
				setValue(0, getValue(1));
				break;
			case 35:
			{
				// Palette entry k1 is updated in place when it exists, or created from the three
				// components and value otherwise.
				StatTable palette = context.palette;
				int k1 = getValue(0);
				int k3 = getValue(1);
				int k2 = getValue(2);
				int v = getValue(3);
				Argb obj = null;
				if (palette.table.containsKey(k1))
				{
					obj = (Argb)palette.table.get(k1);
					obj.setRgb(k3, k2, v);
				}
				else
				{
					obj = new Argb(k1, k3, k2, v);
					palette.table.put(k1, obj);
				}
				break;
			}
			case 36:
			{
				// Ten operands: the fifth is a palette index turned into a color, and the sixth is
				// a flag.
				Camera.drawShape(this.context.camera.graphics, 
						this.getValue(0), 
						this.getValue(1), 
						this.getValue(2), 
						this.getValue(3), 
						this.context.palette.getValue(this.getValue(4)), 
						this.getValue(5) != 0,
						this.getValue(6), 
						this.getValue(7), 
						this.getValue(8), 
						this.getValue(9));
				break;
			}
			case 37:
			{
				// The range comes from operands 1 and 2, and the number goes to operand 0.
				int min = getValue(1);
				int max = getValue(2);
				int n = MathUtil.randomInRange(min, max);
				setValue(0, n);
				break;
			}
			case 38://screen_width
			{
				setValue(0, PhoneConfig.screenWidth);
				break;
			}
			case 39://screen_height
			{
				setValue(0, PhoneConfig.screenHeight);
				break;
			}
			case 40:
				Camera.remove(this.getValue(0));
				break;
			case 41:
				Camera.fade(
					this.context.camera.graphics,
					this.getValue(0), 
					this.getValue(1), 
					this.getValue(2), 
					this.getValue(3), 
					this.getValue(4));
				break;
			case 42:
				Camera.startShake(this.getValue(0));
				break;
			case 43:
			{
				String page = readString(0);
				// Like opcode 45, the caller resumes after this call and the page starts at its
				// first instruction; unlike it, runPage counts no extra level.
				advance();
				this.pushPage(this.openPage(page));
				return 1;
			}
			case 44: // removePage
				removePage(readString(0));
				break;
			case 45:
			{
				// Returning 6 makes runPage count one more nesting level, while run simply carries
				// on in the called page.
				String page = readString(0);
				advance();
				pushPage(openPage(page));
				return 6;
			}
			case 46:
				this.context.actors.getOrCreate(this.getValue(0), this.getValue(1));
				break;
			case 47:
				this.context.actors.remove(this.getValue(0));
				break;
			case 48: // draw an actor animation
			{
				// The actor id is operand 1, x and y are operands 2 and 3, the action is operand 4
				// and the loop count is operand 5. The loops left are written back through raw
				// offset 10, which is operand 5, so a script that calls this each frame counts
				// down.
				activeSprite = this.context.actors.get(this.getValue(1));
				// Keeps the frame index from before drawing, which becomes the status when no
				// other case applies.
				this.operand = activeSprite == null ? 0 : activeSprite.frameIndex;
				EntityStore actors = this.context.actors;
				Graphics graphics = this.context.camera.graphics;
				int id = this.getValue(1);
				int x = this.getValue(2);
				int y = this.getValue(3);
				int action = this.getValue(4);
				int loops = this.getValue(5);
				actors.hasOffset = false;
				ActionPlayer player;
				int remaining;
				if ((player = (ActionPlayer)actors.items.get(id)) == null)
				{
					remaining = 0;
				}
				else
				{
					// Action -1 rewinds the actor to frame 0 and draws nothing.
					if (action == -1)
					{
						player.finished = false;
						player.frameIndex = 0;
					}
					else
					{
						if (loops != 0 && player.finished)
						{
							player.finished = false;
							player.frameIndex = 0;
						}
						if (player != null)
						{
							player.play(action, true);
							ShortPairs sequence = player.frames[player.currentAction];
							int part;
							// The part index stored for this frame is capped at the last part.
							if ((part = sequence.xs[player.frameIndex]) >= player.parts.length)
								part = player.parts.length - 1;
							ActionPart frame = player.parts[part];
							actors.hasOffset = frame.offset.x != 0 || frame.offset.y != 0 || frame.offset.width != 0 || frame.offset.height != 0;
							// loops -1 draws without advancing and 0 loops forever. n > 0 counts
							// down once a cycle, as the last frame comes up, then freezes on the
							// final frame and marks the animation finished.
							switch (loops)
							{
								case -1:
									player.drawNoAdvance(graphics, x, y);
									break;
								case 0:
									player.draw(graphics, x, y);
									break;
								default:
									player.draw(graphics, x, y);
									if (player.isLastFrame() && --loops == 0)
									{
										player.finished = true;
										player.frameIndex = player.frames[player.currentAction].size - 1;
									}
									break;
							}
						}
					}
					remaining = loops;
				}
				// Status to operand 0: -1 when the drawn frame has an offset, -2 when the actor is
				// finished, -3 when both hold, and otherwise the frame index from before drawing.
				// For example, frame 4 with no offset that is not finished gives 4.
				this.result = remaining;
				setValue(10, this.result);
				this.result = 0;
				if (this.context.actors.hasOffset)
					this.result = -1;
				if (activeSprite != null && activeSprite.finished)
				{
					if (this.result == -1)
						this.result = -3;
					else
						this.result = -2;
				}
				if (this.result == 0)
					this.result = this.operand;
				setValue(0, this.result);
				break;
			}
			case 49:
			{
				EntityStore actors = this.context.actors;
				int id = this.getValue(0);
				int a = this.getValue(1);
				int b = this.getValue(2);
				if (actors.items.containsKey(id))
					((ActionPlayer)actors.items.get(id)).swapFrame(a, b);
				break;
			}
			case 50:
				this.context.roles.getOrCreateRole(this.getValue(0), this.getValue(1), this.getValue(2), this.getValue(3), (byte)this.getValue(4), this.getValue(5));
				break;
			case 51:
				this.context.roles.setRoleActor(this.getValue(0), this.getValue(1));
				break;
			case 52://add character to map
				this.result = getValue(0);
				// Adds the role with this id to the map's object list under the same id.
				EffectBank.tileMap.addObject(this.result, this.context.roles.get(this.result));
				break;
			case 53:
				// moveRole's result goes to operand 0. If pendingLoad is set once the move
				// returns, the queued page is called as opcode 45 does, after advancing past this
				// instruction.
				this.result = this.context.roles.moveRole(this.getValue(1), this.getValue(2));
				setValue(0, this.result);
				if (pendingLoad)
				{
					advance();
					pendingLoad = false;
					this.pushPage(this.openPage(pendingPage));
					return 6;
				}
				break;
			case 54://remove character from map
			{
				TileMap tilemap = EffectBank.tileMap;
				int index = getValue(0);
				// The role's map link is cleared before it leaves the list.
				if (tilemap.actorList.containsKey(index)) {
					Role obj = (Role)tilemap.actorList.get(index);
					if (obj != null)
						obj.map = null;
					tilemap.actorList.remove(index);
				}
				break;
			}
			case 55:
				this.context.roles.setProperty(this.getValue(0), (byte)this.getValue(1), this.getValue(2));
				break;
			case 56:
				setValue(0, this.context.roles.getProperty(this.getValue(1), (byte)this.getValue(2)));
				break;
			case 57:
			{
				Role obj = this.context.roles.get(this.getValue(0));
				int slot = this.getValue(1);
				int action = this.getValue(2);
				int tag = this.getValue(3);
				// Tag -3 sets the underlay and tag -2 the overlay from the actor slot, starting action
				// action; a negative slot clears them. Any other tag sets the balloon, shown tag times.
				switch (tag)
				{
					case -3:
						if (slot >= 0)
						{
							obj.underlay = GameCanvas.current.context.actors.get(slot);
							obj.underlay.play(action, true);
							break;
						}
						obj.underlay = null;
						break;
					case -2:
						if (slot >= 0)
						{
							obj.overlay = GameCanvas.current.context.actors.get(slot);
							obj.overlay.play(action, true);
							break;
						}
						obj.overlay = null;
						break;
					default:
						obj.balloonId = slot;
						obj.balloonAction = action;
						obj.balloonRepeats = tag;
						obj.balloonFrame = 0;
						obj.balloonTime = 0L;
						obj.balloon = GameCanvas.current.context.actors.get(slot);
						break;
				}
				break;
			}
			case 58:
				this.context.roles.remove(this.getValue(0));
				break;
			case 63:
			{
				StreamUtil entity;
				// Reads field operand 2 of item operand 1 into operand 0, or 0 when there is no
				// such item.
				if ((entity = this.context.items.getEntry(this.getValue(1))) != null)
					this.result = entity.get((byte)this.getValue(2));
				else
					this.result = 0;
				this.setValue(0, this.result);
				break;
			}
            case 64:
            {					
				// A value of 0 marks the load screen idle. Any other value restarts it from its
				// start page: cached pages are detached, the stack is emptied, and the screen is
				// made active and repainted.
				switch (this.getValue(1))
				{
					case 0:
						GameCanvas.current.loadScreen.state = STATE_PAGE_IDLE;
						break;
					default:
					{
						ScriptInterpreter screen = GameCanvas.current.loadScreen;
						
						//clear all pages
						Enumeration ie = screen.pageTable.elements();
						while (ie.hasMoreElements())
						{
							RefCounter rc = (RefCounter)ie.nextElement();
							// The current page keeps its script while the other cached pages lose
							// theirs, though it leaves the table with them.
							if (rc != screen.currentPage)
							{
								rc.script = null;
							}
						}
						
						screen.pageTable.clear();
						screen.callStack.removeAllElements();
						
						//start the first page again
						screen.currentPage = screen.openPage(screen.startPage);
						screen.currentProgram = screen.currentPage.script;
						
						GameCanvas.current.loadScreen.state = STATE_PAGE_FADED_IN;
						
						GameCanvas.current.activeScreen = GameCanvas.current.loadScreen;
						
						GameCanvas.current.repaint();
						GameCanvas.current.serviceRepaints();
						
						//reinit timer
						GameCanvas.current.lastFrameTime = System.currentTimeMillis();
						break;
					}
				}
                break;
            }
			case 65:
				switch (this.getValue(1))
				{
					case 0: // reload media
					{
						System.gc();

						Enumeration hi = this.context.actors.items.elements();
						while (hi.hasMoreElements())
						{
							ActionPlayer rj = (ActionPlayer)hi.nextElement();
							int ji = rj.parts.length;
							for (int nf = 0; nf < ji; nf++)
							{
								rj.parts[nf].sprite.loadFrames();
							}
						}
						
						//load map layers
						if (EffectBank.tileMap != null)
						{
							EffectBank.tileMap.layerBack.loadFrames();
							EffectBank.tileMap.layerMid.loadFrames();
							EffectBank.tileMap.layerFront.loadFrames();
							// The buffer is recreated at its recorded size and the view is
							// restored to its last position, an edge-pinned one included. The
							// targets are set to match, so no scroll starts.
							EffectBank.tileMap.bufferImage = Image.createImage(EffectBank.tileMap.bufferWidth, EffectBank.tileMap.bufferHeight);
							EffectBank.tileMap.bufferGraphics = EffectBank.tileMap.bufferImage.getGraphics();
							EffectBank.tileMap.resetScrollState();
							EffectBank.tileMap.targetPixelX = EffectBank.tileMap.offsetX;
							EffectBank.tileMap.targetPixelY = EffectBank.tileMap.offsetY;
							EffectBank.tileMap.setView(EffectBank.tileMap.tileStartX, EffectBank.tileMap.tileStartY);
							EffectBank.tileMap.targetX = EffectBank.tileMap.tileStartX;
							EffectBank.tileMap.targetY = EffectBank.tileMap.tileStartY;
						}
						break;
					}
					case 1: // release media
					{
						//unload map layers
						if (EffectBank.tileMap != null)
						{
							// Release mirrors reload in reverse: map scrolling is reset, the
							// layers and buffer are released first, then every actor part's
							// frames, then memory is collected.
							EffectBank.tileMap.resetScrollState();
							EffectBank.tileMap.layerBack.releaseFrames();
							EffectBank.tileMap.layerMid.releaseFrames();
							EffectBank.tileMap.layerFront.releaseFrames();
							EffectBank.tileMap.bufferImage = null;
							EffectBank.tileMap.bufferGraphics = null;
						}

						Enumeration hi = this.context.actors.items.elements();
						while (hi.hasMoreElements())
						{
							ActionPlayer rj = (ActionPlayer)hi.nextElement();
							int ji = rj.parts.length;
							for (int nf = 0; nf < ji; nf++)
							{
								rj.parts[nf].sprite.releaseFrames();
							}
						}

						System.gc();
						break;
					}
					default:
						break;
				}			
				break;
			case 66:
				// Hashes the name at raw offset 2 with locals and the operands at raw offsets 3,
				// 5, 7 and 9, and writes the result to operand 0.
				lastName = readIndexedString(2);
				result = StreamUtil.hash(lastName, this.locals, 
					this.peekValue(3), this.peekValue(5), this.peekValue(7), this.peekValue(9));
				setValue(0, result);
				break;
			case 72: // set up and draw a text element
			{
				// Operands are read by raw code offset: width 3, height 5, the box's y (kind, offset 7)
				// and x (mode, offset 9), as both a new and an existing element take them. A value of
				// -1 for kind or mode is written back with the element's current value.
				this.operand = peekValue(17);
				this.kind = peekValue(7);
				this.mode = peekValue(9);
				HudPanel hud = this.context.hud;
				String key = this.readIndexedString(2);
				int width = this.peekValue(3);
				int height = this.peekValue(5);
				int maxWidth = this.peekValue(11);
				int charWidth = this.peekValue(13);
				int lineHeight = this.peekValue(15);
				int requestedWidth = this.peekValue(19);
				int requestedHeight = this.peekValue(21);
				int contentWidth = this.peekValue(23);
				int contentHeight = this.peekValue(25);
				WrappedText hudElem;
				if (hud.items.containsKey(key))
				{
					hudElem = (WrappedText)hud.items.get(key);
					if (this.kind != -1)
						hudElem.y = this.kind;
					if (this.mode != -1)
						hudElem.x = this.mode;
					hudElem.maxWidth = maxWidth;
					if (hudElem.width != width || hudElem.height != height)
					{
						hudElem.width = width;
						hudElem.height = height;
					}
					hudElem.layout();
				}
				else
				{
					// A new element gets fixed values for the settings this opcode does not read.
					hudElem = new WrappedText(this, hud.context, key, this.mode, this.kind, width, height, maxWidth,
						charWidth, lineHeight, 0, -1, 0, -2, false, requestedWidth, requestedHeight, contentWidth, contentHeight);
					hud.items.put(key, hudElem);
				}
				this.currentEntry = hudElem;
				if (this.mode == -1) {
					this.setValue(9, this.currentEntry.x);
				}
				if (this.kind == -1) {
					this.setValue(7, this.currentEntry.y);
				}
				// buildDraw gets the key and the value at offset 17, which is reset to 0
				// afterwards; a result of -1 removes the element.
				this.result = this.context.hud.buildDraw(
					this.readIndexedString(2), 
					this.operand);
				this.setValue(0, this.result);
				this.setValue(17, 0);
				if (this.result == -1) {
					this.context.hud.remove(this.readIndexedString(2));
				}
				break;				
			}
			case 73:
			{
				context.hud.clear();
				break;
			}
			case 74:
				// An operand 0 of -1 or -2 skips the instruction. Otherwise a negative operand 5
				// picks an audio query whose answer goes to operand 0, with -4 giving 1 or 0. Zero
				// or more queues key 4 and returns 7, so run returns without advancing and repeats
				// the instruction next time, while runPage treats 7 as an ordinary instruction.
				result = peekValue(0);
				if (result != -1 && result != -2)
				{
					operand = getValue(5);
					if (operand < 0)
					{
						switch (operand)
						{
							case -4:
								setValue(0, GameCanvas.current.audio.hasTarget(getValue(1), getValue(2), getValue(3), getValue(4), operand) ? 1 : 0);
								break;
							case -3:
								setValue(0, GameCanvas.current.audio.queryValue(getValue(1), getValue(2), getValue(3), getValue(4), operand));
								break;
							case -2:
								setValue(0, GameCanvas.current.audio.queryRemaining(getValue(1), getValue(2), getValue(3), getValue(4), operand));
								break;
							case -1:
								setValue(0, GameCanvas.current.audio.queryCount(getValue(1), getValue(2), getValue(3), getValue(4), operand));
								break;
							default:
								setValue(0, 0);
								break;
						}
						break;
					}
					KeyState.pushKey((byte)4);
					return 7;
				}
				break;
			case 75:
				PhoneConfig.clearKeys();
				break;
			case 76:
				this.result = getValue(0);
				this.operand = getValue(1);
				// 76 and 77 are logical or and and, giving 1 or 0; 78 and 79 are bitwise, so 6 | 3
				// pushes 7 and 6 & 3 pushes 2.
				slots[stackTop++] = ((result == 0) && (operand == 0)) ? 0 : 1;
				break;
			case 77:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = ((result != 0) && (operand != 0)) ? 1 : 0;
				break;
			case 78:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = result | operand;
				break;
			case 79:
				this.result = getValue(0);
				this.operand = getValue(1);
				slots[stackTop++] = result & operand;
				break;
			case 81: // resize the register bank
				result = readRaw(0);
				// The size is raw. Only a size of 32 or more that differs from the current one
				// replaces the bank, and the new bank starts at all zeros.
				if ((result >= 32) && (result > 0) &&
					(registers.length != result))
				{
					registers = new int[result];
				}
				break;
			case 82: // current date and time
			{
				Calendar ch = Calendar.getInstance();
				// For a register or local destination, fills eight entries from operand 0 onward:
				// year, month counted from 1, day, hour, minute, second, weekday and whole seconds
				// since the epoch.
				this.setValueAt(0, ch.get(Calendar.YEAR), 0);
				this.setValueAt(0, ch.get(Calendar.MONTH) + 1, 1);
				this.setValueAt(0, ch.get(Calendar.DATE), 2);
				this.setValueAt(0, ch.get(Calendar.HOUR_OF_DAY), 3);
				this.setValueAt(0, ch.get(Calendar.MINUTE), 4);
				this.setValueAt(0, ch.get(Calendar.SECOND), 5);
				this.setValueAt(0, ch.get(Calendar.DAY_OF_WEEK), 6);
				this.setValueAt(0, (int)(System.currentTimeMillis()/1000L), 7);
				break;
			}
			case 83: // save the interpreter state to a slot
			{
				PhoneConfig.clearKeys();
				// The slot is read before advancing, and the current position is saved only after
				// it, so a later load resumes past this save instruction.
				this.result = getValue(0);
				advance();
				
				int saveSlot = this.result;
				ByteArrayOutputStream so = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(so);
				try
				{
					// Layout, read back in this order by loadGame: frame count, then label and
					// position bottom to top; current path and position; page count, then path,
					// position and reference count for each; locals; actor, role, map, camera
					// and palette state; scratch; all 32 slots; stackTop.
					int size = callStack.size();
					out.writeInt(size);
					for (int i = 0; i < size; i++)
					{
						LabelEntry frame = (LabelEntry)callStack.elementAt(i);
						out.writeUTF(frame.label);
						out.writeInt(frame.position);
					}
					out.writeUTF(currentProgram.path);
					out.writeInt(currentProgram.position);
					out.writeInt(pageTable.size());
					Enumeration ie = pageTable.elements();
					while (ie.hasMoreElements())
					{
						RefCounter page = (RefCounter)ie.nextElement();
						// Each page's position is saved because popAndRun resumes a caller from
						// its own page's stored position.
						out.writeUTF(page.script.path);
						out.writeInt(page.script.position);
						out.writeInt(page.refs);
					}
					// A game that never allocated locals saves none.
					int length = locals == null ? 0 : locals.length;
					out.writeInt(length);
					for (int i = 0; i < length; i++)
					{
						out.writeInt(locals[i]);
					}
					this.context.actors.save(out);
					this.context.roles.save(out);
					this.context.maps.save(out);
					Camera.save(out);
					this.context.palette.save(out);
					out.writeInt(scratch);
					for (int i = 0; i < slots.length; i++)
					{
						out.writeInt(slots[i]);
					}
					out.writeInt(stackTop);
					// The record name is the prefix plus the slot, for example "ast2game3" for
					// slot 3 with the default prefix. Any exception means no record is written.
					MessageTracker.writeStore(
						new StringBuffer(String.valueOf(savePrefix)).append(saveSlot).toString(), 
						so.toByteArray());
					return 1;
				}
				catch (Exception ex)
				{
				}
				return 1;
			}
			case 84: // load the interpreter state from a slot
				PhoneConfig.clearKeys();
				// loadGame replaces the current page and its position, so returning 1 keeps run
				// from advancing the restored pointer; when there is no record, loadGame advances
				// by itself.
				loadGame(getValue(0));
				return 1;
			case 85:
                // The prefix applies to every later save, load and record check.
                savePrefix = readString(0);
				break;
			case 86:
				this.result = getValue(1);
				// Writes the slot number back when a record exists under the prefix plus the slot,
				// and -1 otherwise.
				setValue(0, MessageTracker.hasRecords(
					new StringBuffer(String.valueOf(savePrefix)).append(this.result).toString()) ? this.result : -1);
				break;
			case 87:
				// The focus index can be read only once, since it is reset to -1 after being read.
				setValue(0, EffectBank.tileMap.focusIndex);
				EffectBank.tileMap.focusIndex = -1;
				break;
			case 88:
			{
				Camera.drawPicture(this.context.camera.graphics, 
						this.getValue(0), 
						this.getValue(1), 
						this.getValue(2), 
						this.getValue(3), 
						this.getValue(4) != 0,
						this.getValue(5),
						this.getValue(6) != 0,
						this.getValue(7) != 0,
						this.getValue(8));
				break;
			}
			case 89:
				// Operand 5 is an index into the page's names table, which supplies the record's
				// string.
				this.result = this.getValue(5);
				EffectBank.tileMap.entities.setRecord(
					this.getValue(0), 
					this.getValue(1), 
					this.getValue(2), 
					this.getValue(3), 
					this.getValue(4), 
					currentProgram.names[this.result]);
				break;
			case 90:
			{
				SceneStore ms = EffectBank.tileMap.entities;
				int idx0 = this.getValue(0);
				ScriptEntry sme = null;
				// The record is cleared before it is removed; an id with no record removes
				// nothing.
				if ((sme = (ScriptEntry)ms.records.get(idx0)) != null)
					sme.clear();
				ms.records.remove(idx0);
				break;
			}
			case 92:
				Camera.shake = null;
				break;
			case 94: //update arrow states
			{
				// A nonzero operand 2 marks the key type as down, and zero marks it up.
				byte type = (byte)this.getValue(0);
				int index = this.getValue(1);
				int state = this.getValue(2);
				if (state != 0)
					PhoneConfig.setKeyDown(type);
				else
					PhoneConfig.setKeyUp(type);
				break;
			}
			case 95:
            {
                String timerName = readNamedString(0);
                // An empty name replays the last track that loaded, with its loop count, at the
                // stored volume; before any track it plays nothing.
                if (timerName.equals(""))
                {
                    context.music.play(
                    	timerName, context.music.loopCount, context.music.volume);
                    break;
                }
                // Operand 2 is the loop count and operand 1 the volume, in the order play takes
                // them.
                context.music.play(timerName, getValue(2), getValue(1));
                break;
            }
            case 96:
            {
                context.music.closePlayer();
                break;
            }
            case 97:
            {
                context.music.setVolume(getValue(0));
                break;
            }
			case 98:
				// The search receives locals along with the four operands, and its result goes to
				// operand 0.
				this.result = this.context.items.collectMatches(getValue(1), getValue(2), getValue(3), getValue(4), locals);
				setValue(0, this.result);
				break;
			case 99:
				// While frozen, opcode 31 starts no scroll.
				EffectBank.tileMap.frozen = getValue(0) != 0;
				break;
			case 100: // 1 while the view is still moving
			{
				TileMap tilemap = EffectBank.tileMap;
				// Reports 0 only when the map is idle, not scrolling, and at its target tile in
				// both directions.
				setValue(0, (tilemap.state == 0 && tilemap.scrollState == 0 && tilemap.tileStartY == tilemap.targetY && tilemap.tileStartX == tilemap.targetX) ? 0 : 1);
				break;
			}
			case 101:
				this.result = getValue(1);
				switch (getValue(0))
				{
					case 1:
						// Only setting 1 is handled: a value of 0 or less mutes the maps, and a
						// positive one unmutes them.
						this.context.maps.muted = this.result <= 0;
						break;
					default:
						break;
				}
				break;
            case 102:
            {
                try {
                    // Like opcode 72 but with a wider layout read from raw offsets 3 to 31. An
                    // existing element is reused as it is, without new settings, and any exception
                    // skips the rest of the instruction.
                    this.operand = this.peekValue(27);
                    this.mode = this.peekValue(15);
                    lastName = readIndexedString(2);
                    HudPanel overlay = this.context.hud;
                    String key = this.lastName;
                    int xPos = this.peekValue(9);
                    int yPos = this.peekValue(11);
                    int widthVal = this.peekValue(13);
                    int maxWidth = this.peekValue(17);
                    int charWidth = this.peekValue(19);
                    int lineHeight = this.peekValue(21);
                    int lineGap = this.peekValue(3);
                    int padding = this.peekValue(5);
                    int colorIndex = this.peekValue(7);
                    boolean scrolling = this.peekValue(23) != 0;
                    int alignFlags = this.peekValue(29);
                    int leftMargin = this.peekValue(31);
                    WrappedText overlayElem = null;
                    if (overlay.items.containsKey(key)) {
                        overlayElem = (WrappedText)overlay.items.get(key);
                    } else {
                        WrappedText newElem = new WrappedText(this,
                                overlay.context,
                                key,
                                xPos,
                                yPos,
                                widthVal,
                                this.mode,
                                maxWidth,
                                charWidth,
                                lineHeight,
                                alignFlags,
                                lineGap,
                                padding,
                                colorIndex,
                                scrolling,
                                0, 0, 0, 0);
                        overlay.items.put(key, newElem);
                        overlayElem = newElem;
                    }
                    this.result = overlayElem.x;
                    if (this.mode == -1)
                        this.setValue(15, this.result);

                    this.result = this.context.hud.buildDraw(this.lastName, this.operand);
                    this.setValue(0, this.result);
                    this.setValue(27, 0);
                    if (this.result == -1)
                        this.context.hud.remove(lastName);
                }
                catch (Exception ex)
                {
                }
                break;
            }
            case 103:
            {
                try 
                {
                	// The operand selects a name that is passed to the platform request; a failure
                	// is ignored.
                	String url = readNamedString(0);
                    gameLet.platformRequest(url);
                } 
                catch (Exception ex) 
                {
                }
                break;
			}
			case 104:
			{
    			activeSprite = this.context.actors.get(this.getValue(1));
    			// Writes the part's width and height into two consecutive entries starting at
    			// operand 0.
    			lastCell = activeSprite.partBounds(this.getValue(2));
    			this.setValueAt(0, lastCell.width, 0);
    			this.setValueAt(0, lastCell.height, 1);
				break;
			}
			case 105:
				setValue(0, this.pendingEventId);
				break;
			default:
				break;
		}

		// Instructions without a code of their own return 3, so the caller advances past them.
		return 3;
    }

	/**
	 * Writes the register bank's length and then each value to the record named register;
	 * loadRegisters reads the same layout, and a failure writes nothing.
	 */
	public static void saveRegisters()
	{
		ByteArrayOutputStream so = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(so);
		try
		{
			int length = registers.length;
			out.writeInt(length);
			for (int i = 0; i < length; i++)
			{
				out.writeInt(registers[i]);
			}
			MessageTracker.writeStore("register", so.toByteArray());
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Restores a game saved by opcode 83 from the record named by the prefix plus slot, reading
	 * fields in the order they were written. With no record it only advances past the load
	 * instruction, and runPage does nothing while loading is set.
	 */
	private void loadGame(int slot)
	{
		this.loading = true;
		byte[] data;
		if ((data = MessageTracker.readStore(new StringBuffer(String.valueOf(savePrefix)).append(slot).toString())) == null)
		{
			this.loading = false;
			advance();
			return;
		}
		ByteArrayInputStream si = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(si);
		try
		{
			// The old state is torn down first: frames are popped one by one, and each page they
			// resume is released, before the stack and cache are cleared.
			this.context.reset();
			this.currentProgram = null;
			this.currentPage = null;
			while (callStack.size() > 0)
			{
				popAndRun();
				if (this.currentProgram != null)
				{
					this.currentProgram.release();
					this.currentProgram = null;
					this.currentPage.script = null;
				}
			}
			callStack.removeAllElements();
			pageTable.clear();

			int frameCount = in.readInt();
			for (int i = 0; i < frameCount; i++)
			{
				String label = in.readUTF();
				int position = in.readInt();
				// The bottom frame becomes the current page directly, and each later one is
				// pushed. For saved frames A at 5 and B at 9, pushing B stacks the frame (A, 5),
				// but pushPage resets B to 0, so B's 9 comes back only in the page loop below.
				if (i == 0)
				{
					this.currentPage = openPage(label);
					this.currentProgram = this.currentPage.script;
					this.currentProgram.position = position;
				}
				else
				{
					RefCounter page = openPage(label);
					page.script.position = position;
					pushPage(page);
				}
			}
			// The last restored page is pushed explicitly, and then the saved current page
			// replaces it. A game saved with no frames has no page to push.
			if (this.currentProgram != null)
				callStack.push(new LabelEntry(this, this.currentProgram.path, this.currentProgram.position));

			String path = in.readUTF();
			int position = in.readInt();
			// The saved current page replaces the last restored page; openPage returns a page that
			// the frame loop already reopened.
			this.currentPage = openPage(path);
			this.currentProgram = this.currentPage.script;
			this.currentProgram.position = position;

			// The page loop sets every cached page's position and count from the save, overriding
			// the zero positions pushPage left and the counts openPage raised.
			int pageCount = in.readInt();
			for (int i = 0; i < pageCount; i++)
			{
				String name = in.readUTF();
				int pagePosition = in.readInt();
				int refCount = in.readInt();
				if (!pageTable.containsKey(name))
					openPage(name);
				RefCounter page = (RefCounter)pageTable.get(name);
				page.refs = refCount;
				page.script.position = pagePosition;
			}

			int localCount = in.readInt();
			// A save without locals restores an empty array rather than null.
			locals = new int[localCount];
			for (int i = 0; i < localCount; i++)
			{
				locals[i] = in.readInt();
			}
			this.context.actors.load(in);
			this.context.roles.load(in);
			this.context.maps.load(in);
			Camera.load(in);
			this.context.palette.load(in);
			scratch = in.readInt();
			for (int i = 0; i < slots.length; i++)
			{
				slots[i] = in.readInt();
			}
			stackTop = in.readInt();
		}
		catch (Exception ex)
		{
		}
		this.loading = false;
	}
    	
    /**
     * Returns the name at the names-table index stored raw at operand offset 0.
     */
    private String readString(int index)
    {
		int j1 = readRaw(0);
		return this.currentProgram.names[j1];
    }
    
    /**
     * Returns the name at the names-table index stored raw at operand offset 2.
     */
    private String readIndexedString(int index)
    {
		int i1 = readRaw(2);
		return this.currentProgram.names[i1];
    }
    
    /**
     * The names-table index is decoded as a full operand at offset 0, so it can come from a
     * variable.
     */
    private String readNamedString(int index)
    {
    	int a1 = getValue(0);
    	return this.currentProgram.names[a1];
    }
    
    /**
     * Returns the code at raw offset index from the instruction's operand start, with no kind
     * decoding.
     */
    private int readRaw(int index)
    {
    	int argIndex = argIndex(index);
		return this.currentProgram.codes[argIndex];
    }
    
    private int argIndex(int index)
	{
		// jumps holds pairs: the opcode at the instruction pointer (position), then where this
		// instruction's operands start in codes.
		int i1 = currentProgram.jumps[currentProgram.position + 1] + index;
		// For example, jumps holding 34 and 10 at position 0 put the operands of opcode 34 at
		// codes[10], so argIndex(3) is 13.
		return i1;
    }
    
    private int currentOpcode()
    {	
		int opcode = this.currentProgram.jumps[this.currentProgram.position];
		return opcode;
    }
	
	// Operand kinds: < -1 stack slot, -1 register, 0 literal, n > 0 local reached through n lookups
    public final int getValue(int index)
    {
		// Operands are pairs of kind and value, so operand n starts at raw offset 2n. For example,
		// (-3, x) reads slots[1], (-1, 5) reads registers[5], (0, 42) returns 42, and (2, 4) reads
		// locals[locals[4]].
		int j1 = argIndex(index << 1);
		if (this.currentProgram.codes[j1] < -1)
		{
			int i1 = (-this.currentProgram.codes[j1] - 2);
			return this.slots[i1];
		}
		else
			switch (this.currentProgram.codes[j1])
		{
			case -1:
			{
				return registers[this.currentProgram.codes[j1 + 1]];
			}
			case 0:
			{
				return this.currentProgram.codes[j1 + 1];
			}
			default:
			{
				this.scratch = this.locals[this.currentProgram.codes[j1 + 1]];
				for (int i1 = 1; i1 < this.currentProgram.codes[j1]; i1++)
				{
					this.scratch = this.locals[this.scratch];
				}
				return this.scratch;
			}
		}
    }
	
    /**
     * Decodes operands as getValue does, but index is a raw offset, so it reaches pairs starting
     * at odd offsets such as 3, 5 and 7, which opcodes 66, 72 and 102 use.
     */
    private int peekValue(int index)
    {
		int j1 = argIndex(index);
		if (this.currentProgram.codes[j1] < -1)
		{
			int i1 = (-this.currentProgram.codes[j1] - 2);
			return this.slots[i1];
		}
		else
			switch (this.currentProgram.codes[j1])
		{
			case -1:
			{
				return registers[this.currentProgram.codes[j1 + 1]];
			}
			case 0:
			{
				return this.currentProgram.codes[j1 + 1];
			}
			default:
			{
				this.scratch = this.locals[this.currentProgram.codes[j1 + 1]];
				for (int i1 = 1; i1 < this.currentProgram.codes[j1]; i1++)
				{
					this.scratch = this.locals[this.scratch];
				}
				return this.scratch;
			}
		}
    }
	
	/**
	 * Writes to the operand whose pair starts at raw offset index, so setValue(0, v) targets
	 * operand 0 and setValue(10, v) operand 5. A literal destination is left unchanged. For a
	 * local of kind n the chain makes n - 1 lookups, so kind 2 with value 4 writes
	 * locals[locals[4]].
	 */
	public final void setValue(int index, int value)
	{
		int j1 = argIndex(index);
		int i2 = 0;
		i2 = this.currentProgram.codes[j1];
		if (i2 < -1)
		{
			i2 = (-i2 - 2);
			this.slots[i2] = value;
		}
		else
			switch (i2)
		{
			case -1:
			{
				registers[this.currentProgram.codes[j1 + 1]] = value;
				return;
			}
			case 0:
			{
				return;
			}
			default:
			{
				this.scratch = this.currentProgram.codes[j1 + 1];
				for (int i3 = 1; i3 < i2; i3++)
				{
					this.scratch = this.locals[this.scratch];
				}
				this.locals[this.scratch] = value;
				return;
			}
		}
	}
	
	/**
	 * Writes to the operand at offset 0, shifted by offset entries, which gives opcodes 82 and 104
	 * their consecutive outputs. The shift is added to the register index or the first local index
	 * before any further lookups, so kind 1 with value 20 and offset 3 writes locals[23].
	 */
	private void setValueAt(int index, int value, int offset)
	{
		int j1 = argIndex(0);
		int i3 = 0;
		i3 = this.currentProgram.codes[j1];
		if (i3 < -1)
		{
			i3 = (-i3 - 2);
			this.slots[i3] = value;
		}
		else
			switch (i3)
		{
			case -1:
			{
				registers[this.currentProgram.codes[j1 + 1] + offset] = value;
				return;
			}
			case 0:
			{
				return;
			}
			default:
			{
				this.scratch = this.currentProgram.codes[j1 + 1];
				this.scratch += offset;
				for (int i4 = 1; i4 < i3; i4++)
				{
					this.scratch = this.locals[this.scratch];
				}
				this.locals[this.scratch] = value;
				return;
			}
		}
	}
	
	/**
	 * Steps over the opcode and its operand-offset entry in jumps to reach the next instruction.
	 */
	public final void advance()
	{
		this.currentProgram.position += 2;
	}

	/**
	 * Restores the bank saved by saveRegisters, resizing it to the stored length. A read failure
	 * resets it to 32 zeros, and a missing record leaves it as it is.
	 */
	public static void loadRegisters()
	{
		byte[] data;
		if ((data = MessageTracker.readStore("register")) != null)
		{
			try
			{
				ByteArrayInputStream si = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(si);
				int length = in.readInt();
				if (registers.length != length)
					registers = new int[length];
				for (int i = 0; i < length; i++)
				{
					registers[i] = in.readInt();
				}
				in.close();
				si.close();
			}
			catch (Exception ex)
			{
				registers = new int[32];
			}
		}
	}
	
	/**
	 * Screen states: run checks its frame budget only while the load screen is not idle, and
	 * opcode 64 sets faded-in when it restarts that screen.
	 */
	private static final int STATE_PAGE_IDLE = 3;
	private static final int STATE_PAGE_FADED_IN = 0;
}
