/*
 * Runs a turn-based battle. Units are added with addSprite, and initScene then loads images, saves
 * and switches the music, and places each side's units in evenly spaced rows. readMap draws the
 * battlefield tiles, and initScene draws the static half of the bottom panel, both into the map
 * screen's first frame buffer. Each frame, update either starts the next unit's turn (enemy AI or
 * the player's menu through updateMenuAction) or steps every combatant's running action; once a
 * side has no units left it settles exp, gold and drops through script commands. paint draws the
 * buffer, the units, the live panel values, the menu and overlays. releaseResources undoes
 * initScene.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * paint hands this screen to commandMenu.paint, and drawTitle, drawHeader and drawEntry below are
 * the hooks that give it battle-specific menu drawing.
 */
public final class BattleScreen extends BaseScreen implements Renderable {

   /**
    * Resource name of the tile sheet readMap uses when mapPicId is not negative.
    */
   public String tilesetName;
   private Sprite mapImage;
   /**
    * Row-major map cells, one byte each: the cell at row r, column c sits at r * mapWidth + c.
    */
   private byte[] mapData = null;
   private int mapWidth;
   private int mapHeight;
   /**
    * Three slots filled by initScene from each player unit's template stats[0], in list order;
    * drawBattleSlots walks them in the same order to pick portrait images.
    */
   private int[] portraitIds = null;

   // 战斗UI布局
   private int panelY;                         // 底部面板Y坐标

   /**
    * readMap treats a negative value as a 16x16 tile sheet and flips it positive; releaseResources
    * releases that sheet whenever the value is nonzero.
    */
   public int mapPicId = 0;                    // /mappic_x
   /**
    * Set when the SMS flow finishes, so the next paint repaints the static panel into the
    * background buffer once.
    */
   private boolean redrawPending = false;

   /**
    * A non-empty path makes initScene build particleSprite and effectCount animations, which paint
    * then steps and draws every frame.
    */
   public String picPath = "";
   private Sprite particleSprite = null;
   private Animation[] animations;
   public int effectCount = 0;
   public int frameIndex = 1;

   /**
    * Item kinds passed to Resources.fillAll when the item list is opened.
    */
   private short[] itemKinds = {0, 1, 2, 3, 4, 5};

   /**
    * 战斗单位序列
    */
   private SpriteList spriteList = new SpriteList();

   // 敌我单位数量
   private int playerCount;
   /**
    * Both counts are divisors in initScene's layout and are kept equal to the number of live,
    * non-removed units per side by the recount at the start of each turn in update.
    */
   private int enemyCount;

   /**
    * Only feeds the static start value of availableSpan; initScene recomputes the span from
    * Util.battleLeft.
    */
   private static int defaultLeft = 16;
   // 单位纵向排布的可用跨度
   private static int availableSpan = 127 - BattleScreen.defaultLeft - 2;

   // 行动菜单各层列表
   private Vector mainCommands = null;    // 主菜单
   private Vector skillEntries = null;      // 技能
   private Vector inventoryItems = null;   // 物品
   private Vector targetUnits = null;     // 目标单位
   /**
    * The menu is built over these lists by index, so menu state 1 shows the main commands, 2 the
    * skills, 3 the items and 4 the targets.
    */
   private CommandMenu commandMenu = null;

   /**
    * The player unit currently waiting for menu input. It is null between turns and while enemies
    * act, and update starts a new turn only when it is null.
    */
   private Combatant activeActor;
   /**
    * True while any combatant still has an action running; update clears it and sets it again each
    * frame in the action loop.
    */
   private boolean turnBusy;
   private boolean escaped;
   /**
    * While true, paint fills the whole area with black and skips everything else.
    */
   private boolean blankScreen;                // 全屏黑
   private boolean resultShown;
   /**
    * Reset to 0 whenever a new turn starts and raised by one after each paint that completes.
    */
   private int frameTick;
   private int animFrame;     // 光标动画计时

   private int savedTrack = -1, savedLoops = -1;
   /**
    * 0 means no SMS flow is running; states 1 to 4 are driven one step per frame by update.
    */
   private int cheatState = 0;

   /**
    *  完成战斗，释放资源
    */
   public final void releaseResources() {
      // blankScreen is raised first so paint shows black while the resources go away, and it is
      // lowered at the very end. fullRedraw is set because this battle drew over the map screen's
      // first frame buffer.
      this.animFrame = 0;
      this.blankScreen = true;
      this.mainCommands = null;
      this.skillEntries = null;
      this.inventoryItems = null;
      this.targetUnits = null;
      this.commandMenu = null;
      this.canvas.mapScreen.fullRedraw = true;
      this.canvas.music.stop();
      // Restores the music saved in initScene, then resets the saved values to -1.
      this.canvas.music.play(this.savedTrack, this.savedLoops);
      this.mapData = null;
      this.savedTrack = -1;
      this.savedLoops = -1;
      // 释放战斗图片资源
      Resources.release("system_0");
      Resources.release("system_55");
      Resources.release("system_6");
      Resources.release("system_7");
      Resources.release("effect_80");
      Resources.release("system_8");
      Resources.release("system_70");
      Combatant s;
      // 释放单位精灵
      for (int i = 0; i < this.spriteList.count; ++i) {
         s = (Combatant) this.spriteList.get(i);
         if (s.leveledUp) {
            this.canvas.script.restoreHpMp(s);
            s.leveledUp = false;
         }

         Resources.release(s.name);
         Resources.release(s.portraitName);
      }

      if (Util.separatePortraits) {
         for (int i = 0; i < 3; ++i) {
            if (this.portraitIds[i] != -1) {
               Resources.release("system_7_" + this.portraitIds[i]);
            }
         }
      }

      if (this.mapPicId != 0) {
         Resources.release("/mappic_" + this.mapPicId);
      }

      // Clearing the list and both counts lets the next battle's addSprite number units from 0
      // again.
      this.portraitIds = null;
      // 单位清空
      this.spriteList.clear();
      this.playerCount = this.enemyCount = 0;
      this.escaped = false;
      this.resultShown = false;
      this.particleSprite = null;
      this.animations = null;
      this.blankScreen = false;
   }

   /**
    * 初始化战斗场景
    * 加载资源，确定双方站位
    */
   public final void initScene() {
      // Must run after every addSprite call for the battle, because the loops below read
      // spriteList, playerCount and enemyCount to load unit images and place them.
      this.redrawPending = false;
      this.cheatState = 0;
      this.portraitIds = new int[3];
      this.mainCommands = new Vector();
      this.skillEntries = new Vector();
      this.inventoryItems = new Vector();
      this.targetUnits = new Vector();
      // The list at index 0 is null, so the menu states 1 to 4 line up with the four lists.
      this.commandMenu = new CommandMenu(new Vector[] { null, this.mainCommands, this.skillEntries, this.inventoryItems, this.targetUnits });

      // 攻击、技能、物品、逃跑
      Util.addItems(this.mainCommands, new String[] {"攻击", Util.skillLabel, "物品", "逃跑"}, null, new int[] {4, 2, 3, 0});
      // For example, a battleLeft of 20 gives 127 - 20 - 2 = 105 pixels of span.
      availableSpan = 127 - Util.battleLeft - 2;

      // The current track and loop count are saved before stopping, so releaseResources can play
      // them again.
      this.savedTrack = this.canvas.music.track;
      this.savedLoops = this.canvas.music.loops;

      if (this.canvas.music.isPlaying()) {
         this.canvas.music.stop();
      }

      Resources.loadImage("system_0");
      Resources.loadSprite("system_55", 11);
      Resources.loadSprite("system_6", 12);
      Resources.loadSprite("system_7", 12);
      Resources.loadSprite("effect_80", 2);
      Resources.loadImage("system_8");
      Resources.loadImage("system_9");
      Resources.loadSprite("system_70", -2);
      Resources.loadImage("system_9");
      // The width of the system_6 sprite is published for other drawing code as the icon width.
      Util.iconWidth = Resources.get("system_6").width();
      int portraitSlot = 0;
      int i;
      // Portrait ids start at -1 only when separatePortraits is set. releaseResources then skips
      // empty slots, and it releases nothing when the flag is off.
      if (Util.separatePortraits) {
         for (i = 0; i < 3; ++i) {
            this.portraitIds[i] = -1;
         }
      }

      // Enemies load their sprite only when their template stats array is shorter than 15 entries.
      // Players always load theirs and record a portrait id; with separatePortraits the PNG is
      // stored under the system_7_ key that drawBattleSlots and releaseResources use.
      for (int j = 0; j < this.spriteList.count; ++j) {
         Combatant s = (Combatant) this.spriteList.get(j);
         UnitTemplate sprite = Resources.getTemplate(s.templateId);
         if (s.isEnemy) {
            if (sprite.stats.length < 15) {
               Resources.loadSprite(s.name, 1);
            }
         } else {
            Resources.loadSprite(s.name, 7);
            // portraitSlot is never reset between units, so more than three player units would run
            // past portraitIds.
            this.portraitIds[portraitSlot++] = sprite.stats[0];
            if (Util.separatePortraits) {
               String key = "system_7_" + sprite.stats[0];
               Resources.putImage(GameCanvas.loadImage("/system/7_" + sprite.stats[0] + ".png"), key);
            }
         }
      }

      // This keeps the script marked busy for the whole battle. The settlement in update lowers
      // it again.
      ++this.canvas.script.busyCount;
      // -1 marks an unset column, replaced by 36 for enemies and 140 for players.
      if (Util.enemyX == -1) {
         Util.enemyX = 36;
      }

      if (Util.playerX == -1) {
         Util.playerX = 140;
      }

      int playerNo = 0;
      int enemyNo = 0;
      int x;
      int height;
      int offset;
      // Each side splits availableSpan into equal slots, one per unit, and posY is set to slot
      // start + offset + height. For example, with span 109, three enemies and a 30px sprite: slot
      // 36, offset (36 - 30) / 2 = 3, so the second enemy gets posY 16 + 36 + 3 + 30 = 85. A
      // sprite taller than its slot gets a negative offset, which ends it at the slot's end.
      for (i = 0; i < this.spriteList.count; ++i) {
         Combatant s = (Combatant) this.spriteList.get(i);
         height = Resources.get(s.name).height();
         if (s.isEnemy) {
            x = Util.enemyX;
            // The middle unit of a row of three is shifted by rowShift: toward the player side for
            // enemies, and the opposite way for players.
            if (this.enemyCount == 3 && enemyNo == 1) {
               x += Util.rowShift;
            }

            if (availableSpan / this.enemyCount > height) {
               offset = (availableSpan / this.enemyCount - height) / 2;
            } else {
               offset = availableSpan / this.enemyCount - height;
            }

            s.posY = Util.battleLeft + availableSpan / this.enemyCount * enemyNo + offset + height;
            s.posX = x;
            ++enemyNo;
         } else {
            x = Util.playerX;
            if (this.playerCount == 3 && playerNo == 1) {
               x -= Util.rowShift;
            }

            if (availableSpan / this.playerCount > height) {
               offset = (availableSpan / this.playerCount - height) / 2;
            } else {
               offset = availableSpan / this.playerCount - height;
            }

            s.posY = Util.battleLeft + availableSpan / this.playerCount * playerNo + offset + height;
            s.posX = x;
            ++playerNo;
         }
      }

      // 把底部面板画到背景缓冲上
      this.drawBattleSlots(this.canvas.mapScreen.frameGraphics[0], false);
      this.canvas.music.play(1, -1);
      // All effectCount animations share one particle sprite and are each loaded with frameIndex.
      if (this.picPath != null && this.picPath.length() > 0) {
         this.particleSprite = new Sprite("/" + this.picPath, this.frameIndex);
         this.animations = new Animation[this.effectCount];

         for (i = 0; i < this.effectCount; ++i) {
            this.animations[i] = new Animation(this.particleSprite);
            this.animations[i].load(this.frameIndex);
         }
      }

   }

   public final void keyPressed(int keyCode) {
      // Keys do nothing while a text window is still running or when no player unit is choosing.
      if (!((BaseCanvas) this.canvas).script.textWindow.isDone()) return;
      if (activeActor == null) return;
      // 数字键0：短信全回复
      if (this.cheatState == 0 && keyCode == 48 && this.commandMenu.state == 1) {
         // Key 0 only starts the SMS flow from the main menu, when SMS is enabled, the unit's next
         // level stays within the current choiceList cap, the unit is below maxLevel - 1 and the
         // midlet defines SMS-Cheat-Code0. paint uses the same level tests to show the SMS icon.
         if (!Util.smsEnabled) {
            return;
         }

         if (((BaseCanvas) this.canvas).script.choiceIndex < ((BaseCanvas) this.canvas).script.choiceList.length &&
                 activeActor.stat(0, 0) + 1 > ((BaseCanvas) this.canvas).script.choiceList[((BaseCanvas) this.canvas).script.choiceIndex]) {
            return;
         }

         if (activeActor.stat(0, 0) >= Util.maxLevel - 1) {
            return;
         }

         if (Midlet.getProperty("SMS-Cheat-Code0") == null) {
            return;
         }

         // cheatState steps through 1 prompt, 2 wait for answer, 3 sending, and 4 finish, all
         // inside update.
         this.cheatState = 1;
         return;
      }

      // Only the main menu (state 1) and target selection (state 4) move the cursor here; other
      // menu input is handled by commandMenu.handleKeys in updateMenuAction.
      if (this.commandMenu.state == 1 || this.commandMenu.state == 4) {
         int action = this.mapKey(keyCode);
         if (action == 2) {
            this.commandMenu.moveCursor(-1);
         } else if (action == 5) {
            this.commandMenu.moveCursor(1);
         }
      }
   }

   /**
    * 加入战斗单位
    */
   public final void addSprite(Combatant s) {
      // unitIndex is taken before the add, so it equals the unit's position in spriteList. Each
      // call also counts the unit toward its side, which initScene's layout relies on.
      s.active = true;
      s.unitIndex = this.spriteList.count;
      if (s.isEnemy) {
         ++this.enemyCount;
      } else {
         ++this.playerCount;
      }

      s.setActive(true);
      s.active = true;
      s.removed = false;
      this.spriteList.add(s);
   }

   /**
    * 收集符合条件的目标，返回是否存在
    */
   private boolean collectTargets(Vector list, boolean isEnemy, boolean isDead) {
      // The list is emptied first so entries from an earlier menu never remain. For example, the
      // attack command calls this with isEnemy true and isDead false, which collects every living,
      // non-removed enemy.
      list.removeAllElements();

      for (int i = 0; i < this.spriteList.count; ++i) {
         Combatant s = (Combatant) this.spriteList.get(i);
         if (s.isEnemy == isEnemy && s.dead == isDead && !s.removed) {
            list.addElement(s);
         }
      }

      return list.size() > 0;
   }

   /**
    * 随机选取一名存活的我方单位
    */
   private int randomLivingPlayer(boolean isEnemy) {
      // idx is checked before it is decremented, so it counts down over living players only. For
      // example, with idx 1 and players A (dead), B and C: B sees 1 and moves idx to 0, then C
      // sees 0 and is returned. -1 comes back if no match is reached.
      int idx = Util.random(this.playerCount);

      for (int i = 0; i < this.spriteList.count; ++i) {
         Combatant s = (Combatant) this.spriteList.get(i);
         if (!s.isEnemy && !s.dead && idx-- <= 0) {
            return s.unitIndex;
         }
      }

      return -1;
   }

   // sel: -1 我方全体，-2 敌方全体，其他为单位序号
   private void markTargets(int sel, boolean isDead) {

      // A unit in the selection is lit only when its dead state matches isDead, and any unit
      // outside it is unlit. -3 matches no unitIndex, so passing it clears every highlight.
      for (int i = 0; i < this.spriteList.count; ++i) {
         Combatant s = (Combatant) this.spriteList.get(i);
         if (sel == -1 && !s.isEnemy || sel == -2 && s.isEnemy || sel == s.unitIndex) {
            if (s.dead == isDead) {
               s.highlighted = true;
            }
         } else {
            s.highlighted = false;
         }
      }

   }

   /**
    * 处理菜单操作
    * 控制单位动作：攻击 释放技能 使用物品 逃跑
    */
   private void updateMenuAction() {
      // Menu input waits until any text window has finished.
      if (!this.canvas.script.textWindow.isDone()) {
         return;
      }

      int keyResult;
      int target;
      int cast;
      UnitData targetEntry;
      // keyResult 2 confirms the current choice and 3 clears the target preview in state 4;
      // smaller values refresh the preview while the cursor moves.
      keyResult = this.commandMenu.handleKeys();
      if (this.commandMenu.state == 1 && keyResult == 2) {
         if (this.commandMenu.selectedIndex == 0) {
            this.collectTargets(this.targetUnits, true, false);
         }

         if (this.commandMenu.selectedIndex == 1 || this.commandMenu.selectedIndex == 2) {
            // 当前为释放技能
            if (this.commandMenu.selectedIndex == 1) {
               // A negative stats[12] blocks skills; the enemy AI in update checks the same field
               // before casting.
               if (activeActor.stats[12] < 0) {
                  this.canvas.script.showText(-1, Util.battleTexts[9], null, true);
                  this.commandMenu.page = 0;
               } else {
                  // 没有可用技能
                  if (activeActor.skills.length < 1) {
                     this.canvas.script.showText(-1, Util.battleTexts[10] + Util.skillLabel, null, true);
                     this.commandMenu.page = 0;
                  } else {
                     Resources.fill(activeActor.skills, this.skillEntries, 4);

                     int i = 0;
                     // After a removal, i is stepped back so the element that moved into slot i is
                     // tested next. For example, with entries [A cost 8, B cost 3] and 5 MP, A is
                     // removed at 0, i goes -1 then 0, and B is tested and kept.
                     while (i < this.skillEntries.size()) {
                        // MP不足的技能移除
                        if (((UnitData) this.skillEntries.elementAt(i)).stats[2] > activeActor.stat(5, 0)) {
                           this.skillEntries.removeElementAt(i--);
                        }

                        ++i;
                     }

                     // 此时没有可用技能
                     if (this.skillEntries.size() < 1) {
                        this.canvas.script.showText(-1, Util.battleTexts[11], null, true);
                        this.commandMenu.page = 0;
                     }
                  }
               }
            } else {
               // Items are listed from itemKinds without any cost filter.
               Resources.fillAll(this.itemKinds, this.inventoryItems, 4);
            }
         }

         // 逃跑
         if (this.commandMenu.selectedIndex == 3) {
            // A successful escape gives every living player flee action 9, which update's action
            // loop plays out before marking the unit removed. A failed attempt still ends this
            // player's turn, because activeActor becomes null.
            if (this.canvas.script.fleeAllowed == 1 && Util.random(100) <= Util.escapeChance) {
               // 逃跑成功
               activeActor.acting = false;
               activeActor = null;
               escaped = true;

               for (int j = 0; j < this.spriteList.count; ++j) {
                  Combatant s = (Combatant) this.spriteList.get(j);
                  if (!s.isEnemy && !s.dead) {
                     s.setAction(9, 0, 0, 0);
                     s.finish();
                  }
               }
            } else {
               activeActor.acting = false;
               activeActor = null;
               this.canvas.script.showText(-1, Util.battleTexts[12], null, true);
            }
         }
      }

      // 选定技能或物品后，检查是否有可用目标
      if ((this.commandMenu.state == 2 || this.commandMenu.state == 3) && keyResult == 2) {
         targetEntry = (UnitData) this.commandMenu.selectedItem;

         // Skill types carry an offset of 20, so cast is the bare subtype: above 3 targets
         // enemies, and cast % 4 above 1 targets dead units. For example, item type 2 gives a
         // friendly dead target (cast 2), and skill type 25 gives cast 5, a living enemy.
         cast = this.commandMenu.state == 2 ? targetEntry.type - 20 : targetEntry.type;
         if (!this.collectTargets(this.targetUnits, cast > 3, cast % 4 > 1)) {
            this.canvas.script.showText(-1, Util.battleTexts[11], null, true);
            this.commandMenu.page = 0;
         }
      }

      if (this.commandMenu.state == 4) {
         // The main menu choice that led here: 0 is attack, 1 is skill, 2 is item.
         int sel = this.commandMenu.getChoice(2);
         // The preview highlights what the confirmed action will hit. The state here is 4, so the
         // ternary keeps skill types with their 20 offset, which is why 21, 23 and 25 are checked
         // next to 1, 3 and 5: 1 and 3 select all players (-1), 5 selects all enemies (-2), and
         // anything else selects a single unit.
         if (keyResult < 2) {
            if (sel == 0) {    // 攻击
               this.markTargets(((Combatant) this.commandMenu.selectedItem).unitIndex, false);
            }

            if (sel > 0) {    // 选中技能或物品
               targetEntry = (UnitData) this.commandMenu.getEntry(1);
               cast = this.commandMenu.state == 2 ? targetEntry.type - 20 : targetEntry.type;    // 获取子类型
               target = ((Combatant) this.commandMenu.selectedItem).unitIndex;
               if (cast != 1 && cast != 3 && cast != 21 && cast != 23) {
                  if (cast == 5 || cast == 25) {
                     target = -2;
                  }
               } else {
                  target = -1;
               }

               this.markTargets(target, cast % 4 > 1);
            }
         }

         if (keyResult == 2) {    // 确定选择
            // Confirming clears every highlight before the action starts.
            this.markTargets(-3, false);
            int targetIndex;
            // cast is reused for the main menu choice. The action number passed to startAction is
            // choice + 1, so 1 is attack, 2 is skill and 3 is item, matching the action cases in
            // update.
            if ((cast = this.commandMenu.getChoice(2)) == 0) {    // 攻击
               activeActor.startAction(1, this.spriteList, ((Combatant) this.commandMenu.selectedItem).unitIndex, false, 0);
            }

            if (cast > 0) {    // 技能或物品
               targetEntry = (UnitData) this.commandMenu.getEntry(1);
               // Here cast is the main menu choice, so a skill (1) removes the 20 offset. Subtypes
               // 2 and 3 act on dead units, which the deadTargets flag passes on.
               target = cast == 1 ? targetEntry.type - 20 : targetEntry.type;    // 获取子类型
               targetIndex = ((Combatant) this.commandMenu.selectedItem).unitIndex;
               boolean deadTargets = false;
               if (target != 1 && target != 3) {
                  if (target == 5) {
                     targetIndex = -2;
                  }
               } else {
                  targetIndex = -1;
               }

               if (target == 2 || target == 3) {
                  deadTargets = true;
               }

               activeActor.startAction(cast + 1, this.spriteList, targetIndex, deadTargets, targetEntry.id);
            }

            // cast+1==3 is an item use. Stepping the sprite list count-1 times goes around almost
            // a full lap, leaving its cursor one unit behind where it was, if next() wraps as
            // update relies on.
            if (cast + 1 == 3) {
               for (int i = 0; i < this.spriteList.count - 1; ++i) {
                  this.spriteList.next();
               }
            }

            // Clearing activeActor ends the player's input, and the action runs in update's action
            // loop.
            this.activeActor.acting = false;
            this.activeActor = null;
         }

         if (keyResult == 3) {
            this.markTargets(-3, false);
         }
      }

   }

   /**
    * 战斗逻辑主方法（每帧调用）
    */
   public final void update() {
      String text;
      // 短信全回复流程
      if (this.cheatState == 1) {
         // Every SMS state returns early, so battle turns and actions pause on those frames.
         this.cheatState = 2;
         if ((text = Midlet.getProperty("SMS-Cheat-Text0")) == null) {
            text = "发送短信全回复？";
         }

         ((BaseCanvas) this.canvas).script.enqueueCommands(new String[] {"ptext", "0", text}, true);
         ((BaseCanvas) this.canvas).script.runScript();
         return;
      }

      if (this.cheatState == 2) {
         if (!((BaseCanvas) this.canvas).script.textWindow.isDone()) {
            return;
         }

         if (((BaseCanvas) this.canvas).script.popupBox != null) {
            return;
         }

         // branchResult 1 is the yes answer to the prompt: a sending notice is shown and the flow
         // moves to state 3. Any other answer hides the window and ends the flow.
         if (((BaseCanvas) this.canvas).script.branchResult == 1) {
            ((BaseCanvas) this.canvas).script.enqueueCommands(new String[] {"info", "发送中..", "10", "1"}, true);
            ((BaseCanvas) this.canvas).script.runScript();
            this.cheatState = 3;
            return;
         }

         ((BaseCanvas) this.canvas).script.textWindow.visible = false;
         this.cheatState = 0;
         return;
      }

      if (this.cheatState == 3) {
         if (!((BaseCanvas) this.canvas).script.textWindow.isDone()) {
            return;
         }

         text = Midlet.getProperty("SMS-Cheat-Text2");
         // When Util.canActThisTurn(0) is true, the active actor is passed to script.advanceSprite
         // with -1 and the optional SMS-Cheat-Text2 line is said before state 4; otherwise the
         // flow just ends.
         if (Util.canActThisTurn(0)) {
            ((BaseCanvas) this.canvas).script.advanceSprite(this.activeActor, -1);
            if (text != null) {
               ((BaseCanvas) this.canvas).script.enqueueCommands(new String[] {"say", "-1", text}, true);
               ((BaseCanvas) this.canvas).script.runScript();
            }

            this.cheatState = 4;
            return;
         }

         this.cheatState = 0;
         return;
      }

      if (this.cheatState == 4) {
         if (!this.canvas.script.textWindow.isDone()) {
            return;
         }

         this.canvas.script.textWindow.visible = false;
         this.cheatState = 0;
         // After the flow the panel's static numbers may differ, so a full panel repaint is
         // requested.
         this.redrawPending = true;
      }

      // A new turn starts only when the screen is not blank, no player is choosing and no action
      // is still running.
      if (!this.blankScreen && this.activeActor == null && !this.turnBusy) {
         Combatant unit;
         // 更新存活单位统计
         for (int i = 0; i < this.spriteList.count; ++i) {
            unit = (Combatant) this.spriteList.get(i);
            // active records whether a unit is counted in playerCount or enemyCount. A dead or
            // removed unit is uncounted once, and a unit that is alive again is counted again, so
            // the counts track living units. Dead players take pose 6, the same pose the action
            // loop uses for inactive units.
            if (unit.active && (unit.dead || unit.removed)) {
               unit.active = false;
               unit.setActive(true);
               if (unit.isEnemy) {
                  unit.counted = false;
                  --this.enemyCount;
               } else {
                  unit.pose = 6;
                  --this.playerCount;
               }
            }

            if (!unit.dead && !unit.active && !unit.removed) {
               unit.active = true;
               if (unit.isEnemy) {
                  unit.counted = true;
                  ++this.enemyCount;
               } else {
                  ++this.playerCount;
               }
            }
         }

         if (this.playerCount > 0 && this.enemyCount > 0) {
            // 轮到下一个可行动的单位
            Combatant next;
            do {
               // Reaching the first unit again starts a new round, and every unit is set inactive.
               // Dead units, removed units and units with a negative stats[11] are skipped.
               if ((next = (Combatant) this.spriteList.next()) == this.spriteList.get(0)) {
                  for (int i = 0; i < this.spriteList.count; ++i) {
                     ((Combatant) this.spriteList.get(i)).setActive(false);
                  }
               }
            } while (next.dead || next.removed || next.stats[11] < 0);

            if (next.isEnemy) {
               // 敌方自动行动
               Combatant actor = next;
               if (this.canvas.script.fleeAllowed == 1 && Util.random(100) < Util.enemyFleeChance) {
                  actor.setAction(9, 0, 0, 0);
                  actor.finish();
               } else {
                  short skillId;
                  // Enemies cycle through their skills list, where id 0 means a plain attack. A
                  // skill is used only when the item exists, its cost is below the unit's MP and
                  // stats[12] is not negative; otherwise it falls back to attack on a random
                  // living player.
                  int action = (skillId = actor.skills[actor.skillCursor]) == 0 ? 1 : 2;
                  int target = this.randomLivingPlayer(false);
                  if (action == 2) {
                     UnitData entry;
                     if ((entry = Resources.getItem(skillId)) != null && entry.stats[2] < actor.stat(5, 0) && actor.stats[12] >= 0) {
                        // Types above 21 aim at players: even types pick one at random, odd types
                        // hit all (-1). Lower types aim at the caster's side: even types target
                        // the caster itself, odd types target all enemies (-2). For example, 22
                        // hits one player, 23 hits every player and 20 targets the caster.
                        if (entry.type > 21) {
                           target = entry.type % 2 == 0 ? this.randomLivingPlayer(false) : -1;
                        } else {
                           target = entry.type % 2 == 0 ? actor.unitIndex : -2;
                        }
                     } else {
                        action = 1;
                     }
                  }

                  // The cursor wraps with modulo, so the skills array must hold at least one
                  // entry.
                  actor.skillCursor = (actor.skillCursor + 1) % actor.skills.length;
                  actor.startAction(action, this.spriteList, target, false, skillId);
               }

               // The enemy's action then runs in the action loop on the following frames.
               this.turnBusy = true;
            } else {
               // A player turn resets the menu, and the unit waits for input through keyPressed
               // and updateMenuAction.
               this.commandMenu.reset();
               this.activeActor = next;
               this.activeActor.acting = true;
            }

            this.frameTick = 0;
            return;
         }

         // 战斗结束，结算
         if (!this.resultShown) {
            // resultShown makes settlement run once per battle. The busyCount decrement pairs with
            // the increment in initScene.
            this.resultShown = true;
            // Any exception ends settlement early without retrying, because resultShown is already
            // set.
            try {
               this.canvas.script.busyCount--;
               // defeatFlag changes only whether the stage command is queued on defeat. The state
               // command is queued on defeat either way, unless the party escaped.
               if (!this.escaped && this.playerCount <= 0 && this.canvas.script.defeatFlag != 0) {
                  if (!this.escaped && this.playerCount == 0) {
                     this.canvas.script.enqueueCommands(new String[] {"stage", String.valueOf(4), "0"}, true);
                     this.canvas.script.enqueueCommands(new String[] {"state", "1", "-2"}, false);
                  }
               } else {
                  this.canvas.script.enqueueCommands(new String[] {"stage", String.valueOf(4), "0"}, true);
                  if (!this.escaped && this.playerCount == 0) {
                     this.canvas.script.enqueueCommands(new String[] {"state", "1", "-2"}, false);
                  }
               }

               // branchResult is 0 after an escape or a defeat and 1 after a victory.
               if (this.escaped) {
                  this.canvas.script.branchResult = 0;
                  this.canvas.script.enqueueCommands(new String[] {"info", Util.battleTexts[1]}, true);
               } else if (this.playerCount > 0) {
                  this.canvas.script.branchResult = 1;
                  int exp = 0;
                  int gold = 0;
                  int enemyNo = 0;
                  IntStack drops = new IntStack(20);
                  int expRate = 1;
                  int goldRate = 1;
                  int[] enemyLevels = new int[3];
                  int[] enemyExps = new int[3];
                  // Every enemy not removed by fleeing adds its exp and gold and rolls its drops,
                  // dead or alive. enemyLevels and enemyExps hold three entries, one per enemy in
                  // list order.
                  for (int i = 0; i < this.spriteList.count; ++i) {
                     unit = (Combatant) this.spriteList.get(i);
                     if (unit.isEnemy && !unit.removed) {
                        ++enemyNo;
                        enemyLevels[enemyNo - 1] = unit.stat(0, 0);
                        exp += unit.stat(1, 0);
                        enemyExps[enemyNo - 1] = unit.stat(1, 0);
                        gold += unit.stat(11, 0);
                        // 掉落判定
                        for (int k = 0; unit.drops != null && k < unit.drops.length; k += 2) {
                           if (Util.random(100) < unit.drops[k + 1]) {
                              drops.append(unit.drops[k]);
                           }
                        }
                     }

                     // A living player with stats[50] or stats[51] set, or the matching script
                     // slot flag, switches the exp or gold rate to that slot's level.
                     if (!unit.isEnemy && !unit.dead) {
                        if (unit.stats[50] > 0 || this.canvas.script.slot1Enabled) {
                           expRate = this.canvas.script.slotLevels[1];
                        }

                        if (unit.stats[51] > 0 || this.canvas.script.slot0Enabled) {
                           goldRate = this.canvas.script.slotLevels[0];
                        }
                     }
                  }

                  if (drops.size > 0) {
                     // 合并相同的掉落物品
                     int[][] dropCounts = new int[drops.size][2];
                     int kinds = 0;
                     for (int i = 0; i < drops.size; ++i) {
                        boolean found = false;
                        for (int k = 0; k < kinds; ++k) {
                           if (dropCounts[k][0] == drops.data[i]) {
                              dropCounts[k][1]++;
                              found = true;
                           }
                        }

                        if (!found) {
                           dropCounts[kinds][0] = drops.data[i];
                           dropCounts[kinds][1] = 1;
                           ++kinds;
                        }
                     }

                     String[] list;
                     (list = new String[(kinds << 1) + 3])[0] = "list";
                     list[1] = "-1";
                     list[2] = Util.battleTexts[2];

                     for (int i = 0; i < kinds; ++i) {
                        Resources.addItem(dropCounts[i][0], dropCounts[i][1]);
                        list[(i << 1) + 3] = dropCounts[i][0] + "";
                        list[(i << 1) + 1 + 3] = dropCounts[i][1] + "";
                     }

                     this.canvas.script.enqueueCommands(list, true);
                  }

                  // For example, 50 gold at rate 2 gives 100 coins and a gold message; no message
                  // is shown when the gain is 0.
                  int goldGain = gold * goldRate;
                  this.canvas.script.coins += goldGain;
                  if (goldGain > 0) {
                     this.canvas.script.enqueueCommands(new String[] {"info", Util.battleTexts[3] + goldGain + "\\d"}, true);
                  }

                  // Only living players get exp. With expShareRange above 0, a unit receives only
                  // the exp of enemies within that many levels of its own, and at least 1. For
                  // example, a level 10 unit with range 2 against enemies of level 9 (30 exp) and
                  // level 15 (80 exp) gets 30. Unused enemy slots hold level 0 and 0 exp, so they
                  // add nothing.
                  int expGain = exp * expRate;
                  for (int i = 0; i < this.spriteList.count; ++i) {
                     unit = (Combatant) this.spriteList.get(i);
                     if (!unit.isEnemy && expGain > 0 && !unit.dead) {
                        int share = expGain;
                        // 只获得等级相近敌人的经验
                        if (Util.expShareRange > 0) {
                           share = 0;
                           for (int k = 0; k < enemyLevels.length; ++k) {
                              if (Math.abs(unit.stat(0, 0) - enemyLevels[k]) <= Util.expShareRange) {
                                 share += enemyExps[k];
                              }
                           }

                           if (share == 0) {
                              share = 1;
                           }
                        }

                        unit.setStat(1, 0, share, false);

                        // This loop repeats while expToNextLevel returns a non-positive gain and no
                        // level cap is hit, applying one effect each pass. It ends once the gain
                        // is positive or a cap zeroes the stored exp.
                        while (true) {
                           int gain = Util.expToNextLevel(unit);
                           short level = unit.stat(0, 0);
                           // The current choiceList entry caps the level until choiceIndex runs
                           // past the array. Reaching it zeroes exp and sets levelCapReached, which
                           // keeps the script busy below.
                           if (this.canvas.script.choiceIndex < this.canvas.script.choiceList.length &&
                                   level >= this.canvas.script.choiceList[this.canvas.script.choiceIndex]) {
                              // At a cap, a unit that levelled up this battle has the overflow
                              // -gain taken from the reported share, so share 50 with gain -20
                              // reports 30. A unit that did not level reports 0.
                              if (unit.leveledUp) {
                                 share -= gain <= 0 ? -gain : 0;
                              } else {
                                 share = 0;
                              }

                              unit.setStat(1, 0, 0, true);
                              this.canvas.script.levelCapReached = 1;
                           } else if (level >= Util.maxLevel - 1) {
                              if (unit.leveledUp) {
                                 share -= gain <= 0 ? -gain : 0;
                              } else {
                                 share = 0;
                              }

                              unit.setStat(1, 0, 0, true);
                           } else if (gain <= 0) {
                              // Each level-up goes through script.levelUp, and only the first one
                              // per battle queues the level-up message; the flag also makes
                              // releaseResources restore HP and MP.
                              if (this.canvas.script.levelUp(unit, gain) && !unit.leveledUp) {
                                 unit.leveledUp = true;
                                 this.canvas.script.enqueueCommands(new String[] {"info", unit.displayName + Util.battleTexts[6]}, true);
                              }
                              continue;
                           }

                           // The exp message reports share, after any cap reduction above.
                           this.canvas.script.enqueueCommands(new String[] {
                                   "info", unit.displayName + Util.battleTexts[7] + share}, true);
                           break;
                        }
                     }
                  }
               } else {
                  // Defeat: neither an escape nor a living player.
                  this.canvas.script.branchResult = 0;
                  this.canvas.script.enqueueCommands(new String[] {"info", Util.battleTexts[8]}, true);
               }

               // levelCapReached re-raises busyCount after the decrement above, so the script stays
               // busy until the pending effects are handled.
               if (this.canvas.script.levelCapReached == 1) {
                  this.canvas.script.busyCount++;
               }

               return;
            } catch (Exception e) {
               return;
            }
         }
      } else {
         // This branch runs each frame while a player is choosing or an action is running.
         if (this.activeActor != null)
            this.updateMenuAction();

         // turnBusy is cleared here and set again below while any unit still has an action, so the
         // turn ends on the first frame in which none do.
         this.turnBusy = false;

         int j = 0;
         while (j < this.spriteList.count) {
            Combatant s = (Combatant) this.spriteList.get(j);
            s.frameCounter++;

            // Idle units show pose 0 while active and pose 6 while inactive.
            if (!s.hasAction && !s.finish()) {
               s.pose = s.active ? 0 : 6;
            }

            // 执行动作
            if (s.hasAction) {
               // Attack, skill and item actions (1 to 3) hand each frame to the unit's own frame
               // method and finish when it returns true. The other cases move the unit by hand
               // each frame.
               switch (s.actionType) {
                  case 1:
                     if (s.attackFrame(s.actionTargets)) {
                        s.finish();
                     }
                     break;
                  case 2:
                     if (s.skillFrame(s.actionTargets, Resources.getItem(s.actionParam))) {
                        s.finish();
                     }
                     break;
                  case 3:
                     if (s.itemFrame(s.actionTargets, Resources.getItem(s.actionParam))) {
                        s.finish();
                     }
                     break;
                  case 4:
                     if (s.frameCounter < 17) {
                        s.pose = 0;
                        s.actionDone = true;
                     } else {
                        s.actionDone = false;
                        s.finish();
                     }
                     break;
                  case 5:
                  case 6:

                     boolean done = false;
                     // Enemies and units not in mode 1 slide 4 * actionParam pixels per frame
                     // while frameCounter is below 5: players toward smaller x, enemies toward
                     // larger x. For example, a player with actionParam 2 moves 8 pixels left each
                     // frame.
                     if (s.mode != 1 || s.isEnemy) {
                        if (s.frameCounter < 5) {
                           s.posX = s.posX - 4 * (s.isEnemy ? -1 : 1) * s.actionParam;
                           s.pose = 0;
                        } else {
                           done = true;
                        }
                     } else {    // 冲向目标并沿路径返回
                        Combatant targetEntity = (Combatant) s.actionTargets.elementAt(0);

                        // On frame 1 a path is built to the side of the target, offset by half of
                        // each sprite's width and height. Frames 2 to pathLength+1 follow it.
                        // actionParam -1 walks the stored path backwards, which returns the unit
                        // to where it started.
                        if (s.frameCounter == 1) {
                           s.pose = 0;
                           if (s.actionParam != -1) {
                              s.buildPath(s.posX,
                                      s.posY,
                                      targetEntity.posX + targetEntity.sprite.width() / 2 + s.sprite.width() / 2,
                                      targetEntity.posY - targetEntity.sprite.height() / 2 + s.sprite.height() / 2);
                           }
                        }

                        if (s.frameCounter > 1 && s.frameCounter - 2 < s.pathLength) {
                           if (s.actionParam != -1) {
                              s.posX = s.pathXs[s.frameCounter - 2];
                              s.posY = s.pathYs[s.frameCounter - 2];
                           } else {
                              // Walking backwards with pathLength 5: frame 2 reads index 4 and
                              // frame 6 reads index 0, the starting point.
                              s.posX = s.pathXs[s.pathLength - 1 - (s.frameCounter - 2)];
                              s.posY = s.pathYs[s.pathLength - 1 - (s.frameCounter - 2)];
                           }
                        }

                        // The move ends once frameCounter has passed every path step.
                        if (s.frameCounter - 2 >= s.pathLength) {
                           done = true;
                        }
                     }

                     if (done) {
                        s.finish();
                     }
                     break;
                  case 7:
                     if (s.frameCounter < 6) {
                        // frameSteps gives the pixel step for each frame, applied in the unit's
                        // own direction with pose 4.
                        s.posX += s.frameSteps[s.frameCounter] * (s.isEnemy ? -1 : 1);
                        s.pose = 4;
                     } else {
                        s.finish();
                     }
                     break;
                  case 8:
                     if (s.frameCounter < 6) {
                        // At frame 1 the unit jumps 20 pixels in its direction, and each later
                        // frame below 6 moves it back 4.
                        if (s.frameCounter == 1) {
                           s.posX += 20 * (s.isEnemy ? -1 : 1);
                           s.pose = 0;
                        } else {
                           s.posX -= 4 * (s.isEnemy ? -1 : 1);
                        }
                     } else {
                        s.finish();
                     }
                     break;
                  case 9:    // 逃跑
                     // Fleeing moves the unit 12 pixels per frame away from its row, players
                     // toward larger x, until frame 8; then it is marked removed, and the next
                     // turn's recount drops it from its side.
                     if (s.frameCounter < 8) {
                        s.posX = s.posX + 12 * (s.isEnemy ? -1 : 1);
                        s.pose = 0;
                     } else {
                        s.removed = true;
                        s.finish();
                     }
                     break;
                  default:
                     break;
               }
            }

            if (s.hasAction) turnBusy = true;
            ++j;
         }
      }
   }

   /**
    * 主渲染方法
    */
   public final void paint(Graphics g) {
      try {
         // 动画循环5帧
         animFrame++;
         // animFrame therefore cycles through 1, 2, 3, 4, 0 for the cursor animation.
         if (animFrame % 5 == 0) animFrame = 0;

         g.setColor(0, 0, 0);
         // Drawing is clipped to 176 by 208, and the anchor 20 used below is Graphics.TOP | LEFT.
         g.setClip(0, 0, 176, 208);
         if (blankScreen) {
            g.fillRect(0, 0, 176, 208);
            return;
         }

         // The static panel is repainted into the background buffer only when requested, and the
         // buffer is then copied whole each frame.
         if (this.redrawPending) {
            this.redrawPending = false;
            this.drawBattleSlots(this.canvas.mapScreen.frameGraphics[0], false);
         }
         // 战场背景
         g.drawImage(this.canvas.mapScreen.frameBuffers[0], 0, 0, 20);

         Combatant unit = null;

         // Only the first unit that is both hidden and visibleFlag is held back and drawn after
         // all others; later such units are drawn in list order.
         for (int i = 0; i < this.spriteList.count; ++i) {
            Combatant s = (Combatant) this.spriteList.get(i);
            if (s.hidden && unit == null && s.visibleFlag) {
               unit = s;
            } else {
               s.draw(g);
            }
         }

         // 最后绘制，显示在其他单位之上
         if (unit != null) {
            unit.draw(g);
         }
         // The live HP and MP numbers and bars are drawn over the copied panel every frame.
         this.drawBattleSlots(g, true);

         // The cursor follows the choice at the menu's deepest level, 44 pixels per slot: choice 2
         // puts it at x 91, just above the panel.
         int x = this.commandMenu.getChoice(this.commandMenu.depth - 1);
         Util.drawCursor(g, Resources.get("system_9"), this.animFrame, 3 + x * 44, 211 - this.getPanelHeight());
         // The horizontal translation is reset and the clip is restored after the cursor and panel
         // drawing.
         g.translate(-g.getTranslateX(), 0);
         g.setClip(0, 0, 176, 208);

         if (this.activeActor != null) {
            // During target selection, odd subtypes (1, 3 and 5 after removing a skill's 20
            // offset) are the ones that hit a whole side, so the menu highlights every entry.
            if (this.commandMenu.state == 4) {
               UnitData chosen = (UnitData) this.commandMenu.getEntry(1);
               x = chosen.type > 20 ? chosen.type - 20 : chosen.type;
               if (x % 2 == 1) {
                  this.commandMenu.highlightAll = true;
               }
            }

            if (this.commandMenu.state != 2 && this.commandMenu.state != 3) {
               commandMenu.paint(this, g, 3, -1);
            } else {
               this.commandMenu.paint(this, g, 5, 120);
            }
         }

         // The SMS icon appears under the same level tests keyPressed uses for key 0. Only its
         // part from column 56 onward is drawn, at the right edge: an 80 pixel wide icon gives x
         // 24 and is drawn at 176 - 24 - 1 = 151.
         if (Util.smsEnabled && Util.smsIcon != null &&
                 this.activeActor != null && (this.canvas.script.choiceIndex >= this.canvas.script.choiceList.length || this.activeActor.stat(0, 0) + 1 <= this.canvas.script.choiceList[this.canvas.script.choiceIndex]) && this.activeActor.stat(0, 0) < Util.maxLevel - 1) {
            x = Util.smsIcon.getWidth() - 56;
            DrawUtil.drawImageClipped(g, Util.smsIcon, 176 - x - 1, 1, 56, 0, x, Util.smsIcon.getHeight());
         }

         // Effects are stepped inside paint, so their speed follows the paint rate.
         if (picPath != null && picPath.length() > 0) {
            g.setClip(0, 0, 176, 208);
            for (int i = 0; i < effectCount; i++) {
               animations[i].update();
               animations[i].paint(g);
            }
         }

         // The overlay images appear only in the submenus and target selection, and in target
         // selection they are hidden when showHud is off.
         if (this.commandMenu.state > 1) {
            if (!Util.showHud && this.commandMenu.state == 4) {
               return;
            }
            if (ScriptScene.tceImage != null) {
               g.setClip(0, 0, 176, 208);
               g.drawImage(ScriptScene.tceImage, 176 - ScriptScene.tceImage.getWidth(), 208 - ScriptScene.tceImage.getHeight(), 20);
            }
            if (ScriptScene.tokenImage != null) {
               g.drawImage(ScriptScene.tokenImage, 0, 208 - ScriptScene.tokenImage.getHeight(), 20);
            }
         }

      } catch (Exception e) {
         return;
      }
      // Reached only when painting completed without an exception.
      ++this.frameTick;
   }

   public final boolean drawTitle(Graphics g, String hintText) {
      return false;
   }

   /**
    * The menu header is suppressed while text is showing, while target selection runs with showHud
    * off, and at the top menu depth. Otherwise the list is centred above the panel: a 60 pixel
    * panel with 4 items gives originY (208 - 60 - 10 - 60) / 2 = 39.
    */
   public final boolean drawHeader(Graphics g, Vector items) {
      if (!this.canvas.script.textWindow.isDone()) {
         return true;
      }
      if (!Util.showHud && this.commandMenu.state == 4) {
         return true;
      }
      if (this.commandMenu.depth == 1) {
         return true;
      }
      this.commandMenu.originY = (208 - Resources.get("system_0").height() - 10 - this.commandMenu.itemCount() * 15) / 2;
      return false;
   }

   /**
    * Only the skill and item lists are drawn here; any other state returns false and leaves
    * drawing to the menu. Items show icons and a count, and skills show their MP cost beside frame
    * 1 of system_12, both right-aligned before the scrollbar.
    */
   public final boolean drawEntry(Graphics g, int index, Object entry, int x, int y) {
      if (!Util.showHud && this.commandMenu.state == 4) {
         return true;
      }
      // 只处理技能和物品列表

      if (!(this.commandMenu.state == 2 || this.commandMenu.state == 3)) {
         return false;
      }

      if (entry instanceof UnitData) {
         UnitData data = (UnitData) entry;
         if (this.commandMenu.state == 3) {
            this.commandMenu.showIcons = true;
            commandMenu.drawLabel(g, data, data.name, x, y, 99);
            byte cost;

            cost = data.cost;
            // A count of 0 or below is shown as 1.
            if (cost <= 0) {
               cost = 1;
            }
            Util.drawNumber(g, "system_11", x + 120 - commandMenu.scrollbarWidth(), y + 2, cost, true, false);
         } else {
            this.commandMenu.showIcons = false;
            commandMenu.drawLabel(g, data, data.name, x, y, 99, false);
            short mpCost = data.stats[2];
            Resources.get("system_12").drawFrame(g, 1, x + (120 - commandMenu.scrollbarWidth() - 12), y + 1);
            Util.drawNumber(g, "system_11", x + 120 - commandMenu.scrollbarWidth() - 12 - 1, y + 2, mpCost, false, false);
         }
      }
      return true;
   }

   /**
    * 底部战斗面板
    * valuesOnly 为 true 时只绘制变化的数值和血条
    */
   private void drawBattleSlots(Graphics g, boolean valuesOnly) {
      // valuesOnly false paints the static half of the panel (frame, portraits, maxima, level) into
      // the background buffer once; valuesOnly true repaints only the changing HP/MP numbers and
      // bars each frame. After an escape both halves are drawn in the same call.
      if (!valuesOnly || this.escaped) {
         // panelY is refreshed from the panel image height each time the static half is drawn.
         Sprite panel = Resources.get("system_0");
         this.panelY = 208 - panel.height();
         panel.draw(g, 0, this.panelY);
      }

      int idx = 0;

      for (int i = 0; i < this.spriteList.count; ++i) {
         Combatant s = (Combatant) this.spriteList.get(i);
         if (!s.isEnemy) {
            // The column comes from the unit's position in spriteList rather than idx, so panel
            // slots follow addSprite order: list position 2 is drawn at x 118.
            int x = 2 + i * 58;
            int y = 14 + (208 - this.getPanelHeight());

            if (!valuesOnly || this.escaped) {
               // idx walks portraitIds in the same order initScene filled it. portraitIds holds
               // three entries, so at most three player units get a portrait.
               Resources.get("system_7_" + this.portraitIds[idx]).draw(g, x, y);
            }
            // HP and MP use index 0 for the current value and index 3 for the maximum.
            short hp = s.stat(3, 0);
            short hpMax = s.stat(2, 3);
            short mp = s.stat(5, 0);
            short mpMax = s.stat(4, 3);
            // 上限和等级
            if (!valuesOnly || this.escaped) {
               Util.drawNumberAligned(g, "system_55", x + 36, y + 43, hpMax, false, true, 1, false);
               Util.drawNumberAligned(g, "system_55", x + 36, y + 54, mpMax, false, true, 1, false);
               Util.drawNumberAligned(g, "system_55", x + 38, y + 4, s.stat(0, 0), false, true, 1, false);
            }

            // 当前值和血条
            if (this.escaped || valuesOnly) {
               Util.drawNumberAligned(g, "system_55", x + 30, y + 43, hp, false, false, 1, false);
               Util.drawNumberAligned(g, "system_55", x + 30, y + 54, mp, false, false, 1, false);
               Sprite spr = Resources.get("system_70");
               // Util.barWidth scales the current value against the maximum into a width no wider
               // than the bar image; row 0 of system_70 is the HP bar and row 1 the MP bar.
               spr.drawPart(g, 0, x + 14, y + 49, Util.barWidth(hp, hpMax, spr.width()), spr.height());
               spr.drawPart(g, 1, x + 14, y + 60, Util.barWidth(mp, mpMax, spr.width()), spr.height());
            }
            idx++;
         }
      }

      // The horizontal translation is reset so later drawing is not offset.
      g.translate(-g.getTranslateX(), 0);
   }

   /**
    * Reads system_0, so it only works while initScene's images are loaded.
    */
   public final int getPanelHeight() {
      return Resources.get("system_0").height();
   }

   /**
    * 读取战场地图并绘制到背景缓冲
    */
   public final void readMap(DataInputStream in) {
      // The stream holds an int width, an int height, one skipped byte, then width * height cell
      // bytes in rows. Cells are drawn as 16-pixel tiles into the background buffer, and any
      // exception stops drawing silently, leaving whatever was already drawn.
      try {
         this.mapWidth = in.readInt();
         this.mapHeight = in.readInt();
         in.readByte();
         Graphics g = this.canvas.mapScreen.frameGraphics[0];
         int drawCols = this.mapWidth;
         int drawRows = this.mapHeight;
         // At most 176 columns and 208 rows of 16-pixel tiles are drawn, which already covers more
         // than the clipped area.
         if (this.mapWidth > 176) {
            drawCols = 176;
         }

         if (this.mapHeight > 208) {
            drawRows = 208;
         }

         this.mapData = null;
         this.mapData = new byte[this.mapHeight * this.mapWidth];
         in.read(this.mapData, 0, this.mapWidth * this.mapHeight);

         this.mapImage = null;
         // A negative mapPicId means a separate 16x16 tile sheet is used. The id is made positive
         // so releaseResources can release it.
         if (this.mapPicId < 0) {
            this.mapPicId = -this.mapPicId;
            Resources.loadSprite("/mappic_" + this.mapPicId, 16, 16);
            this.mapImage = Resources.get("/mappic_" + this.mapPicId);
         } else {
            this.mapImage = Resources.get(this.tilesetName);
         }
         int tile;
         int y = 0;
         byte cell;
         int rowOff;
         for (int i = 0; i < drawRows; ++i) {
            int x = 0;
            rowOff = i * this.mapWidth;
            for (int j = 0; j < drawCols; ++j) {
               cell = this.mapData[rowOff + j];

               // mapScreen.fixByteValue turns the stored byte into a tile number, and a tile
               // number of 0 or less leaves the cell undrawn.
               if ((tile = this.canvas.mapScreen.fixByteValue(cell)) > 0) {
                  this.mapImage.drawFrame(g, tile, x, y);
               }

               x += 16;
            }

            y += 16;
         }

      } catch (Exception e) {
      }
   }
}
