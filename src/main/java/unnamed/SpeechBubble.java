package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/*
 * A pet: a creature that follows its owner on the map and fights beside it. The player's own pets
 * are read from the character record (Pet.load -> readCompanions) and kept in Pet.units by id;
 * Pet.selectedUnit is the one that follows the player and joins its battles. Other players' pets
 * come with their owner's packet 12 (Actor.load). The sprite is the monster sheet of the pet's
 * type (Dice.getSprite type 1), played with the monster frame sequences. On the map x/y is the
 * pet's bottom-centre point; in battle it stands at posX/posY like any BattleUnit, in mode 3 on
 * the player's side (Dice.allyPets) or mode 4 on the other side (Dice.enemyPets).
 */
public final class SpeechBubble extends BattleUnit
{
    /** Loyalty levels, indexed by getLoyaltyLevel(). */
    public static final String[] loyaltyNames = { "Непокорный", "Своенравный", "Послушный", "Верный" };

    // Loyalty from which each level of loyaltyNames starts
    private static final int[] loyaltyThresholds = { 0, 20, 50, 80 };

    public int id;
    public short x;
    public short y;
    public int expPoints;
    public int satiety;
    public int intimacy;
    public int loyalty;
    public int battleCount;
    /** Non-zero when the pet can be captured in battle. */
    public byte capturable;

    // Monster sheet id of the pet's kind
    private short type;
    private TileSet sprite;

    /**
     * Another player's pet on the map, shown beside its owner.
     */
    public SpeechBubble(Actor owner, byte type, int x, int y, String name)
    {
        this.type = type;
        this.x = (short) x;
        this.y = (short) y;
        this.name = name;
        this.skillCodes = new short[0];
        this.mode = 3;
        this.setFrames(Unit.FRAME_SEQUENCES[0]);
    }

    /**
     * One of the player's pets; load fills it from the character record.
     */
    public SpeechBubble(Pet owner)
    {
        this.skillCodes = new short[0];
        this.mode = 3;
        this.setFrames(Unit.FRAME_SEQUENCES[0]);
    }

    /**
     * Reads one pet of the character record: int id, UTF name, short type, short level, int
     * expPoints, satiety, intimacy, loyalty, battleCount, short strength, agility, vitality,
     * intellect, int hp, int mp, short skill count and that many short skill ids.
     */
    public final void load(DataInputStream in) throws IOException
    {
        this.id = in.readInt();
        this.name = in.readUTF();
        this.type = in.readShort();
        short level = in.readShort();
        this.expPoints = in.readInt();
        this.satiety = in.readInt();
        this.intimacy = in.readInt();
        this.loyalty = in.readInt();
        this.battleCount = in.readInt();
        short strength = in.readShort();
        short agility = in.readShort();
        short vitality = in.readShort();
        short intellect = in.readShort();
        int hp = in.readInt();
        int mp = in.readInt();
        this.initStats(this.mode, level, vitality, strength, intellect, agility, 0L, hp, mp);
        this.skillCodes = new short[in.readShort()];
        for (int i = 0; i < this.skillCodes.length; i++) {
            this.skillCodes[i] = in.readShort();
        }
    }

    public final byte getLoyaltyLevel()
    {
        byte level = 0;
        while (level + 1 < loyaltyThresholds.length && this.loyalty >= loyaltyThresholds[level + 1]) {
            level++;
        }
        return level;
    }

    /** Loyal enough to go into battle with its owner. */
    public final boolean canJoinBattle()
    {
        return this.getLoyaltyLevel() >= 1;
    }

    /** Loyal enough to take orders, so it acts on its own turn in battle. */
    public final boolean canFight()
    {
        return this.getLoyaltyLevel() >= 2;
    }

    /**
     * One step of at most 5 pixels toward (tx, ty), the longer axis moving the full step, the
     * same walking speed as the player.
     */
    public final void followTo(int tx, int ty)
    {
        int dx = Math.abs(tx - this.x);
        int dy = Math.abs(ty - this.y);
        int stepX = dx >= dy ? 5 : dx * 5 / dy;
        int stepY = dy >= dx ? 5 : dy * 5 / dx;
        if (stepX > dx) {
            stepX = dx;
        }
        if (stepY > dy) {
            stepY = dy;
        }
        this.x += tx < this.x ? -stepX : stepX;
        this.y += ty < this.y ? -stepY : stepY;
    }

    /** Per-frame animation step, on the map and in battle. */
    public final void animate()
    {
        if (++this.frameIndex >= this.frameSeq.length) {
            this.frameIndex = 0;
        }
        this.setFrame(this.frameIndex);
    }

    /**
     * Enters battle on a side: 2 is the player's side (mode 3), any other the opposite one (mode 4).
     */
    public final void enterBattle(byte side)
    {
        this.facing = side;
        this.mode = (byte) (side == 2 ? 3 : 4);
        this.displayHp = this.hp;
        this.displayMp = this.mp;
        this.setState(0);
    }

    /** Takes battle slot slot. */
    public final void setBattleSlot(byte slot)
    {
        this.actionIndex = slot;
        this.posX = this.getStepX(slot);
        this.posY = this.getStepY(slot);
    }

    /** Leaves battle: back to the map look, with no battle statuses left. */
    public final void release()
    {
        this.dying = false;
        this.showBars = true;
        this.clearEffects();
        this.setFrames(Unit.FRAME_SEQUENCES[0]);
    }

    /** Draws the pet in battle, or on the map (the player's own pet, without its name) outside one. */
    public final void draw(Graphics g)
    {
        if (Dice.activeMenu < 0) {
            this.draw(g, false);
            return;
        }
        this.getSprite().draw(g, this.currentFrame, this.posX, this.posY, Graphics.BOTTOM | Graphics.LEFT);
        this.paintSprite(g);
    }

    /** Draws the pet on the map, with its name above it when showName is set. */
    public final void draw(Graphics g, boolean showName)
    {
        TileSet s = this.getSprite();
        if (s == null) {
            return;
        }
        int sx = this.x - Dice.viewX;
        int sy = this.y - Dice.viewY;
        s.draw(g, this.currentFrame, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
        if (showName) {
            g.setFont(Config.font);
            Dice.drawText(g, this.name, sx, sy - s.getTileHeight(this.currentFrame), Graphics.BOTTOM | Graphics.HCENTER, 16776960);
        }
    }

    /** The pet's monster sheet, picked up from the sprite cache once it is there. */
    public final TileSet getSprite()
    {
        if (this.dying) {
            return Dice.deathSprite;
        }
        if (this.sprite == null || this.sprite == Dice.placeholderSprites[1]) {
            this.sprite = Dice.getSprite((short) 1, this.type);
        }
        return this.sprite;
    }

    public final void setState(int state)
    {
        this.playAnimation(state, false);
    }

    public final void playAnimation(int state, boolean force)
    {
        if (force || !this.dying) {
            this.setFrames(Unit.FRAME_SEQUENCES[state]);
        }
    }

    public final short getWidth()
    {
        return (short) this.getSprite().getTileWidth(this.currentFrame);
    }

    public final short getHeight()
    {
        return (short) this.getSprite().getTileHeight(this.currentFrame);
    }

    public final short getFrameWidth(int dir)
    {
        return (short) this.getSprite().getTileWidth(0);
    }

    public final short getFrameHeight(int dir)
    {
        return (short) this.getSprite().getTileHeight(0);
    }

    /** Home x of a battle slot: in front of its owner, on the owner's side of the screen. */
    public final short getStepX(int slot)
    {
        if (this.facing == 2) {
            return (short) (Dice.screenWidth - (60 + (1 - slot % 2) * 5));
        }
        return (short) (60 + (1 - slot % 2) * 20);
    }

    /** Home y of a battle slot: the owner's row. */
    public final short getStepY(int slot)
    {
        return (short) (10 + 50 * slot);
    }
}
