/*
 * A single shared interpreter steps a byte script frame by frame. startAt resets physics and input
 * and rewinds the reader. Each run call first advances up to twenty script-owned actors by their
 * per-frame steps. It then honours a pending wait or a busy dialog, and otherwise executes opcodes
 * until one hands control back. Opcodes read 16-bit operands and act on the local sprites table,
 * SpriteRegistry slots, the dialog and GameUtil state. The two ending opcodes clear the table and
 * script through reset.
 */
import javax.microedition.lcdui.Graphics;

// script opcode interpreter

public class ScriptRunner {
  public static final ScriptRunner instance = new ScriptRunner();

  boolean running;
  int waitFrames;
  /**
   * Script-owned actors addressed by operand 0 to 19; the table is static and reset empties it.
   */
  static Actor[] sprites = new Actor[20];
  byte[] script;
  ByteReader reader = new ByteReader();
  /**
   * Stays -1 after start, and is passed to GameUtil.onScriptEnd when opcode 0x64 ends the script.
   */
  public static int scriptId;

  private ScriptRunner() {
  }

  void start(byte[] data) {
    startAt(data, -1);
  }

  void startAt(byte[] data, int id) {
    // Stopping the player's motion and clearing input keeps control from carrying over into the
    // script.
    Game.physics.clearVelocity();
    Game.physics.enterState(0);
    Game.clearInput();
    scriptId = id;
    script = data;
    running = true;
    reader.setPosition(0);
    waitFrames = 0;
  }

  /**
   * Every return yields true; the loop below only leaves through a return, so each call runs
   * opcodes until a wait, a message, or an ending opcode.
   */
  boolean run() {
    tickSprites();

    if (waitFrames > 0) {
      waitFrames--;
      return true;
    }

    if (Game.dialog.isBusy())
      return true;

    while (true) {
      // Bytes are signed, so the mask maps the opcode to 0 to 255; an opcode with no case reads no
      // operands and the loop moves on.
      int opcode = reader.readByte(script) & 0xFF;
      switch (opcode) {
        case 0x00: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          int u3 = reader.readShort(script) & 0xFFFF;
          Game.instance.startScroll(u1, u2, u3);
          break;
        }
        case 0x01: {
          // With an operand of 30, the next 30 calls only count waitFrames down and the call after
          // that reads the next opcode.
          waitFrames = reader.readShort(script) & 0xFFFF;
          return true;
        }
        case 0x05: {
          int u1 = reader.readShort(script) & 0xFFFF;
          // The flag is compared as a signed short, so only exactly 1 activates and any other
          // value deactivates.
          boolean u2 = reader.readShort(script) == 1;
          // Out-of-range or empty slots are skipped, but the operands are already consumed, so the
          // reader stays aligned.
          if (u1 < 20 && sprites[u1] != null) {
            sprites[u1].setActive(u2);
          }
          break;
        }
        case 0x06: {
          int u1 = reader.readShort(script) & 0xFFFF;
          boolean u2 = reader.readShort(script) == 1;
          if (u1 < 0xFF && SpriteRegistry.slots[u1] != null) {
            SpriteRegistry.slots[u1].setActive(u2);
          }
          break;
        }
        case 0x0A: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          if (u1 < 20 && sprites[u1] != null) {
            sprites[u1].setFlags(u2);
          }
          break;
        }
        case 0x0B: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          if (u1 < 20 && sprites[u1] != null) {
            sprites[u1].clearFlags(u2);
          }
          break;
        }
        case 0x0C: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          if (u1 < 20 && sprites[u1] != null) {
            // XOR toggles the given bits, so applying the same mask twice restores the flags.
            sprites[u1].drawFlags ^= u2;
          }
          break;
        }
        case 0x0F: {
          int u1 = reader.readShort(script) & 0xFFFF;
          if (u1 < 20 && sprites[u1] != null) {
            sprites[u1].move();
          }
          break;
        }
        case 0x14: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          int u3 = reader.readShort(script) & 0xFFFF;
          int u4 = reader.readShort(script) & 0xFFFF;
          int u5 = reader.readShort(script) & 0xFFFF;
          // Coordinates are shifted into 8-bit fixed point; for example, 10 becomes 2560. u2
          // selects the animation from SceneLoader.animations.
          sprites[u1] = new Actor();
          sprites[u1].moveTo(u3 << 8, u4 << 8);
          sprites[u1].setCachedX(u5);
          sprites[u1].setFrames(SceneLoader.animations[u2]);
          break;
        }
        case 0x29: {
          int u1 = reader.readShort(script) & 0xFFFF;
          // The new stateIndex is what LoadTask later passes to SceneLoader once scene state 7 is
          // entered.
          LoadingScreen.instance.stateIndex = u1;
          SceneState.request(7);
          running = false;
          reset();
          return true;
        }
        case 0x15: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          // The table slot aliases the registry actor itself, so later opcodes on this slot change
          // the registry's actor too.
          sprites[u1] = SpriteRegistry.slots[u2];
          sprites[u1].visible = true;
          sprites[u1].enterState(0);
          sprites[u1].setDrawFlags(0);
          break;
        }
        case 0x19: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          boolean u3 = (reader.readShort(script) & 0xFFFF) == 1;
          boolean u4 = (reader.readShort(script) & 0xFFFF) == 1;

          if (u1 < 20 && sprites[u1] != null) {
            sprites[u1].setAnimation(u2, u3, u4);
          }
          break;
        }
        case 0x1A: {
          int u1 = reader.readShort(script) & 0xFFFF;
          // These reads are signed, so negative positions work; for example, -3 becomes -768 after
          // the shift.
          int u2 = reader.readShort(script);
          int u3 = reader.readShort(script);

          if (u1 < 20 && sprites[u1] != null) {
            sprites[u1].moveTo(u2 << 8, u3 << 8);
          }
          break;
        }
        case 0x1E: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script);
          int u3 = reader.readShort(script);
          int u4 = reader.readShort(script) & 0xFFFF;
          if (u1 < 20 && sprites[u1] != null) {
            // tickSprites consumes these values; for example, a step of 2 with 10 ticks moves the
            // actor 20 pixels (5120 in fixed point) over 10 frames.
            sprites[u1].stepX = u2 << 8;
            sprites[u1].stepY = u3 << 8;
            sprites[u1].moveTicks = u4;
          }
          break;
        }
        case 0x32: {
          int u1 = reader.readShort(script) & 0xFFFF;
          // Returning right after the message makes the next call wait on isBusy until the dialog
          // is dismissed.
          if (Game.dialog.mode == DialogMode.IDLE) {
            Game.dialog.setMode(4);
          }
          Game.dialog.showMessage(u1);
          return true;
        }
        case 0x33: {
          int u1 = reader.readShort(script) & 0xFFFF;
          // Unlike 0x32, prompts and choices do not yield, so later opcodes still run in this same
          // call.
          Game.dialog.showPrompt(u1);
          break;
        }
        case 0x34: {
          int u1 = reader.readShort(script) & 0xFFFF;
          Game.dialog.showChoice(u1);
          break;
        }
        case 0x50: {
          int u1 = reader.readShort(script) & 0xFFFF;
          if (u1 < 0xFF && SpriteRegistry.slots[u1] != null) {
            SpriteRegistry.slots[u1].enabled = true;
          }
          break;
        }
        case 0x51: {
          int u1 = reader.readShort(script) & 0xFFFF;
          if (u1 < 0xFF && SpriteRegistry.slots[u1] != null) {
            SpriteRegistry.slots[u1].enabled = false;
          }
          break;
        }
        case 0x5A: {
          int u1 = reader.readShort(script) & 0xFFFF;
          if (u1 < 20 && sprites[u1] != null) {
            sprites[u1] = null;
          }
          break;
        }
        case 0x64: {
          // scriptId is read after reset, which leaves it unchanged, so onScriptEnd still receives
          // the ending script's id.
          running = false;
          GameUtil.scriptActive = false;
          reset();
          GameUtil.onScriptEnd(scriptId);
          return true;
        }
        case 0x68: {
          // The operand is read only to keep the reader on the next opcode; 0x6D, 0x6F and 0x70
          // discard one in the same way.
          reader.readShort(script);
          break;
        }
        case 0x69:
          // Java evaluates arguments left to right, so the four operands are read in script order.
          Game.startEffect(reader.readShort(script) & 0xFFFF, reader.readShort(script) & 0xFFFF,
              reader.readShort(script) & 0xFFFF, reader.readShort(script) & 0xFFFF);
          break;
        case 0x6a:
          // The operand is unsigned, so one call adds 0 to 65535.
          GameUtil.money += reader.readShort(script) & 0xFFFF;
          break;
        case 0x6b: {
          int u1 = reader.readShort(script) & 0xFFFF;
          int u2 = reader.readShort(script) & 0xFFFF;
          int u3 = reader.readShort(script) & 0xFFFF;
          // The cast assumes that registry slot holds a ShadowSprite; anything else throws.
          ShadowSprite u4 = (ShadowSprite) SpriteRegistry.slots[u1];
          u4.behavior = u2;
          u4.behaviorArg = u3;
          break;
        }
        case 0x6C: {
          int u1 = reader.readShort(script) & 0xFFFF;
          GameUtil.giveItem(u1);
          break;
        }
        case 0x6D: {
          int u1 = reader.readShort(script) & 0xFFFF;
          reader.readShort(script);
          GameUtil.takeItem(u1);
          break;
        }
        case 0x6E: {
          GameUtil.score += reader.readShort(script) & 0xFFFF;
          break;
        }
        case 0x6F: {
          reader.readShort(script);
          // The operand is ignored; the destination is GameUtil's stored return coordinates.
          GameUtil.teleport(GameUtil.returnX, GameUtil.returnY);
          break;
        }
        case 0x70: {
          reader.readShort(script);
          GameUtil.hudVisible = false;
          break;
        }
      }
    }
  }

  /**
   * The step is zeroed once the ticks run out, so a finished move leaves no leftover velocity.
   */
  void tickSprites() {
    for (int i = 0; i < 20; i++) {
      if (sprites[i] != null) {
        if (sprites[i].moveTicks > 0) {
          sprites[i].moveTo(sprites[i].getPosX() + sprites[i].stepX, sprites[i].getPosY() + sprites[i].stepY);
          sprites[i].moveTicks--;
        } else {
          sprites[i].stepX = 0;
          sprites[i].stepY = 0;
        }
      }
    }
  }

  /**
   * Only actors whose visible flag is false are queued here; slots filled by 0x15 are set visible
   * and are skipped.
   */
  void renderSprites() {
    if (!running) return;
    for (int i = 0; i < 20; i++) {
      if (sprites[i] != null && !sprites[i].visible) {
        sprites[i].queueDraw(i + 65535);
      }
    }
  }

  void drawBorders(Graphics g) {
    // Black bars 32 pixels tall, covering the top and bottom of the view from the letterbox
    // offset.
    g.setColor(0);
    g.fillRect(Game.instance.letterboxX, 0, Game.viewWidth, 32);
    g.fillRect(Game.instance.letterboxX, Game.viewHeight - 32, Game.viewWidth, 32);
  }

  /**
   * running and scriptId are left untouched; the callers handle running themselves.
   */
  public void reset() {
    for (int i = 0; i < 20; i++) {
      sprites[i] = null;
    }
    script = null;
  }
}
