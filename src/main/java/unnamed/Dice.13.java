/*
 * Runs the per-frame logic of a turn-based battle screen in tick, which first advances every unit
 * group (allies, animals, buildings, altBuildings) and then runs one step of a state machine keyed
 * by menuState. States 1 and 14 build the command menu for the player or the companion
 * (player.units), and states 15 and 16 slide it in. State 0 reads grid navigation and button keys,
 * states 5, 8 and 9 browse skill and item lists, and states 10 and 11 pick a target. States 2 and
 * 3 check and commit the choice, and state 4 resolves it locally or sends it as a packet. States 6
 * and 7 replay the eventLog records one at a time. The layout field (0 player, 1 companion)
 * decides which group of static fields each choice is written to.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * A FullCanvas that also implements Runnable; nearly all of its state is static and shared, and
 * tick reads and writes it through this.
 */
public final class Dice extends FullCanvas implements Runnable
{
   public static boolean running = false;
   public static long frameTime;
   public static long i;
   public static AudioPlayer audioPlayer;
   public static Pet player;
   private static short keyState;
   private static byte[][] cellData;
   public static int frameDelay = 10;
   private static int[] colorPalette2 = { 255, 16752640 };
   private static int mode = 0;
   /**
    * Consulted only when a battle ends with outcome 1 in state 6: found by activeIndex for local
    * battles or by objectId == targetId for others, then deactivated.
    */
   public static Actor[] units = null;
   /**
    * Maps an Integer objectId to an Integer of offsetTable * 1000, filled in state 6 for non-idle
    * units; offsetTable 30 stores 30000.
    */
   public static Hashtable cooldowns = new Hashtable();
   /**
    * Set when a chat form is opened from state 0 or 12; while it is true, keys 11 and 21 open no
    * further form, and tick never clears it.
    */
   public static boolean awaitingInput = false;
   private static int cellsWide;
   private static int cellsHigh;
   private static int bufferWidth;
   private static int bufferHeight;
   private static int buttonWidth;
   private static int buttonHeight;
   public static ItemDatabase[] avatars = new ItemDatabase[5];
   public static Image backImage;
   public static ItemDatabase blastSprite;
   public static short screenHeight;
   /**
    * The four unit groups. Every frame tick rewrites each element's lane to its array index, and
    * state 6 addresses them by group number and index from eventLog records.
    */
   public Animal[] animals = null;
   public Pet[] allies = null;
   public SpeechBubble[] buildings = new SpeechBubble[3];
   public SpeechBubble[] altBuildings = new SpeechBubble[3];
   /**
    * Parallel to markers: slot b shows buttonLabels[b], and key 11 + b chooses markers[b]. Null
    * entries are empty slots that the key loop skips.
    */
   private static String[] buttonLabels;
   /**
    * Action code for each label slot, -1 for empty slots; grid holds the same codes arranged for
    * cursor movement.
    */
   private static byte[] markers;
   /**
    * Rows of action codes for state 0 cursor movement; animStep is the highlighted code and
    * findMarker returns its [row, column].
    */
   private static byte[][] grid;
   /**
    * Zero makes state 4 resolve the turn locally through resolveMoves; any other value sends the
    * turn with sendPacket and waits in state 12.
    */
   public static int activeMenu;
   public static boolean gameOver;
   /**
    * Current step of the battle menu state machine in tick; states 0 to 16 are handled, any other
    * value does nothing.
    */
   private static byte menuState;
   /**
    * States 10 and 11 return to this state when key 10 cancels target selection.
    */
   private static byte prevMenuState;
   /**
    * Slide offset of the command panel: state 15 adds 8 per frame up to 24, state 16 adds 12 up to
    * 36, each taking three frames from zero.
    */
   public static short menuOffset;
   /**
    * Last button code chosen for the player; state 6 copies it back into animStep so the next turn
    * highlights the same button.
    */
   private static byte cursorMode;
   /**
    * Companion counterpart of cursorMode, copied into animStep when state 3 switches to the
    * companion menu.
    */
   private static byte animPhase;
   private static byte animStep;
   /**
    * Absolute position in costs in state 5; the page is pageNum and the row within the page is
    * pageOffset.
    */
   private static byte listIndex;
   /**
    * Highlighted row in the state 8 list, wrapping at both ends of costs.
    */
   private static byte animCount;
   /**
    * Highlighted entry of abilities in state 9; states 4 and 11 read the Item at this position.
    */
   private static byte animIndex;
   /**
    * Player's chosen action: a skill id from costs, or a negative code set by the menu: -1 after
    * "Боевые", -2 items, -3 "Esc", -4 when no action is usable, -5 "Ловить".
    */
   private static int lastMenu;
   /**
    * Companion counterpart of lastMenu; "Оборона" and an unusable companion both set -4.
    */
   private static int menuIndex;
   /**
    * Remembered skill list position for the player, restored into listIndex when state 5 opens and
    * when a new turn starts in state 6.
    */
   private static byte editing;
   private static byte lastOtherIndex;
   /**
    * Index of the highlighted unit in target pickers 10 and 11; reset to 0 when it is out of range
    * for the array being shown.
    */
   private static byte lastAction;
   /**
    * Turn counter: state 4 sends frameCounter2 + 1, state 6 increments it for local battles, and
    * it returns to 0 when a battle ends.
    */
   public static short frameCounter2;
   /**
    * Pending packet; tick hands it to readStageData and clears it before any other work of the
    * frame.
    */
   private static Packet dialog;
   /**
    * False when every grid code is flagged, which makes state 0 ignore all keys for that frame.
    */
   private static boolean foundAvailable;
   public static boolean canAct;
   public static boolean autoLoad;
   /**
    * Passed to setTarget: 2 for enemy targets in state 10, 1 for own-side targets in state 11, 0
    * when no target is picked.
    */
   private static byte actionType;
   /**
    * Set for skill class 2 from Skill.analyze, passed to findNextUnit in state 11, and cleared at
    * the start of each turn.
    */
   private static boolean confirmPending;
   /**
    * Chooses the array of a target picker: 4 makes state 10 use altBuildings and 3 makes state 11
    * use buildings; other values fall back to animals or allies.
    */
   private static byte clickMode;
   /**
    * Index of the next eventLog record to replay; when it equals eventLog.size() the replay ends
    * and it resets to 0.
    */
   private static byte battleOverFlag;
   private static int activeIndex;
   /**
    * 0 while the player's command is chosen, 1 while the companion's is chosen; most states branch
    * on it to pick which fields to write.
    */
   private static int layout;
   /**
    * Actor of the eventLog record being replayed; it keeps the previous record's unit when a
    * record's group number matches no branch.
    */
   private static BattleUnit focusedUnit;
   /**
    * Nonzero when local resolution reports the battle finished; state 6 then leaves the battle
    * screen after the replay.
    */
   private static int battleMode;
   private static int targetId;
   /**
    * Full skill labels parallel to costs; state 5 copies one page of them into itemLabels.
    */
   private static String[] itemNames;
   private static String[] itemLabels;
   private static short pageNum;
   /**
    * Rows per skill page, capped at costs.length and at 9 so number keys 12 to 20 can reach every
    * row.
    */
   private static short costBase;
   private static short pageOffset;
   /**
    * Skill ids of the current list, filled by buildAltEntryList or buildEntryList before states 5
    * and 8 read it.
    */
   private static short[] costs;
   /**
    * While true, tick sets autoNext and autoNextForced every frame, so target pickers confirm
    * without a key press.
    */
   private static boolean hasMenu;
   public static boolean inputLocked;
   private static boolean currentValue;
   private static short selectedIndex;
   private static boolean confirming;
   public static boolean battleOver;
   public static boolean battleOverEnemy;
   public static short resultCode;
   /**
    * Counts allies updated this frame; it is compared with 1 straight after the ally loop and then
    * reset to 0.
    */
   public static short actionCount;
   private static String dialogText;
   /**
    * Filled by collectReadyItems; states 4, 9 and 11 cast its entries to Item.
    */
   private static Object[] abilities;
   /**
    * Text for the event being replayed, set in state 6 and cleared when a command menu is rebuilt.
    */
   public static String hint;
   /**
    * Lets the enemy picker confirm with no key; set when exactly one enemy counts as present or
    * when hasMenu is on.
    */
   private static boolean autoNext;
   /**
    * Lets the own-side picker confirm with no key; set only while hasMenu is on.
    */
   private static boolean autoNextForced;
   /**
    * Replay queue of int[] records: [0] and [1] give the actor's group and index, [2] and [3] the
    * counter unit's, [4] an action code, [5] an effect kind, [6] and [7] flags, and [9] to [15]
    * values passed into unit events.
    */
   private Vector eventLog = new Vector();
   
   // Advances the battle screen by one frame: animates all units, then runs one step of the menu state machine.
   private void tick()
   {
      // Applying the queued packet first lets this frame's animation and menu logic already see
      // its data.
      if(this.dialog != null)
      {
         this.readStageData(this.dialog, true);
         this.dialog = null;
      }
      
      this.player.updateInput();
      // Counts animals and altBuildings entries for which isMagicAction() is false; exactly one
      // such entry turns on autoNext below, so the enemy picker selects it without a key.
      int count = 0;
      if(this.animals != null)
      {
         for(int n = 0; n < this.animals.length; n++)
         {
            if(this.animals[n] != null && !this.animals[n].isMagicAction())
               count++;
         }
      }
      if(this.altBuildings != null)
      {
         for(int n = 0; n < this.altBuildings.length; n++)
         {
            if(this.altBuildings[n] != null && !this.altBuildings[n].isMagicAction())
               count++;
         }
      }
      if(this.allies != null)
      {
         for(int n = 0; n < this.allies.length; n++)
         {
            if(this.allies[n] != null)
            {
               this.allies[n].lane = n;
               this.allies[n].update(frameTime, this);
               this.allies[n].showName = false;
               this.actionCount++;
            }
         }
      }
      
      // With exactly one ally present, inputLocked set and activeMenu 0, the battle is flagged
      // over with resultCode 1; clearing inputLocked stops this from firing again.
      if(1 == this.actionCount)
      {
         if(this.inputLocked)
         {
            if(activeMenu == 0)
            {
               this.battleOver = true;
               this.resultCode = 1;
               this.inputLocked = false;
            }
         }
      }
      
      // Reset here so the count above only reflects the current frame's allies.
      this.actionCount = 0;
      if(this.animals != null)
      {
         for(int n = 0; n < this.animals.length; n++)
         {
            if(this.animals[n] != null)
            {
               this.animals[n].lane = n;

               Animal h;

               h = this.animals[n];

               // frameIndex cycles through frameSeq; with 4 frames it runs 0, 1, 2, 3, 0.
               h.frameIndex++;
               if(h.frameIndex == h.frameSeq.length)
                  h.frameIndex = 0;

               h.healMp(h.frameIndex);

               // While stepIndex is not -1, hitFrame follows counterFrames one step per frame and
               // stops at the last entry. In the second half the unit moves 3 per frame, left when
               // facing is 2. With 6 frames it moves on the steps to 4 and 5 only.
               if(h.counterFrames != null && h.stepIndex != -1)
               {
                  h.hitFrame = h.counterFrames[h.stepIndex];
                  if(h.stepIndex < h.counterFrames.length - 1)
                  {
                     h.stepIndex++;
                     if(h.stepIndex > h.counterFrames.length / 2)
                     {
                        if(h.facing == 2)
                           h.posX -= 3;
                        else
                           h.posX += 3;
                     }
                  }
               }
               // autoNext still holds the previous frame's value here, so name highlights survive
               // while the previous frame was auto-selecting.
               if(!autoNext)
                  this.animals[n].showName = false;
            }
         }
      }
      if(this.buildings != null)
      {
         for(int n = 0; n < this.buildings.length; n++)
         {
            if(this.buildings[n] != null)
            {
               this.buildings[n].lane = n;
               this.buildings[n].advance();
               this.buildings[n].showName = false;
            }
         }
      }
      if(this.altBuildings != null)
      {
         for(int n = 0; n < this.altBuildings.length; n++)
         {
            if(this.altBuildings[n] != null)
            {
               this.altBuildings[n].lane = n;
               this.altBuildings[n].advance();
               if(!autoNext)
                  this.altBuildings[n].showName = false;
            }
         }
      }
      
      // Both flags are recomputed every frame before the state machine reads them; state 0 clears
      // them again when a button is chosen.
      autoNext = false;
      autoNextForced = false;
      if(count == 1)
         autoNext = true;
         
      if(this.hasMenu)
      {
         autoNext = true;
         autoNextForced = true;
      }
      
      String msg = null;
      switch(this.menuState)
      {
         // Command menu input. If the highlighted code is flagged, the first unflagged code in row
         // order is taken; with none left, foundAvailable stays false and no key is handled. A
         // null grid skips this check.
         case 0:
            this.foundAvailable = false;
            if(hasActionFlag(this.animStep) && grid != null)
            {
               for(int b = 0; b < grid.length; b++)
               {
                  for(int b2 = 0; b2 < grid[b].length; b2++)
                  {
                     if(!hasActionFlag(grid[b][b2]))
                     {
                        this.animStep = grid[b][b2];
                        this.foundAvailable = true;
                        break;
                     }
                  }
                  if(this.foundAvailable)
                     break;
               }
            }
            else
               this.foundAvailable = true;

            if(this.foundAvailable)
            {
               // Key 11 + b chooses slot b directly, skipping null labels and flagged codes; if
               // several such keys register in one frame, the last slot wins.
               for(int b = 0; b < buttonLabels.length; b++)
               {
                  if(buttonLabels[b] == null)
                     continue;

                  if(wasKeyPressed(11 + b, true) && !hasActionFlag(markers[b]))
                  {
                     this.animStep = markers[b];
                     msg = buttonLabels[b];

                     this.autoNext = false;
                     this.autoNextForced = false;
                     this.confirming = true;
                     this.hasMenu = false;
                     // Only the over flag of the side being commanded is cleared.
                     if(0 == this.layout)
                        this.battleOver = false;
                     else
                        this.battleOverEnemy = false;
                  }
               }

               // Key 4 confirms the highlighted code; indexOfMarker maps animStep back to its
               // label slot.
               if(wasKeyPressed(4, true))
               {
                  msg = buttonLabels[indexOfMarker()];
                  this.autoNext = false;
                  this.autoNextForced = false;
                  this.confirming = true;
                  this.hasMenu = false;
                  if(0 == this.layout)
                     this.battleOver = false;
                  else
                     this.battleOverEnemy = false;
               }
               else if(wasKeyPressed(0, true))
               {
                  // Moves to an earlier row with wraparound and takes the first unflagged code of
                  // the first row that has one. Resetting start1 on success ends the loop, as does
                  // a full circle. In {{1,3},{0},{2,4}} from row 0 this lands on 2.
                  if(grid.length > 1)
                  {
                     int[] cur = this.findMarker();
                     int start1 = cur[0];

                     while(true)
                     {
                        start1--;
                        if(start1 < 0)
                           start1 = grid.length - 1;

                        for(int v = 0; v < grid[start1].length; v++)
                        {
                           if(!hasActionFlag(grid[start1][v]))
                           {
                              this.animStep = grid[start1][v];
                              start1 = cur[0];
                              break;
                           }
                        }
                        if(start1 == cur[0])
                           break;
                     }
                  }
               }
               else if(wasKeyPressed(1, true))
               {
                  // Mirror of the previous branch, moving to later rows; from row 2 of
                  // {{1,3},{0},{2,4}} it wraps to row 0 and takes 1 if unflagged.
                  if(grid.length > 1)
                  {
                     int[] cur = this.findMarker();
                     int start1 = cur[0];

                     while(true)
                     {
                        start1++;
                        if(start1 >= grid.length)
                           start1 = 0;

                        for(int v = 0; v < grid[start1].length; v++)
                        {
                           if(!hasActionFlag(grid[start1][v]))
                           {
                              this.animStep = grid[start1][v];
                              start1 = cur[0];
                              break;
                           }
                        }
                        if(start1 == cur[0])
                           break;
                     }
                  }
               }
               else if(wasKeyPressed(2, true))
               {
                  // Scans left from the current column; after a row change start2 is the row's
                  // last index and the scan starts at start2 - 1. In {{1,3},{0},{2,4}} from code 0
                  // this lands on 1, and from 4 on 2.
                  int[] cur = this.findMarker();
                  int start1 = cur[0];
                  int start2 = cur[1];
                  boolean found = false;

                  while(true)
                  {
                     for(int v = start2 - 1; v >= 0; v--)
                     {
                        if(!hasActionFlag(grid[start1][v]))
                        {
                           this.animStep = grid[start1][v];
                           found = true;
                           break;
                        }
                     }

                     if(found)
                        break;

                     start1--;
                     if(start1 < 0)
                        start1 = grid.length - 1;
                     start2 = grid[start1].length - 1;

                     if(start1 == cur[0])
                        break;
                  }
               }
               else if(wasKeyPressed(3, true))
               {
                  // Scans right from the current column; after a row change start2 is 0 and the
                  // scan starts at column 1. In {{1,3},{0},{2,4}} from code 3 the single-entry row
                  // is passed over and this lands on 4.
                  int[] cur = this.findMarker();
                  int start1 = cur[0];
                  int start2 = cur[1];
                  boolean found = false;
                  while(true)
                  {
                     for(int v = start2 + 1; v < grid[start1].length; v++)
                     {
                        if(!hasActionFlag(grid[start1][v]))
                        {
                           this.animStep = grid[start1][v];
                           found = true;
                           break;
                        }
                     }

                     if(found)
                        break;

                     start1++;
                     if(start1 >= grid.length)
                        start1 = 0;
                     start2 = 0;

                     if(start1 == cur[0])
                        break;
                  }
               }
               else if(wasKeyPressed(10, true))
               {
                  // Key 10 restarts the player's menu: state 1 rebuilds the labels and the panel
                  // slides in again from offset 0.
                  this.menuState = 1;
                  this.layout = 0;
                  this.menuOffset = 0;
                  this.animStep = 1;
                  break;
               }
               else if(wasKeyPressed(22, true))
               {
                  // Key 22 repeats the previous command, but shows the "Диалог?" prompt instead
                  // while a choice is in progress, a side is flagged over, lastMenu is 0, or
                  // gameOver is set.
                  if(this.confirming || this.battleOver || this.battleOverEnemy || lastMenu == 0 || gameOver)
                  {
                     this.dialogText = "Диалог?";
                     this.menuState = 13;
                     break;
                  }

                  // The prompt is also shown when the companion can act but menuIndex is still 0.
                  if(player.units != null)
                  {
                     if(player.units.completeAction() && 0 == menuIndex)
                     {
                        this.dialogText = "Диалог?";
                        this.menuState = 13;
                        break;
                     }
                  }

                  // hasMenu keeps both auto flags on in later frames and lastAction starts the
                  // picker at the last chosen unit; handleMenuSelect is then called with lastMenu
                  // left as it was.
                  hasMenu = true;

                  lastAction = (byte) selectedIndex;
                  autoNext = true;
                  autoNextForced = true;
                  this.handleMenuSelect();
                  return;
               }

               // msg is non-null only when a button was chosen this frame; its code is remembered
               // per side for the next turn's highlight.
               if(msg != null)
               {
                  if(this.layout == 0)
                     cursorMode = this.animStep;
                  else
                     animPhase = this.animStep;

                  if(msg.equals("Боевые"))
                  {
                     if(this.layout == 0)
                        lastMenu = -1;
                     else
                        menuIndex = -1;

                     this.handleMenuSelect();
                     return;
                  }
                  else if(msg.equals("Навыки"))
                  {
                     this.menuState = 5;
                     if(this.layout == 0)
                        this.buildAltEntryList();
                     else
                        this.buildEntryList();

                     this.clearKeyState();

                     if(costs.length == 0)
                     {
                        this.dialogText = "Не использовать навыки";
                        this.menuState = 13;
                        return;
                     }

                     // Rows that fit below a 20-pixel header and one and a half rows of margin;
                     // with screenHeight 208 and rowHeight 20 this gives (208 - 20 - 30) / 20 = 7.
                     costBase = (short)((int)((screenHeight - 20 - ((Config.rowHeight / 2) * 3)) / Config.rowHeight));

                     if(costs.length <= costBase)
                        costBase = (short) costs.length;
                     if(costBase >= 9)
                        costBase = 9;

                     itemLabels = new String[costBase];

                     // Each side resumes at its own last list position; one past the end of a
                     // shorter list falls back to 0.
                     if(this.layout == 0)
                        listIndex = editing;
                     else
                        listIndex = lastOtherIndex;

                     if(listIndex >= costs.length)
                        listIndex = 0;
                     // With listIndex 10 and costBase 7, pageNum is 1 and pageOffset 3.
                     pageNum = (short)(listIndex / costBase);
                     pageOffset = (short)(listIndex - (costBase * pageNum));

                     for(int n = 0; n < costBase; n++)
                     {
                        if(costBase * pageNum + n >= itemNames.length)
                           break;

                        itemLabels[n] = itemNames[costBase * pageNum + n];

                        int idx = 0;
                        // A label with a dot at index 1 or later gets its prefix replaced by the
                        // row number on the page, so "15.Name" on row 2 shows as "3.Name".
                        if((idx = itemLabels[n].indexOf('.')) >= 1)
                           itemLabels[n] = ((n + 1) + itemLabels[n].substring(idx));

                     }
                     return;
                  }
                  else if(msg.equals("Реквизит"))
                  {
                     this.animIndex = 0;
                     this.lastMenu = -2;
                     this.menuState = 9;
                     this.collectReadyItems();
                     this.clearKeyState();
                     if(this.abilities.length == 0)
                     {
                        this.dialogText = "Нет доступных элементов";
                        this.menuState = 13;
                        return;
                     }
                     return;
                  }
                  else if(msg.equals("Ловить"))
                  {
                     lastMenu = -5;
                     if(this.player.pets.size() == this.player.petLimit)
                     {
                        this.dialogText = "Животные колонке полной";
                        this.menuState = 13;
                        return;
                     }

                     this.handleMenuSelect();
                     return;
                  }
                  else if(msg.equals("Esc"))
                  {
                     lastMenu = -3;
                     this.handleMenuSelect();
                     return;
                  }
                  else if(msg.equals("Оборона"))
                  {
                     this.menuIndex = -4;
                     this.menuState = 3;
                     this.actionType = 0;
                     return;
                  }
                  else if(msg.equals("Выкл"))
                  {
                     this.dialogText = "Диалог?";
                     this.menuState = 13;
                     return;
                  }
               }
               else
               {
                  if(wasKeyPressed(11, true))
                  {
                     if(!awaitingInput)
                     {
                        Config screen = new Config((byte) 3);
                        screen.openChatForm(false);
                        awaitingInput = true;
                     }
                  }
                  else if(wasKeyPressed(21, true))
                  {
                     if(!awaitingInput)
                     {
                        Config screen = new Config((byte) 3);
                        screen.openChatForm(true);
                        awaitingInput = true;
                     }
                  }
               }
            }
            return;
         // Builds the player's command menu, or skips it when the player cannot act or a non-local
         // battle has canAct false: then the player commits -4 with no target and battleOver set.
         case 1:
            this.hint = null;
            if(!this.player.isActionUsable() || (activeMenu > 0 && !canAct))
            {
               this.menuState = 3;
               this.actionType = 0;
               this.lastMenu = -4;
               this.battleOver = true;
            }
            else
            {
               // Below level2 11, or in gameOver, the fourth label is "Выкл" instead of "Ловить".
               if(this.player.level2 < 11 || gameOver)
               {
                  this.buttonLabels = new String[] { null, "Навыки", null, "Реквизит", null, "Боевые", null, "Выкл", null, "Esc" };
               }
               else
                  this.buttonLabels = new String[] { null, "Навыки", null, "Реквизит", null, "Боевые", null, "Ловить", null, "Esc" };

               // Code 1 sits under "Навыки", 3 under "Реквизит", 0 under "Боевые", 2 under the
               // fourth label and 4 under "Esc"; grid arranges them as the rows {1,3}, {0}, {2,4}.
               this.markers = new byte[] { -1, 1, -1, 3, -1, 0, -1, 2, -1, 4 };
               this.grid = new byte[][] { { 1, 3 }, { 0 }, { 2, 4 } };
               this.menuState = 15;
            }
            return;
         // Checks the chosen action with Skill.analyze for the side in layout, using lastMenu for
         // the player and menuIndex for the companion.
         case 2:
            BattleUnit myself = null;
            int targetIdx = lastMenu;
            if (layout == 0)
            {
               myself = this.player;
            }
            else
            {
               myself = this.player.units;
               targetIdx = this.menuIndex;
            }
            int[] res = Skill.analyze(myself, targetIdx);

            // res[0] equal to 1 commits with zone -4 and no target.
            if(res[0] == 1)
            {
               this.menuState = 3;

               this.actionType = 0;
               myself.setZone(-4);
               return;
            }

            // res[2] above zero shows "Менее магии!" and clears hasMenu, so an automatic repeat
            // stops here.
            if(res[2] > 0)
            {
               this.dialogText = "Менее магии!";
               this.menuState = 13;
               this.hasMenu = false;
               return;
            }
            
            // res[3] picks the target mode: 0 enemy picker, 1 and 2 own-side picker (2 also sets
            // confirmPending), 3 the companion targets the player, 9 no target; other values leave
            // menuState at 2.
            switch(res[3])
            {
               case 0:
                  this.menuState = 10;
                  // After an own-side pick currentValue is true, so the enemy picker starts at 0
                  // rather than the remembered selectedIndex; the player side then clears the
                  // flag.
                  if(!this.currentValue)
                     this.lastAction = (byte) this.selectedIndex;
                  else
                     this.lastAction = 0;

                  if (layout == 0)
                     this.currentValue = false;
                  this.actionType = 2;
               break;
               case 1:
                  this.menuState = 11;
                  this.lastAction = 0;
                  // The first own-side pick starts at 0 and sets currentValue; later ones start at
                  // the remembered selectedIndex.
                  if(!this.currentValue)
                     this.currentValue = true;
                  else
                     this.lastAction = (byte) this.selectedIndex;

                  this.actionType = 1;
               break;
               case 2:
                  this.menuState = 11;
                  this.lastAction = 0;
                  if(!this.currentValue)
                     this.currentValue = true;
                  else
                     this.lastAction = (byte) this.selectedIndex;
                  this.actionType = 1;
                  this.confirmPending = true;
               break;
               case 3:
                  this.menuState = 3;
                  this.actionType = 1;
                  this.player.units.setTarget(this.player, this.player.lane, this.actionType);
               break;
               case 9:
                  this.menuState = 3;
                  this.actionType = 0;
               break;
               default:
               break;
            }
            return;
         // Commits the choice. For the player, a positive skill id also writes the skill's
         // battleValue into skillTable at the skill's list position.
         case 3:
            if (layout == 0)
            {
               this.player.setZone(lastMenu);
               if(lastMenu > 0)
               {
                  Skill skill = Skill.findSkill(lastMenu);
                  this.player.skillTable[this.listIndex][2] = (short) skill.battleValue;
               }
               // If the companion can act next, an automatic repeat switches to it and calls
               // handleMenuSelect at once; otherwise state 14 builds its menu with its own
               // highlight and list position restored.
               if(this.player.units != null && this.player.units.completeAction())
               {
                  if(this.hasMenu)
                  {
                     this.layout = 1;
                     this.menuOffset = 0;
                     this.handleMenuSelect();
                  }
                  else
                  {
                     this.menuState = 14;
                     this.layout = 1;
                     this.animStep = this.animPhase;
                     this.listIndex = this.lastOtherIndex;
                     this.menuOffset = 0;
                  }
                  return;
               }
               this.menuState = 4;
            }
            else
            {
               this.player.units.setZone(this.menuIndex);
               this.menuState = 4;
            }
            return;
         // Finishes the turn. Local battles resolve it through resolveMoves, whose result sets
         // battleMode, then replay from state 6.
         case 4:
         {
            if(this.activeMenu == 0)
            {
               if(resolveMoves(this.allies, this.animals, this.buildings, this.altBuildings, this.frameCounter2))
                  this.battleMode = 1;
               else
                  this.battleMode = 0;

               this.menuState = 6;
               return;
            }
            // Target codes: 0 means none; an own-side target (targetLane 1) is 1 + slot, or 11 +
            // slot when its mode is 3; an enemy (targetLane 2) is negated, using 11 + slot when
            // its mode is 4. An enemy in slot 2 with another mode gives -3.
            byte petSelected = 0;
            byte meSelected = 0;
            int selectedAction = this.player.zone;
            int petAction = this.player.units == null ? 0 : this.player.units.zone;

            if(this.player.targetLane == 1)
            {
               if(((BattleUnit) this.player.target).mode == 3)
                  meSelected = (byte)(11 + this.player.targetSlot);
               else
                  meSelected = (byte)(1 + this.player.targetSlot);
            }
            else if (this.player.targetLane == 2)
            {
               if(((BattleUnit) this.player.target).mode == 4)
                  meSelected = (byte) -(11 + this.player.targetSlot);
               else
                  meSelected = (byte) -(1 + this.player.targetSlot);
            }


            // The companion's target is encoded only when it completed an action; otherwise
            // petSelected stays 0.
            if(this.player.units != null && this.player.units.completeAction())
            {
               if(this.player.units.targetLane == 1)
               {
                  if(((BattleUnit) this.player.units.target).mode == 3)
                     petSelected = (byte)(11 + this.player.units.targetSlot);
                  else
                     petSelected = (byte)(1 + this.player.units.targetSlot);
               }
               else if(this.player.units.targetLane == 2)
               {
                  if(((BattleUnit) this.player.units.target).mode == 4)
                     petSelected = (byte) -(11 + this.player.units.targetSlot);
                  else
                     petSelected = (byte) -(1 + this.player.units.targetSlot);
               }
            }

            // Item use: the item id goes into the upper 16 bits, the zone into the lower ones
            if(this.player.zone == -2)
              selectedAction = (int)( ((Item) abilities[animIndex]).itemId << 16 | ((short) this.player.zone & 0xFFFF) );


            // The packet type depends only on gameOver.
            byte ev;
            if(this.gameOver)
               ev = 66;
            else
               ev = 51;

            // Fields in order: activeMenu, the next turn number, the player's action (with an
            // item, itemId 7 and zone -2 give 7 << 16 | 0xFFFE = 524286), the player target code,
            // the companion zone (0 without one), and its target code.
            Object[] params = new Object[] { new Integer(activeMenu), new Short((short)(this.frameCounter2 + 1)), new Integer(selectedAction), new Byte(meSelected), new Integer(petAction), new Byte(petSelected) };

            this.sendPacket(ev, params, false, 0l);
            if(this.player.zone == -2)
            {
               Item item = (Item)abilities[animIndex];
               if(item.bonus <= 1)
                  this.battleOver = true;
            }
            // tick never leaves state 12 itself; there only keys 11 and 21 are handled.
            this.menuState = 12;
            return;
         }
         // Skill list browsing. Single steps wrap at both ends and move the page; with costBase 7,
         // going up from listIndex 7 gives 6 and page 0.
         case 5:
            if(wasKeyPressed(0, true))
            {
               listIndex--;
               if(listIndex < pageNum * costBase)
                  pageNum--;
               if(listIndex < 0)
               {
                  listIndex = (byte)(costs.length - 1);
                  pageNum = (short)(listIndex / costBase);
               }
            }
            else if(wasKeyPressed(1, true))
            {
               listIndex++;
               if(listIndex >= costBase * (pageNum + 1))
                  pageNum++;
               if(listIndex >= costs.length)
               {
                  listIndex = 0;
                  pageNum = 0;
               }
            }
            else if(wasKeyPressed(2, true))
            {
               // Jumps one page back, only when not on the first page.
               if(listIndex >= costBase)
               {
                  listIndex -= costBase;
                  pageNum--;
               }
            }
            else if(wasKeyPressed(3, true))
            {
               // Jumps one page forward, clamped to the last entry: with 10 skills, costBase 7 and
               // listIndex 2, it ends at 9 on page 1.
               if(costs.length != costBase && listIndex < costs.length - 1)
               {
                  listIndex += costBase;
                  pageNum++;

                  if(listIndex >= costs.length - 1)
                  {
                     listIndex = (byte)(costs.length - 1);
                     pageNum = (short)(listIndex / costBase);
                  }
               }
            }
            else if(wasKeyPressed(10, true))
            {
               // Returns to the command menu without rebuilding it; the panel keeps its offset.
               menuState = 0;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true))
            {
               // Confirm writes the entry and position to the fields of the side in layout before
               // handleMenuSelect.
               if(this.layout == 0)
               {
                  this.editing = this.listIndex;
                  this.lastMenu = costs[this.listIndex];
               }
               else
               {
                  this.lastOtherIndex = listIndex;
                  this.menuIndex = costs[this.listIndex];
               }
               this.handleMenuSelect();
            }
            else if(menuState == 5 && wasKeyPressed(11, true) && this.layout == 0)
            {
               menuState = 8;
               buildMenu();
            }
            // The visible page is relabeled every frame so it follows paging done above.
            this.itemLabels = new String[costBase];
            for(int n = 0; n < costBase; n++)
            {
               if(costBase * pageNum + n >= itemNames.length)
                  break;

               itemLabels[n] = itemNames[costBase * pageNum + n];

               int idx = 0;
               if((idx = itemLabels[n].indexOf('.')) >= 1)
                  itemLabels[n] = ((n + 1) + itemLabels[n].substring(idx));

            }
            pageOffset = (short)(listIndex - (costBase * pageNum));
            // Number keys pick an entry on the current page directly
            for(int n = 0; n < costs.length; n++)
            {
               if(n >= 9)
                  break;
               if(n < costBase)
               {
                  if(n >= 9)
                     break;
                  if((costBase * pageNum + n) > costs.length - 1)
                     break;
                  if(wasKeyPressed(12 + n, true))
                  {
                     if(n <= costs.length)
                     {
                        pageNum = (short)(listIndex / costBase);
                        listIndex = (byte)(costBase * pageNum + n);
                        pageOffset = (short)(listIndex - (costBase * pageNum));

                        if(this.layout == 0)
                        {
                           this.editing = this.listIndex;
                           this.lastMenu = costs[this.listIndex];
                        }
                        else
                        {
                           this.lastOtherIndex = listIndex;
                           this.menuIndex = costs[this.listIndex];
                        }
                        this.handleMenuSelect();
                        return;
                     }
                     else
                        break;
                  }
               }
               else
                  break;
            }
            return;
         // Replays eventLog records. When all are played, it resets the turn fields and, unless
         // the battle ended, rebuilds the player's menu via state 1.
         case 6:
            if(this.battleOverFlag == eventLog.size())
            {
               this.battleOverFlag = 0;
               if(this.activeMenu == 0)
                  this.frameCounter2++;

               this.menuOffset = 0;
               this.menuState = 1;
               this.hasMenu = false;
               this.confirming = false;
               this.animStep = this.cursorMode;
               this.listIndex = this.editing;
               this.confirmPending = false;
               this.layout = 0;

               // A finished battle takes its outcome from checkOutcome (also sent with
               // sendSaveRequest) for local battles, or from battleMode itself otherwise.
               if(this.battleMode != 0)
               {
                  this.frameCounter2 = 0;
                  byte ev = 0;

                  if(this.activeMenu == 0)
                  {
                     ev = Dice.this.checkOutcome();
                     this.sendSaveRequest(ev);
                  }
                  else
                     ev = (byte) this.battleMode;

                  // Outcome 1 outside gameOver deactivates the opponent, records a cooldown if it
                  // is not idle, and sets a 3000 waitTime; outcomes 2 to 4 set 5000, and other
                  // outcomes leave waitTime unchanged.
                  if(ev == 1)
                  {
                     if(!this.gameOver)
                     {
                        if(this.activeMenu == 0)
                        {
                           this.units[this.activeIndex].active = false;
                           if(!this.units[this.activeIndex].idle)
                              this.cooldowns.put(new Integer(this.units[this.activeIndex].objectId), new Integer(this.units[this.activeIndex].offsetTable * 1000));
                        }
                        else
                        {
                           // The scan stops early only after a match that gets a cooldown, so idle
                           // matches are deactivated and the search continues.
                           for(int b = 0; b < this.units.length; b++)
                           {
                              if(this.units[b].objectId == this.targetId)
                              {
                                 this.units[b].active = false;

                                 if(!this.units[b].idle)
                                 {
                                    this.cooldowns.put(new Integer(this.units[b].objectId), new Integer(this.units[b].offsetTable * 1000));
                                    break;
                                 }
                              }
                           }
                        }
                        this.player.waitTime = 3000;
                     }
                  }
                  else if(ev == 2)
                     this.player.waitTime = 5000;
                  else if(ev == 3)
                     this.player.waitTime = 5000;
                  else if(ev == 4)
                     this.player.waitTime = 5000;
                  // Reloads both avatar sprite sets and leaves the battle screen for a Config
                  // screen at stage 51.
                  this.avatars[0] = Dice.this.loadSpriteSet("_male.p");
                  this.avatars[1] = Dice.this.loadSpriteSet("_female.p");
                  Config screen = new Config((byte) 2);
                  screen.stage = 51;
                  Dice.this.setScreen(screen);
                  return;
               }
               return;
            }

            // Group numbers: 1 animals, 0 and 2 allies, 3 buildings, 4 altBuildings; [0],[1] pick
            // the actor and [2],[3] the counter unit, which stays null for any other group.
            int[] prog = (int[]) eventLog.elementAt(this.battleOverFlag);
            if (prog[0] == 1)
               focusedUnit = this.animals[prog[1]];
            else if (prog[0] == 0)
               focusedUnit = this.allies[prog[1]];
            else if (prog[0] == 2)
               focusedUnit = this.allies[prog[1]];
            else if (prog[0] == 3)
               focusedUnit = this.buildings[prog[1]];
            else if (prog[0] == 4)
               focusedUnit = this.altBuildings[prog[1]];

            BattleUnit counterUnit = null;
            if (prog[2] == 1)
               counterUnit = this.animals[prog[3]];
            else if (prog[2] == 0)
               counterUnit = this.allies[prog[3]];
            else if (prog[2] == 2)
               counterUnit = this.allies[prog[3]];
            else if (prog[2] == 3)
               counterUnit = this.buildings[prog[3]];
            else if (prog[2] == 4)
               counterUnit = this.altBuildings[prog[3]];

            // Action code -3 gets a fixed text, otherwise a non-empty actor label is used, then a
            // skill description for positive codes, else an empty hint.
            if(prog[4] == -3)
            {
               this.hint = "Является ли бежать";
            }
            else if(focusedUnit != null && focusedUnit.label.length() > 0)
               this.hint = focusedUnit.label;
            else if(prog[4] > 0)
               this.hint = Skill.describe(this.player, prog[4], (byte)0, true);
            else
               this.hint = "";

            // When flag [6] is 0, an event of type 2 aimed at the counter unit is queued before
            // the effect events.
            if (prog[6] == 0)
            {
               focusedUnit.addEvent(BattleUnit.makeEvent((byte)2, new Object[] { counterUnit }));
            }
            // -8 sets the actor's speechIndex from [10]; -7 queues a type 7 event with the
            // absolute value of [12] as text, one of two values chosen by whether [11] is 1, and
            // [12], [10] and [13].
            switch(prog[4])
            {
               case -8:
                  focusedUnit.speechIndex = (byte)prog[10];
                  break;
               case -7:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)7, new Object[] { String.valueOf(Math.abs(prog[12])), new Integer(prog[11] == 1 ? 16711680 : 16776960), new Integer(prog[12]), new Integer(prog[10]), new Integer(255), new Integer(prog[13]) }));  
                  break;
            }
            // Effect kind [5] chooses which BattleUnit events are queued; kind 11 queues none.
            switch(prog[5])
            {
               case 2:
                  // Besides the miss or empty type 7 event, [10] up to 6 adds a type 6 event, and
                  // [10] equal to 15 adds type 100 with 2 and then type 9.
                  if (prog[9] == 1) // miss
                  {
                     counterUnit.addFloatingText("miss", 255);
                  }
                  else
                  {
                     counterUnit.addEvent(BattleUnit.makeEvent((byte)7, new Object[] { "",
                              new Integer(0),
                             new Integer(0),
                             new Integer(0) }));
                  }
                  
                  if(prog[10] <= 6)
                     focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), counterUnit, new Integer(prog[10]) }));
                  if(prog[10] == 15)
                  {
                     focusedUnit.addEvent(BattleUnit.makeEvent((byte)100, new Object[] { new Integer(2) }));
                     focusedUnit.addEvent(BattleUnit.makeEvent((byte)9, new Object[] { counterUnit }));
                  }
                  break;
               case 3:
                  // Kind 3 is queued on the counter unit rather than the actor, with [14] and
                  // [15].
                  counterUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), new Integer(prog[14]), new Integer(0x00FF00), new Integer(prog[15]), new Integer(255) }));
                  break;
               case 12:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)7, new Object[] { String.valueOf(Math.abs(prog[12])),
                           new Integer(prog[11] == 1 ? 16711680 : 16776960),
                           new Integer(prog[12]),
                           new Integer(prog[10]) }));
                  break;
               case 4:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)104), counterUnit }));
                  break;
               case 5:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)105), counterUnit, new Integer(prog[10]), new Integer(prog[9]) }));
                  break;
               case 11:
                  break;
               case 1:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)1, new Object[] { counterUnit, new Integer(prog[9]), new Integer(prog[11]), new Integer(prog[14]), new Integer(prog[15]), new Integer(prog[10]) }));
                  break;
               case 0:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)0, new Object[] { counterUnit, new Integer(prog[9]), new Integer(prog[11]), new Integer(prog[14]), new Integer(prog[15]), new Integer(prog[10]) }));
                  break;
               case 13:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), new Integer(prog[9]) }));
                  break;
               // Unlisted kinds pass the kind byte with [12] and [13] to a type 6 event.
               default:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), new Integer(prog[12]), new Integer(prog[13]) }));
                  break;
            }

            // When flag [7] is 0, events 100 with 5 and then 3 follow the effect.
            if(prog[7] == 0)
            {
               focusedUnit.addEvent(BattleUnit.makeEvent((byte)100, new Object[] { new Integer(5) }));
               focusedUnit.addEvent(BattleUnit.makeEvent((byte)3, null));
            }
            // State 7 waits until every queued event has played before the next record.
            this.menuState = 7;
            return;
         // All four unit arrays must be non-null here, since their lengths are read without
         // checks; one unit still busy keeps the state waiting.
         case 7:
            boolean ready = true;
            for(int n = 0; n < this.allies.length; n++)
            {
               if(this.allies[n] != null)
               {
                  if(!this.allies[n].processActions())
                     ready = false;
               }
            }
            for(int n = 0; n < this.animals.length; n++)
            {
               if(this.animals[n] != null)
               {
                  if(!this.animals[n].processActions())
                     ready = false;
               }
            }
            for(int n = 0; n < this.buildings.length; n++)
            {
               if(this.buildings[n] != null)
               {
                  if(!this.buildings[n].processActions())
                     ready = false;
               }
            }
            for(int n = 0; n < this.altBuildings.length; n++)
            {
               if(this.altBuildings[n] != null)
               {
                  if(!this.altBuildings[n].processActions())
                     ready = false;
               }
            }

            if(!ready)
               return;

            // All animations finished: move on to the next logged event
            this.battleOverFlag++;
            this.menuState = 6;
            return;
         // Second skill list, reached from state 5: rows wrap at both ends of costs, key 10
         // rebuilds the list and goes back to state 5, and confirm commits the highlighted skill.
         case 8:
            if(wasKeyPressed(0, true))
            {
               this.animCount--;
               if(this.animCount < 0)
                  this.animCount = (byte)(this.costs.length - 1);
            }
            else if(wasKeyPressed(1, true))
            {
               this.animCount++;
               if(this.animCount == this.costs.length)
                  this.animCount = 0;
            }
            else
            {
               if(wasKeyPressed(10, true))
               {
                  this.menuState = 5;
                  if(this.layout == 0)
                     this.buildAltEntryList();
                  else
                     this.buildEntryList();
               }
               else if(wasKeyPressed(9, true) || wasKeyPressed(4, true))
               {
                  if(this.layout == 0)
                     this.lastMenu = costs[this.animCount];
                  else
                     this.menuIndex = costs[this.animCount];

                  this.handleMenuSelect();
               }
            }

            // Key 12 + n picks row n directly for n from 0 to 9.
            for(int n = 0; n < costs.length; n++)
            {
               if(n > 9)
                  break;
               if(wasKeyPressed(12 + n, true))
               {
                  if(n <= costs.length)
                  {
                     this.animCount = (byte) n;
                     if(this.layout == 0)
                        this.lastMenu = costs[this.animCount];
                     else
                        this.menuIndex = costs[this.animCount];

                     this.handleMenuSelect();
                     return;
                  }
                  else
                     break;
               }
            }
            return;
         // Item list: wraps at both ends, key 10 returns to the command menu, and confirm calls
         // handleMenuSelect with animIndex as the item.
         case 9:
            if(wasKeyPressed(0, true))
            {
               this.animIndex--;
               if(this.animIndex < 0)
                  this.animIndex = (byte)(this.abilities.length - 1);
            }
            else if(wasKeyPressed(1, true))
            {
               this.animIndex++;
               if(this.animIndex == this.abilities.length)
                  this.animIndex = 0;
            }
            else if(wasKeyPressed(10, true))
            {
               this.menuState = 0;
               return;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true))
            {
               this.handleMenuSelect();
               return;
            }
            return;
         // Slides the player's panel in 8 per frame: 8, 16, 24, then state 0.
         case 15:
            this.menuOffset += 8;
            if(this.menuOffset >= 24)
            {
               this.menuOffset = 24;
               this.menuState = 0;
            }
            return;
         // Slides the companion's panel in 12 per frame: 12, 24, 36, then state 0.
         case 16:
            this.menuOffset += 12;
            if(this.menuOffset >= 36)
            {
               this.menuOffset = 36;
               this.menuState = 0;
            }
            return;
         // Enemy target picker over animals, or altBuildings when clickMode is 4.
         case 10:
            BattleUnit[] objs = this.animals;
            if(clickMode == 4)
               objs = this.altBuildings;

            if(this.lastAction >= objs.length)
               this.lastAction = 0;

            // Direction 0 settles lastAction on a selectable unit from its current value; 2 and 1
            // step to the previous and next one.
            this.lastAction = findNextUnit(objs, this.lastAction, false, (byte)0);
            // The result is used as an index directly, so the chosen array must hold at least one
            // selectable unit here.
            objs[(int)this.lastAction].showName = true;
            if(wasKeyPressed(0, true) || wasKeyPressed(13, true))
               this.lastAction = findNextUnit(objs, this.lastAction, false, (byte) 2);
            else if(wasKeyPressed(1, true) || wasKeyPressed(19, true))
               this.lastAction = findNextUnit(objs, this.lastAction, false, (byte) 1);
            else if(wasKeyPressed(3, true) || wasKeyPressed(17, true))
            {
               // Switches to altBuildings only if it has a selectable unit; otherwise it stays
               // with animals.
               clickMode = 4;

               SpeechBubble[] sprites = this.altBuildings;

               if (findNextUnit(sprites, this.lastAction, false, (byte)0) == -1)
               {
                  clickMode = 1;
                  Animal[] sprites2 = this.animals;
                  this.lastAction = findNextUnit(sprites2, this.lastAction, false, (byte)0);
               }
            }
            else if(wasKeyPressed(2, true) || wasKeyPressed(15, true))
            {
               // Back to animals; the array switch takes effect next frame, when objs is chosen
               // again.
               clickMode = 1;
            }
            else if(wasKeyPressed(10, true))
            {
               this.lastAction = 0;
               this.menuState = prevMenuState;
               return;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true) || wasKeyPressed(16, true) || autoNext)
            {
               if(this.layout == 0)
               {
                  // Capture checks in order: the target's level must be at least 11, a capturable
                  // state or bonusSpawns, and a level not above player.level2; any failure shows a
                  // prompt and keeps the turn open.
                  if(lastMenu == -5)
                  {
                     if(objs[(int) this.lastAction].level < 11)
                     {
                        this.dialogText = "Не удается захватить менее 10 ПЭТ";
                        this.menuState = 13;
                        return;
                     }
                     if(objs[(int) this.lastAction] instanceof Animal)
                     {
                        if (((Animal) objs[(int) this.lastAction]).state == 0)
                        {
                           this.dialogText = "Цель не может захватить";
                           this.menuState = 13;
                           return;
                        }

                        if(((BattleUnit)objs[(int) this.lastAction]).level > this.player.level2)
                        {
                           this.dialogText = "Не удается сохранить уровень выше, чем свое собственное домашнее животное";
                           this.menuState = 13;
                           return;
                        }
                     }
                     else if(objs[(int) this.lastAction] instanceof SpeechBubble)
                     {
                        if (((SpeechBubble) objs[(int) this.lastAction]).bonusSpawns == 0)
                        {
                           this.dialogText = "Цель не может захватить";
                           this.menuState = 13;
                           return;
                        }

                        if(((BattleUnit)objs[(int) this.lastAction]).level > this.player.level2)
                        {
                           this.dialogText = "Не удается сохранить уровень выше, чем свое собственное домашнее животное";
                           this.menuState = 13;
                           return;
                        }
                     }
                  }
                  // selectedIndex is remembered so a repeated command and the next picker start at
                  // this unit.
                  this.selectedIndex = (short) lastAction;
                  this.player.setTarget((BattleUnit)objs[(int) this.lastAction], this.lastAction, this.actionType);
               }
               else
                  this.player.units.setTarget((BattleUnit)objs[(int) this.lastAction], this.lastAction, this.actionType);

               this.menuState = 3;
            }
            return;
         // Own-side picker over allies, or buildings when clickMode is 3, mirroring state 10 with
         // the side keys swapped.
         case 11:
            BattleUnit[] pets = this.allies;
            if(clickMode == 3)
               pets = this.buildings;

            if(this.lastAction >= pets.length)
               this.lastAction = 0;

            this.lastAction = findNextUnit(pets, this.lastAction, this.confirmPending, (byte)0);
            pets[(int)this.lastAction].showName = true;

            if(wasKeyPressed(0, true) || wasKeyPressed(13, true))
               this.lastAction = findNextUnit(pets, this.lastAction, this.confirmPending, (byte) 2);
            else if(wasKeyPressed(1, true) || wasKeyPressed(19, true))
               this.lastAction = findNextUnit(pets, this.lastAction, this.confirmPending, (byte) 1);
            else if(wasKeyPressed(2, true) || wasKeyPressed(15, true))
            {
               clickMode = 3;

               SpeechBubble[] sprites = this.buildings;

               if (findNextUnit(sprites, this.lastAction, this.confirmPending, (byte)0) == -1)
               {
                  clickMode = 0;
                  Pet[] sprites2 = this.allies;
                  this.lastAction = findNextUnit(sprites2, this.lastAction, this.confirmPending, (byte)0);
               }
            }
            else if(wasKeyPressed(3, true) || wasKeyPressed(17, true))
            {
               clickMode = 0;
            }
            else if(wasKeyPressed(10, true))
            {
               this.lastAction = 0;
               this.menuState = prevMenuState;
               return;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true) || wasKeyPressed(16, true) || autoNextForced)
            {
               if (this.layout == 0)
               {
                  this.selectedIndex = (short) lastAction;
                  this.player.setTarget((BattleUnit)pets[(int) this.lastAction], this.lastAction, this.actionType);
               }
               else
               {
                  this.selectedIndex = (short) lastAction;
                  this.player.units.setTarget((BattleUnit)pets[(int) this.lastAction], this.lastAction, this.actionType);
               }

               // An item is applied to the chosen unit through setScene before committing; bonus 1
               // or less also sets battleOver.
               if(lastMenu == -2)
               {
                  pets[(int)this.lastAction].setScene((Item)this.abilities[this.animIndex]);
                  Item item = (Item)this.abilities[this.animIndex];
                  if(item.bonus <= 1)
                     this.battleOver = true;
               }

               this.menuState = 3;
            }
            return;
         case 12:
            if(wasKeyPressed(11, true))
            {
               if(!awaitingInput)
               {
                  Config screen = new Config((byte) 3);
                  screen.openChatForm(false);
                  awaitingInput = true;
                  return;
               }
            }
            else if(wasKeyPressed(21, true))
            {
               if(!awaitingInput)
               {
                  Config screen = new Config((byte) 3);
                  screen.openChatForm(true);
                  awaitingInput = true;
                  return;
               }
            }
            return;
         // Keeps a prompt up until a key is held, then returns to the command menu (or state 14
         // for the companion); the break leads to clearKeyState, so that key is not read again
         // next frame.
         case 13:
            if(this.anyKeyHeld())
            {
               // From offset 24 this gives 32, clamped back to 24, so the player's panel stays
               // fully shown.
               this.menuOffset += 8;
               if(this.menuOffset >= 24)
               {
                  this.menuOffset = 24;
                  this.menuState = 0;
               }
               if(1 == layout)
                  this.menuState = 14;
               break;
            }
            return;
         // Builds the companion's menu, or commits -4 with no target when it cannot act or a
         // non-local battle has autoLoad off; battleOverEnemy is then set unless the companion is
         // dying.
         case 14:
            this.hint = null;
            if(!this.player.units.isActionUsable() || (activeMenu > 0 && !autoLoad))
            {
               this.menuState = 3;
               this.actionType = 0;
               this.menuIndex = -4;
               this.battleOverEnemy = true;
               if(this.player.units.dying)
               {
                  this.battleOverEnemy = false;
               }
               return;
            }
            // "Оборона" has code 10, and all three codes sit in one grid row {1,0,10}, so only the
            // side keys move between them.
            this.buttonLabels = new String[] { null, "Навыки", null, "Оборона", null, "Боевые" };
            this.markers = new byte[] { -1, 1, -1, 10, -1, 0 };
            this.grid = new byte[][] { { 1, 0, 10 } };
            this.menuState = 16;
            return;
         default:
            return;
      }
      // Reached only through a break from the switch, so keys read this frame are cleared before
      // the next one.
      clearKeyState();
   }
}
