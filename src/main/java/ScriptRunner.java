/*
 * Runs a cutscene script, read line by line from a resource, that drives the camera, a dialog box,
 * the player, the partner and script-created sprites of a battle. Each line sets commandFlags to
 * one command value and stores its arguments. update, called each frame, runs the block for that
 * value and, once its condition holds, increments lineIndex and calls executeLine. The blocks are
 * checked in a fixed order, so a finished command can load a later-checked command that also runs
 * in that same frame. render draws the dialog box.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {
   /**
    * These are copied from GameState once, when the class initializes, so later changes to
    * GameState's origin or screen size are not seen here.
    */
   public static final int dialogX = GameState.originX;
   public static final int dialogY = GameState.originY;
   public static final int viewWidth = GameState.screenWidth;
   public static final int viewHeight = GameState.screenHeight;
   public Level level;
   public BattleScreen game;
   /**
    * The script text split on newlines; lineIndex marks the line in effect and is only ever
    * incremented.
    */
   private String[] scriptLines;
   private int lineIndex;
   /**
    * Holds the value of the command in effect: 1 camera move, 2 dialog, 4 sprite state, 8 sleep,
    * 16 create sprite, 32 delete sprite, 64 effect, 256 end. update tests it with
    * GameUtil.isBitSet.
    */
   public int commandFlags;
   private int cameraX;
   private int cameraY;
   private int cameraDuration;
   private int cameraStep;
   /**
    * Counts frames on the current CAMERA_MOVE, so the move ends after 30 frames even if the camera
    * never reaches the target.
    */
   private int waitFrames;
   private int dialogId;
   private ImageList dialogImages;
   private ScrollableText dialogText;
   /**
    * Index into dialogLines of the line being shown.
    */
   private short dialogIndex;
   private String[] dialogLines;
   public static final int dialogWidth = viewWidth;
   public static final int dialogPadding;
   private String spriteName;
   /**
    * The animation index that SET_SPRITESTATE applies. update also uses it to choose the test that
    * ends the command.
    */
   private int spriteAction;
   /**
    * Sets the wanted facing: 1 asks for flipBits 1 and 0 asks for flipBits 0. Any other value
    * leaves the facing as it is.
    */
   private int spriteFlag;
   /**
    * When this is 0, update keeps panning the camera toward the named target on every frame.
    */
   private int spriteSide;
   /**
    * (spriteArg1, spriteArg2) is the target point for move actions. spriteArg3 and spriteArg4 are
    * the extra approachPoint arguments, used only for script sprites.
    */
   private int spriteArg1;
   private int spriteArg2;
   private int spriteArg3;
   private int spriteArg4;
   private int sleepFrames;
   private String spriteType;
   private String spriteLabel;
   private int spriteDirX;
   private int spriteHp;
   private int spriteDirY;
   private int spriteSpawnX;
   private int spriteSpawnY;
   /**
    * Holds the sprites created by this script, newest at index 0. It starts as a single null slot
    * and grows by one per creation. Deleted entries are set to null, not removed.
    */
   private Sprite[] sprites;
   private String deleteName;
   /**
    * Counter for effect 5, which counts up from 0, and effect 6, which counts down from the last
    * phaseOffsets index.
    */
   private int particleIndex;
   /**
    * Within this class only its length, 15, is read, as the bound of the effect 5 and 6 counters.
    */
   private int[] phaseOffsets;
   public int effectType;

   static {
      // One quarter of dialogWidth plus 20. For a 240-wide view this is 60 + 20 = 80, and render
      // uses it to place the speaker name and the text.
      dialogPadding = (dialogWidth >> 2) + 20;
   }

   /**
    * Names start empty and sprites starts with one null slot. The script is then loaded, and its
    * first line runs before the constructor returns.
    */
   public ScriptRunner(String scriptPath, Level level, BattleScreen battle) {
      this.spriteName = "";
      this.spriteType = "";
      this.spriteLabel = "";
      this.sprites = new Sprite[1];
      this.deleteName = "";
      this.phaseOffsets = new int[]{268435456, 536870912, 805306368, 1073741824, 1342177280, 1610612736, 1879048192, Integer.MIN_VALUE, -1879048192, -1610612736, -1342177280, -1073741824, -805306368, -536870912, -16777216};
      this.loadScript(scriptPath, level, battle);
   }

   private void loadScript(String scriptPath, Level level, BattleScreen battle) {
      this.level = level;
      this.game = battle;

      try {
         // The String class is used only to reach getResourceAsStream. The stream is decoded as
         // UTF-8 and read one char at a time.
         InputStreamReader reader = new InputStreamReader("a".getClass().getResourceAsStream(scriptPath), "UTF-8");
         StringBuffer buffer = new StringBuffer();

         int read;
         while((read = reader.read()) != -1) {
            buffer.append((char)read);
         }

         reader.close();
         // Lines are split on '\n' only; a trailing '\r' is removed later by trim in executeLine.
         this.scriptLines = GameUtil.split(buffer.toString(), '\n');
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.executeLine();
   }

   // Each script line is a comma-separated command whose last argument ends with ';'.
   private void executeLine() {
      // The command name is matched with endsWith on the first field. The last argument is cut at
      // its ';', so a last argument without ';' makes substring throw
      // StringIndexOutOfBoundsException.
      String line = this.scriptLines[this.lineIndex];
      String trimmed = line.trim();
      String[] parts = GameUtil.split(trimmed, ',');

      if(parts[0].endsWith("CAMERA_MOVE")) {
         // Target point, duration and step are passed to Level.panCamera on every frame until the
         // move counts as done.
         this.commandFlags = 1;
         this.cameraX = Integer.parseInt(parts[1]);
         this.cameraY = Integer.parseInt(parts[2]);
         this.cameraDuration = Integer.parseInt(parts[3]);
         this.cameraStep = Integer.parseInt(parts[4].substring(0, parts[4].indexOf(';')));
         this.waitFrames = 0;
      } else if(parts[0].endsWith("CREAT_DAILOG")) {
         this.commandFlags = 2;
         this.dialogId = Integer.parseInt(parts[1].substring(0, parts[1].indexOf(';')));
         this.clearDialog();
         this.dialogIndex = 0;
         // The bank is loaded only long enough to copy its first two images, which are the panel
         // graphics, and is cleared before the dialog text entry is read with loadResourceBytes.
         GameUtil.loadImageBank("/talk.pak");
         this.dialogImages = new ImageList();

         for(int index = 0; index < 2; ++index) {
            this.dialogImages.add(GameUtil.getImage(index));
         }

         GameUtil.clearImageBank();
         this.dialogText = new ScrollableText(1, viewWidth >> 1, 55, -3547396, -16777216, 0, 0);
         this.dialogLines = GameUtil.split(GameUtil.decodeUtf8(GameUtil.loadResourceBytes("/talk.pak", this.dialogId)), '\n');
         // Only the text after the first ':' scrolls: 'A:hi' shows 'hi'. A line with no ':' is
         // shown whole, because indexOf returns -1 and the substring starts at 0.
         this.dialogText.setText(this.dialogLines[this.dialogIndex].substring(this.dialogLines[this.dialogIndex].indexOf(':') + 1));
         this.dialogText.fontSize = 8;
         this.dialogText.alignment = 495;
      } else if(parts[0].endsWith("SET_SPRITESTATE")) {
         this.commandFlags = 4;
         this.spriteName = parts[1];
         this.spriteAction = Integer.parseInt(parts[2]);
         this.spriteFlag = Integer.parseInt(parts[3]);
         this.spriteSide = Integer.parseInt(parts[4]);
         // Fields 5 and 6 are parsed and the results dropped. A non-numeric value there still
         // throws NumberFormatException.
         Integer.parseInt(parts[5]);
         Integer.parseInt(parts[6]);
         this.spriteArg1 = Integer.parseInt(parts[7]);
         this.spriteArg2 = Integer.parseInt(parts[8]);
         this.spriteArg3 = Integer.parseInt(parts[9]);
         this.spriteArg4 = Integer.parseInt(parts[10].substring(0, parts[10].indexOf(';')));
         // The animation and facing are set once here; update then waits for the action's end
         // condition.
         this.applySpriteState(this.spriteName);
      } else if(parts[0].endsWith("CREAT_SPRITE")) {
         // This only stores the arguments; update spawns the sprite on the next frame it runs.
         this.commandFlags = 16;
         this.spriteType = parts[1];
         this.spriteLabel = parts[2];
         this.spriteDirX = Integer.parseInt(parts[3]);
         this.spriteHp = Integer.parseInt(parts[4]);
         this.spriteDirY = Integer.parseInt(parts[5]);
         this.spriteSpawnX = Integer.parseInt(parts[6]);
         this.spriteSpawnY = Integer.parseInt(parts[7].substring(0, parts[7].indexOf(';')));
      } else if(parts[0].endsWith("CREAT_PARTICLE_EFFECT")) {
         this.commandFlags = 64;
         this.effectType = Integer.parseInt(parts[1].substring(0, parts[1].indexOf(';')));
         // Effect types other than 5 and 6 keep the previous particleIndex.
         if(this.effectType == 5) {
            this.particleIndex = 0;
         } else if(this.effectType == 6) {
            this.particleIndex = this.phaseOffsets.length - 1;
         }
      } else if(parts[0].endsWith("SLEEP_FRAME")) {
         this.commandFlags = 8;
         this.sleepFrames = Integer.parseInt(parts[1].substring(0, parts[1].indexOf(';')));
      } else if(parts[0].endsWith("DELETE_SPRITE")) {
         this.commandFlags = 32;
         this.deleteName = parts[1].substring(0, parts[1].indexOf(';'));
      } else if(parts[0].substring(0, parts[0].indexOf(';')).endsWith("END")) {
         this.commandFlags = 256;
         // level, game, sprites and scriptLines are released only when level is set. The dialog is
         // cleared either way.
         if(this.level != null) {
            this.level = null;
            this.game = null;
            this.sprites = null;
            this.scriptLines = null;
         }

         this.clearDialog();
      }

   }

   private final void clearDialog() {
      // The dialogImages check alone decides whether all three dialog fields are dropped.
      if(this.dialogImages != null) {
         this.dialogImages = null;
         this.dialogLines = null;
         this.dialogText = null;
      }

   }

   public final void update() {
      // This runs every frame before the current command, whatever that command is.
      this.game.spawnAllEntries();
      if(GameUtil.isBitSet(this.commandFlags, 1)) {
         this.level.panCamera(this.cameraX, this.cameraY, this.cameraDuration, this.cameraStep);
         // The command ends when the camera center matches the target on either axis, for example
         // when Level.cameraX 100 plus half of 240 gives 220. Otherwise it ends when waitFrames
         // reaches 30; waitFrames is incremented only on frames where neither axis matches, so
         // this happens on the 31st such frame.
         if(this.cameraX == Level.cameraX + (GameState.screenWidth >> 1) || this.cameraY == Level.cameraY + (GameState.screenHeight >> 1) || this.waitFrames++ >= 30) {
            ++this.lineIndex;
            this.executeLine();
         }
      }

      // updateScroll returning true counts as the current line being finished. The dialog then
      // shows the next line or, after the last, ends.
      if(GameUtil.isBitSet(this.commandFlags, 2) && this.dialogText != null && this.dialogText.updateScroll()) {
         if(this.dialogIndex >= this.dialogLines.length - 1) {
            this.dialogText.clear();
            this.dialogText = null;
            this.dialogLines = null;
            // Dialog ids 8, 4 and 5 write save integer 1 when they end: the last mapNames index
            // for 8 and fixed values for 4 and 5. Each then sets pending argument 3 and saves slot
            // 1 before the script continues.
            if(this.dialogId == 8) {
               GameState.setSaveGameInt(1, LevelData.mapNames.length - 1);
               GameState.setPendingArg(3);
               this.game.saveState(false);
               GameState.saveSlot(1);
            } else if(this.dialogId == 4) {
               GameState.setSaveGameInt(1, 38);
               GameState.setPendingArg(3);
               this.game.saveState(false);
               GameState.saveSlot(1);
            } else if(this.dialogId == 5) {
               GameState.setSaveGameInt(1, 33);
               GameState.setPendingArg(3);
               this.game.saveState(false);
               GameState.saveSlot(1);
            }

            // the next line starts once this dialog is cleared and its level stored
            ++this.lineIndex;
            this.executeLine();
         } else {
            ++this.dialogIndex;
            // The next line follows the same rule as the first: the text after the first ':' is
            // shown.
            this.dialogText.setText(this.dialogLines[this.dialogIndex].substring(this.dialogLines[this.dialogIndex].indexOf(':') + 1));
         }
      }

      boolean advance;
      // Each branch either breaks out of this labeled block with advance set to true when its test
      // passes, or falls through to the end, where advance is set to false.
      spriteState: {
         if(GameUtil.isBitSet(this.commandFlags, 4)) {
            if(this.spriteName.endsWith("firPlayer")) {
               if(this.spriteSide == 0) {
                  // The camera target is offset by an eighth of the view width, to the left when
                  // flipBits is 1 and to the right otherwise. For example, with a 240 view, x 500
                  // and flipBits 1, the target is 470.
                  this.level.panCamera(BattleScreen.player.flipBits == 1?BattleScreen.player.x - viewWidth / 8:BattleScreen.player.x + viewWidth / 8, BattleScreen.player.y, 25, 25);
               }

               // Action 0 stops the player and waits for its last animation frame. Any action
               // without a branch here keeps the script on this line.
               if(this.spriteAction == 0) {
                  BattleScreen.player.speedX = 0;
                  BattleScreen.player.speedY = 0;
                  if(BattleScreen.player.frame == BattleScreen.player.frameIndices.length - 1) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 1) {
                  // Actions 1 and 2 finish when approachPoint reports the player at (spriteArg1,
                  // spriteArg2); they differ only in the constants passed.
                  if(BattleScreen.approachPoint(this.spriteArg1, this.spriteArg2, BattleScreen.player, 4, 2)) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 2) {
                  if(BattleScreen.approachPoint(this.spriteArg1, this.spriteArg2, BattleScreen.player, 8, 5)) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 9) {
                  // startFlash is called on every update where frame 1 is showing, not only once.
                  if(BattleScreen.player.frame == 1) {
                     GameUtil.startFlash(4, dialogX, dialogY, viewWidth, viewHeight, new int[]{-65536, -1});
                  }

                  if(BattleScreen.player.frame == BattleScreen.player.frameIndices.length - 1) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 10) {
                  if(BattleScreen.player.frame == 1) {
                     GameUtil.startFlash(4, dialogX, dialogY, viewWidth, viewHeight, new int[]{-65536, -1});
                  }

                  if(BattleScreen.player.frame == BattleScreen.player.frameIndices.length - 1) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 13) {
                  if(BattleScreen.player.frame == BattleScreen.player.frameIndices.length - 1) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 14) {
                  if(BattleScreen.player.frame == BattleScreen.player.frameIndices.length - 1) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 15 && BattleScreen.player.frame == BattleScreen.player.frameIndices.length - 2) {
                  BattleScreen.player.setAnimation(0, 0);
                  advance = true;
                  break spriteState;
               }
            } else if(this.spriteName.endsWith("secPlayer")) {
               if(this.spriteSide == 0) {
                  this.level.panCamera(BattleScreen.partner.flipBits == 1?BattleScreen.partner.x - viewWidth / 8:BattleScreen.partner.x + viewWidth / 8, BattleScreen.partner.y, 25, 25);
               }

               if(this.spriteAction == 0) {
                  BattleScreen.partner.speedX = 0;
                  BattleScreen.partner.speedY = 0;
                  if(BattleScreen.partner.frame == BattleScreen.partner.frameIndices.length - 1) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 1) {
                  if(BattleScreen.approachPoint(this.spriteArg1, this.spriteArg2, BattleScreen.partner, 3, 2)) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 2) {
                  if(BattleScreen.approachPoint(this.spriteArg1, this.spriteArg2, BattleScreen.partner, 9, 5)) {
                     advance = true;
                     break spriteState;
                  }
               } else if(this.spriteAction == 9) {
                  // On frame 2, action 9 spawns effect kind 36 at the partner's position and
                  // facing, and finishes at once.
                  if(BattleScreen.partner.frame == 2) {
                     this.game.spawnEffectSprite(36, BattleScreen.partner.x, BattleScreen.partner.y, 18, 0, 0, BattleScreen.partner.flipBits, (byte)2);
                     advance = true;
                     break spriteState;
                  }
               } else if((this.spriteAction == 11 || this.spriteAction == 12) && BattleScreen.partner.frame == BattleScreen.partner.frameIndices.length - 1) {
                  advance = true;
                  break spriteState;
               }
            } else {
               // Other names go to the script's own sprites, earliest-added first because
               // addSprite puts new ones at index 0. A sprite matches when the name ends with its
               // label.
               for(int index = this.sprites.length - 1; index >= 0; --index) {
                  Sprite sprite;
                  if((sprite = this.sprites[index]) != null && this.spriteName.endsWith(sprite.name)) {
                     if(this.spriteSide == 0) {
                        this.level.panCamera(sprite.flipBits == 1?sprite.x - viewWidth / 8:sprite.x + viewWidth / 8, sprite.y, 25, 25);
                     }

                     boolean spriteDone = false;
                     // The end condition depends on spriteId: ids 7 to 10 test the action below,
                     // 25 finishes at once, and a matching sprite with any other id never
                     // finishes.
                     switch(sprite.spriteId) {
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                        if(this.spriteAction == 0) {
                           sprite.speedX = 0;
                           sprite.speedY = 0;
                           spriteDone = sprite.frame == sprite.frameIndices.length - 1;
                        } else if(this.spriteAction == 1) {
                           spriteDone = BattleScreen.approachPoint(this.spriteArg1, this.spriteArg2, sprite, this.spriteArg3, this.spriteArg4);
                        } else if(this.spriteAction == 2) {
                           // Action 2 waits for the second-to-last frame; action 3 finishes
                           // immediately.
                           spriteDone = sprite.frame == sprite.frameIndices.length - 2;
                        } else if(this.spriteAction == 3) {
                           spriteDone = true;
                        } else if(this.spriteAction == 12) {
                           // Action 12 lets the battle's per-type update drive the sprite until
                           // its second-to-last frame, then resets it to animation 0.
                           this.game.updateByType(sprite);
                           if(sprite.frame == sprite.frameIndices.length - 2) {
                              sprite.setAnimation(0, 0);
                              spriteDone = true;
                           }
                        } else if(this.spriteAction == 9) {
                           // Action 9 shows the sprite only on even ticks, steps speedX toward
                           // zero by 1, and waits for the last frame.
                           sprite.visible = GameUtil.tick % 2 == 0;
                           sprite.speedX = BattleScreen.stepTowardZero(sprite.speedX, 1);
                           spriteDone = sprite.frame == sprite.frameIndices.length - 1;
                        }
                        break;
                     case 25:
                        spriteDone = true;
                        break;
                     default:
                        break;
                     }

                     // The first sprite of that name to finish moves the script one line on.
                     if(spriteDone) {
                        ++this.lineIndex;
                        this.executeLine();
                        // The loop stops here because executeLine has already loaded another
                        // command, which may have replaced or released sprites.
                        break;
                     }
                  }
               }
            }
         }

         // This is reached only when no branch broke out, including after a sprite that advanced
         // the script on its own.
         advance = false;
      }

      if(advance) {
         ++this.lineIndex;
         this.executeLine();
      }

      if(GameUtil.isBitSet(this.commandFlags, 16)) {
         // The type checks run in turn. If the next line creates a type that is checked further
         // down this list, that sprite is spawned in the same frame. A type that matches none
         // leaves the script waiting on this line.
         if(this.spriteType.endsWith("enemy1")) {
            // enemy1 to enemy5 map to spawnSprite kinds 7 to 11, and the direction values are
            // narrowed to bytes.
            this.addSprite(this.game.spawnSprite(7, this.spriteSpawnX, this.spriteSpawnY, this.spriteHp, (byte)this.spriteDirX, (byte)this.spriteDirY));
            ++this.lineIndex;
            this.executeLine();
         }

         if(this.spriteType.endsWith("enemy2")) {
            this.addSprite(this.game.spawnSprite(8, this.spriteSpawnX, this.spriteSpawnY, this.spriteHp, (byte)this.spriteDirX, (byte)this.spriteDirY));
            ++this.lineIndex;
            this.executeLine();
         }

         if(this.spriteType.endsWith("enemy3")) {
            this.addSprite(this.game.spawnSprite(9, this.spriteSpawnX, this.spriteSpawnY, this.spriteHp, (byte)this.spriteDirX, (byte)this.spriteDirY));
            ++this.lineIndex;
            this.executeLine();
         }

         if(this.spriteType.endsWith("enemy4")) {
            this.addSprite(this.game.spawnSprite(10, this.spriteSpawnX, this.spriteSpawnY, this.spriteHp, (byte)this.spriteDirX, (byte)this.spriteDirY));
            ++this.lineIndex;
            this.executeLine();
         }

         if(this.spriteType.endsWith("enemy5")) {
            this.addSprite(this.game.spawnSprite(11, this.spriteSpawnX, this.spriteSpawnY, this.spriteHp, (byte)this.spriteDirX, (byte)this.spriteDirY));
            ++this.lineIndex;
            this.executeLine();
         }

         if(this.spriteType.endsWith("effect_teachnum")) {
            // The two effect types, kinds 25 and 31, go through spawnEffectSprite; only
            // effect_teachnum passes spriteHp.
            this.addSprite(this.game.spawnEffectSprite(25, this.spriteSpawnX, this.spriteSpawnY, 0, 0, this.spriteHp, (byte)this.spriteDirX, (byte)this.spriteDirY));
            ++this.lineIndex;
            this.executeLine();
         }

         if(this.spriteType.endsWith("effect_sigh")) {
            this.addSprite(this.game.spawnEffectSprite(31, this.spriteSpawnX, this.spriteSpawnY, 0, 0, 0, (byte)this.spriteDirX, (byte)this.spriteDirY));
            ++this.lineIndex;
            this.executeLine();
         }
      }

      if(GameUtil.isBitSet(this.commandFlags, 32)) {
         // Each listed sprite whose label is a suffix of deleteName is removed from its
         // SpriteGroups group: 5 for kinds 7 to 11 and 9 for kinds 25 and 31. Its slot is then
         // nulled, so the array keeps its length.
         for(int index = this.sprites.length - 1; index >= 0; --index) {
            Sprite sprite;
            if((sprite = this.sprites[index]) != null) {
               SpriteGroups groups;
               if(sprite.name != null && this.deleteName.endsWith(sprite.name)) {
                  switch(sprite.spriteId) {
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                     groups = this.game.spriteManager;
                     int enemyGroup = 5;
                     groups.removeSprite(enemyGroup, sprite);
                     break;
                  case 25:
                  case 31:
                     groups = this.game.spriteManager;
                     int effectGroup = 9;
                     groups.removeSprite(effectGroup, sprite);
                     break;
                  default:
                     break;
                  }

                  this.sprites[index] = null;
               }
            }
         }

         // Deletion always finishes in one frame, even when no sprite matched.
         ++this.lineIndex;
         this.executeLine();
      }

      if(GameUtil.isBitSet(this.commandFlags, 64)) {
         // The type is saved first because an advance below can load a new effect line and change
         // effectType; the check further down must still see the finished effect.
         int effect = this.effectType;
         if(this.effectType == 0) {
            BattleScreen.setLetterbox(false);
         } else if(this.effectType == 1) {
            BattleScreen.setLetterbox(true);
         } else if(this.effectType == 2) {
            GameUtil.startFlash(6, dialogX, dialogY, viewWidth, viewHeight, new int[]{-16777216, -1});
         } else if(this.effectType == 3) {
            this.game.startShakeX((byte)8, (byte)8);
         } else if(this.effectType == 4) {
            this.game.startShakeY((byte)8, (byte)8);
         } else if(this.effectType == 5) {
            // Effect 5 finishes on the update that finds the counter at the last index, which is
            // the 15th update when starting from 0, and the counter is clamped there. Effect 6
            // mirrors this, counting down to 0.
            if(this.particleIndex++ >= this.phaseOffsets.length - 1) {
               this.particleIndex = this.phaseOffsets.length - 1;
               ++this.lineIndex;
               this.executeLine();
            }
         } else if(this.effectType == 6 && this.particleIndex-- <= 0) {
            this.particleIndex = 0;
            ++this.lineIndex;
            this.executeLine();
         }

         // 5 and 6 count down over frames and move on by themselves
         if(effect != 5 && effect != 6) {
            ++this.lineIndex;
            this.executeLine();
         }
      }

      if(GameUtil.isBitSet(this.commandFlags, 8)) {
         // The check reads the value before the decrement. SLEEP_FRAME,2; therefore waits through
         // 3 updates and advances on the 4th.
         if(this.sleepFrames-- >= 0) {
            return;
         }

         ++this.lineIndex;
         this.executeLine();
      }

   }

   /**
    * Starts animation spriteAction at frame 0 on the named target. toggleFlip runs only when
    * spriteFlag asks for the other facing. For script sprites, every sprite whose label ends the
    * name is changed.
    */
   private final void applySpriteState(String name) {
      if(name.endsWith("firPlayer")) {
         BattleScreen.player.setAnimation(this.spriteAction, 0);
         if(this.spriteFlag == 1 && BattleScreen.player.flipBits == 0 || this.spriteFlag == 0 && BattleScreen.player.flipBits == 1) {
            BattleScreen.player.toggleFlip(1);
         }
      } else if(name.endsWith("secPlayer")) {
         BattleScreen.partner.setAnimation(this.spriteAction, 0);
         if(this.spriteFlag == 1 && BattleScreen.partner.flipBits == 0 || this.spriteFlag == 0 && BattleScreen.partner.flipBits == 1) {
            BattleScreen.partner.toggleFlip(1);
         }
      } else {
         for(int index = this.sprites.length - 1; index >= 0; --index) {
            Sprite sprite;
            if((sprite = this.sprites[index]) != null && name.endsWith(sprite.name)) {
               sprite.setAnimation(this.spriteAction, 0);
               if(this.spriteFlag == 1 && sprite.flipBits == 0 || this.spriteFlag == 0 && sprite.flipBits == 1) {
                  sprite.toggleFlip(1);
               }
            }
         }
      }

   }

   /**
    * Draws nothing unless a dialog line is active. Otherwise it draws, in a 60-pixel strip at the
    * bottom of the view, a rounded box, the panel images, the speaker name, and then the scrolling
    * text.
    */
   public final void render(Graphics graphics) {
      if(this.dialogText != null) {
         graphics.setColor(-14391672);
         graphics.fillRoundRect(dialogX, dialogY + viewHeight - 60, dialogWidth, 60, 20, 20);
         if(this.dialogImages != null) {
            GameUtil.drawPanel(graphics, this.dialogImages.images[1], this.dialogImages.images[0], dialogX, dialogY + viewHeight - 60, dialogWidth, 60);
            int nameColor = -5572030;
            int outlineColor = -16777216;
            // The speaker part is the text up to and including the first ':'. Three known prefixes
            // change the name and outline colors; any other prefix keeps the defaults.
            if(this.dialogLines != null && this.dialogLines[this.dialogIndex].indexOf(':') != -1 || this.dialogLines[this.dialogIndex].indexOf('：') != -1) {
               if(this.dialogLines[this.dialogIndex].substring(0, this.dialogLines[this.dialogIndex].indexOf(':') + 1).endsWith("郭靖:")) {
                  nameColor = -65536;
               } else if(this.dialogLines[this.dialogIndex].substring(0, this.dialogLines[this.dialogIndex].indexOf(':') + 1).endsWith("黄蓉:")) {
                  nameColor = -1;
               } else if(this.dialogLines[this.dialogIndex].substring(0, this.dialogLines[this.dialogIndex].indexOf(':') + 1).endsWith("系统:")) {
                  nameColor = -1;
                  outlineColor = -65536;
               }

               // With the padding of 80 from a 240 view, the name starts 20 + 14 = 34 pixels right
               // of dialogX, and the text starts 80 - 4 = 76 pixels right of it.
               GameUtil.drawText(graphics, this.dialogLines[this.dialogIndex].substring(0, this.dialogLines[this.dialogIndex].indexOf(':') + 1), nameColor, outlineColor, dialogX + (dialogPadding >> 2) + 14, dialogY + viewHeight - 60 + 5, dialogWidth, 60, 170, 20);
            }

            this.dialogText.paintAt(graphics, dialogX + dialogPadding - 4, dialogY + viewHeight - 60 + 5, dialogWidth, 60, 20);
         }
      }

   }

   private final void addSprite(Sprite sprite) {
      // Labels the sprite with the current spriteLabel, so later SET_SPRITESTATE and DELETE_SPRITE
      // lines can find it by name.
      sprite.name = this.spriteLabel;

      this.sprites = resizeSpriteArray(this.sprites, 0, 1);

      this.sprites[0] = sprite;
   }

   // Opens (delta > 0) or closes (delta < 0) slots at the given index.
   private static Sprite[] resizeSpriteArray(Sprite[] source, int index, int delta) {
      // Elements before index are copied as they are. For delta > 0 the rest shift up by delta and
      // leave null slots: length 3, index 0, delta 1 gives four slots with the old elements at 1
      // to 3. For delta < 0, the -delta elements starting at index are dropped.
      int length = source.length;
      Sprite[] result = new Sprite[length + delta];
      System.arraycopy(source, 0, result, 0, index);
      int sourcePos;
      int destPos;
      int end;
      if(delta > 0) {
         sourcePos = index;
         destPos = index + delta;
         end = length;
      } else {
         sourcePos = index - delta;
         destPos = index;
         end = length + delta;
      }

      // end - index is the number of elements after the gap in both cases.
      System.arraycopy(source, sourcePos, result, destPos, end - index);
      return result;
   }
}
