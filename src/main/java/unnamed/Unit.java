/*
 * Unit is a fighter for the battle screen, built on BattleUnit, that adds a sprite, monster id,
 * variant and animation state. It can be built empty, copied from another unit, made from a
 * monster sprite type (asking the server for the sprite when only the placeholder is found), made
 * with paired body and weapon sprites, or filled from a stream by load. When dying is set, drawing
 * and size queries switch to Dice.deathSprite. setSlot places the unit on screen from its slot
 * number.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Unit extends BattleUnit
{
	// ---------------------------------------
	// ----------------- PUBLIC --------------
	// ---------------------------------------
	
    /**
     * Спрайт
     */
    public TileSet sprite;
    
    /**
     * Ранг бойца
     */
    public byte rank;
    
    /**
     * Идентификатор вида монстра
     */
    public short monsterId;

    /**
     * Вариант бойца
     */
	private byte variant;
    
	/**
	 * Состояние анимации
	 */
    public byte state;
	
    /**
     * Индекс набора кадров для анимации (все возможные анимации для каждого бойца)
     */
	static byte[][] FRAME_SEQUENCES =
	{
        {
          0, 
          0, 
          0, 
          0, 
          0, 
          0, 
          1, 
          1, 
          1, 
          1, 
          1, 
          1
        }, 
        {
          0
        }, 
        {
          2
        }, 
        {
          0
        }, 
        {
          0
        }, 
        {
          3, 
          3, 
          3, 
          3, 
          4, 
          4, 
          4, 
          4, 
          5, 
          5, 
          5, 
          5, 
          4, 
          4, 
          4, 
          4
        }
	};
	    
    /**
     * Индекс набора кадров для анимации для атаки
     * (все возможные анимации для каждого бойца)
     */
    public static final byte ATTACK_FRAMES[][] =
    {
        {
          9, 9, 9, 9, 9, 9
        },
        { 
          10, 10, 11, 11, 11, 11
        },
        { 
          12, 12, 13, 13, 13, 13
        },
        { 
          14, 14, 15, 15, 15, 15
        },
        { 
          16, 16, 17, 17, 17, 17 
        }
    };

    // ---------------------------------------
    // ---------------- PRIVATE ----------------
    // ---------------------------------------
    
    /**
     * Текущая фаза смены кадров
     */
    private byte phase = 0;
	
	/**
	 * Второй спрайт
	 */
	private TileSet secondarySprite;
	
    /**
     * The copy shares references with the source for sprite and skillCodes, but gets its own copy
     * of the stats values; secondarySprite and rank are not copied.
     */
    public Unit(Unit other)
    {
        this();

        this.monsterId = other.monsterId;
        this.sprite = other.sprite;
        this.name = other.name;
        this.variant = other.variant;
        this.mode = other.mode;
        this.level = other.level;
        this.experience = other.experience;
        this.hp = other.hp;
        this.mp = other.mp;
        this.state = other.state;
        
        // Copying element by element keeps the two units' stats arrays apart; the source's array
        // must be at least as long as this one.
        for(int i = 0; i < this.stats.length; i++)
        {
            this.stats[i] = other.stats[i];
        }

        this.displayHp = other.displayHp;
        this.displayMp = other.displayMp;
        this.currentAction = other.currentAction;
        this.pendingAction = other.pendingAction;
        
        this.bonusSlotK = other.bonusSlotK;
        this.gearAttackBonus = other.gearAttackBonus;
        
        this.bonusAttack = other.bonusAttack;
        this.bonusMagic = other.bonusMagic;
        this.bonusPhysDef = other.bonusPhysDef;
        this.bonusMagicDef = other.bonusMagicDef;
        this.bonusHit = other.bonusHit;
        this.bonusDodge = other.bonusDodge;
        this.bonusSpeed = other.bonusSpeed;
        this.bonusCrit = other.bonusCrit;
        this.bonusEvade = other.bonusEvade;
        this.bonusBlock = other.bonusBlock;
        this.bonusResist = other.bonusResist;
        this.skillCodes = other.skillCodes;
        this.chosenAction = other.chosenAction;

        // This overwrites the hp and mp copied above, so a copy always starts at full health and
        // mana from stats[15] and stats[16], whatever the source had left.
        this.hp = this.stats[15];
        this.mp = this.stats[16];
        
        this.setPendingEffect(1, 0, 0, 0, 0, 0, 0);
        this.setCurrentEffect(1, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Конструктор
     */
    public Unit()
    {
        // The default constructor starts on FRAME_SEQUENCES[0] at frame 0 with an empty skillCodes
        // array, so skillCodes is never null here; every other constructor runs it first.
        this.setFrames(FRAME_SEQUENCES[0]);
        this.skillCodes = new short[0];
        this.frameIndex = 0;
        this.setFrame(this.frameIndex);
        this.mode = 1;
    }
    
    public Unit(int hp, int mp, short spriteType, String name)
    {
        this();

        // Current, displayed and maximum values all start equal, so this unit starts at full hp
        // and mp.
        this.stats[15] = this.displayHp = this.hp = hp;
        this.stats[16] = this.displayMp = this.mp = mp;
        this.monsterId = spriteType;
        this.name = name;
        this.sprite = Dice.getSprite((short)1, this.monsterId);
        
        // If getSprite returns the placeholder, the unit requests its sprite with a type 11
        // packet. Example: monsterId 7 gives the key (11 << 32) | (5 << 16) | 7 = 47244967943 from
        // PacketSender.packKey.
        if(this.sprite.equals(Dice.placeholderSprites[1]) && !Dice.noUnitSpriteRequests)
        {
            Dice.sendPacket((byte)11, new Object[] {
                        "SE-K700", new Short((short)-1), new Short((short)5), new Short(this.monsterId)},
                        true, PacketSender.packKey((byte)11, (short)5, this.monsterId));
        }
    }

    /**
     * Конструктор
     * @param hp - текущая жизнь
     * @param mp - текущая мана
     * @param maxHp - максимальная жизнь
     * @param maxMp - максимальная мана
     * @param spriteType - идентификатор спрайта
     * @param name - описание
     */
    public Unit(int hp, int mp, int maxHp, int maxMp, int spriteType, String name)
    {
        this();
        this.displayHp = this.hp = hp;
        this.stats[15] = maxHp;
        this.displayMp = this.mp = mp;
        this.stats[16] = maxMp;
        this.name = name;
        // Pet.loadSprites runs before the lookup, and one index from Dice.resolveSide picks both
        // arrays, so the body and weapon sprites stay paired. monsterId stays 0 on this path.
        Pet.loadSprites(spriteType);
        int spriteIndex = Dice.resolveSide(spriteType, true);
        this.sprite = Dice.bodySprites[spriteIndex];
        this.secondarySprite = Dice.weaponSprites[spriteIndex];
    }
    
    /**
     * Возвращает спрайт (в случае смерти возвращает спрайт смерти)
     * @return спрайт 
     */
    public final TileSet getSprite()
    {
        return dying ? Dice.deathSprite : sprite;
    }
    
    /**
     * Позволяет воспроизвести набор кадров для анимации по умолчанию
     * @param state - текущее состояние
     */
    public final void setState(int state)
    {
        playAnimation(state, false);
    }
    
    /**
     * Позволяет воспроизвести набор кадров для анимации
     * @param state - текущее состояние
     * @param force - признак того, что даже в особом состоянии нужно сменить состояние
     */
    public final void playAnimation(int state, boolean force)
    {
        // state indexes FRAME_SEQUENCES, so only 0 to 5 are valid and higher values throw. While
        // dying, calls without force are ignored so the death animation is not replaced.
        if(force || !this.dying)
        {
            setFrames(FRAME_SEQUENCES[state]);
        }
    }

    /**
     * Отображает бойца
     * @param g - cтруктура графики J2ME
     */
    public final void paintStatus(Graphics g)
    {
        // A dying unit draws only the death sprite, at the same frame and bottom-left anchor.
        if(this.dying)
        {
            Dice.deathSprite.draw(g, this.currentFrame, this.posX, this.posY, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            // Отображаем спрайт
            sprite.draw(g, this.currentFrame, this.posX, this.posY, Graphics.BOTTOM | Graphics.LEFT);
            
            // Если используется второй спрайт
            if(this.counterFrames != null && this.stepIndex != -1)
            { 
                // координаты отображения второго спрайта
                int x = 0;
                int y = 0;
                
                // Anchors come from the main sprite's current frame and the second sprite's
                // hitFrame; if either is null, the second sprite is drawn at 0,0.
                short[] frameAnchors = this.sprite.frameRects[this.currentFrame];
                short[] hitAnchors = this.secondarySprite.frameRects[this.hitFrame];
            
                // Если параметры кадров заданы
                if(frameAnchors != null && hitAnchors != null)
                {
                    // отображаем с учетом ширины основного спрайта
                    x = this.posX + this.getFrameWidth(0) + frameAnchors[0] + frameAnchors[2];
                    // Example: posX 20, tile 0 width 30 and frame anchors {4, 6, 10} give x = 20 +
                    // 30 + 4 + 10 = 64; with posY 100, height 40 and a hit anchor y of 2, y = 100
                    // - 40 + 6 - 2 = 64.
                    y = this.posY - this.getHeight() + frameAnchors[1] - hitAnchors[1];
                }
            
                // The anchor 24 equals Graphics.TOP | Graphics.RIGHT.
                this.secondarySprite.draw(g, this.hitFrame, x, y, 24);
            }
        }
        
        // The base class draws after the unit's own sprites, so what it draws appears on top of
        // them.
        super.paintSprite(g);
    }

    /**
     * Инициализирует данные боевого юнита по по данным, полученным из потока, 
     * а так же спрайт для данного вида бойцов.
     * @param dis - входящий поток данных
     * @throws IOException
     */
    public final void load(DataInputStream dis) throws IOException
    {
        // Arguments are evaluated left to right, so the reads must stay in stream order: short id,
        // UTF name, byte variant, five shorts, ten shorts, two ints, byte state, then a count
        // byte.
        this.monsterId = dis.readShort();
        if((this.sprite = Dice.getSprite((short)1, this.monsterId)).equals(Dice.placeholderSprites[1]) && !Dice.noUnitSpriteRequests)
        {
            Dice.sendPacket((byte)11, new Object[]{
                        "SE-K700", new Short((short)-1), new Short((short)5), new Short(this.monsterId)},
                        true, PacketSender.packKey((byte)11, (short)5, this.monsterId));
        }
        
        this.name = dis.readUTF();
        this.variant = dis.readByte();
        initStats(
            (byte)1, dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), 
            0L, 0, 0);

        modifyStats(
            dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), 
            dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readInt(), dis.readInt()
        );
        this.state = dis.readByte();
        // hp and mp are set only after initStats and modifyStats have filled stats, so they take
        // the final maximums.
        this.hp = this.displayHp = this.stats[15];
        this.mp = this.displayMp = this.stats[16];
        // The trailing count byte is followed by count two-byte entries that are skipped; a count
        // of 3 skips 6 bytes.
        dis.skip((dis.readByte() << 1));
        // The level value after the stat calls is added to the name, for example "Wolf" at level 5
        // becomes "Wolf(5)".
        this.name = this.name + "(" + level + ")";
    }
    
    public final short getWidth()
    {
        if(this.dying)
        {
            // Width follows the current frame of the death sprite while dying, and of the unit's
            // own sprite otherwise.
            return (short)Dice.deathSprite.getTileWidth(this.currentFrame);
        }
        else
        {
            return (short)this.sprite.getTileWidth(this.currentFrame);
        }
    }

    public final short getHeight()
    {
        if(this.dying)
        {
            return (short)Dice.deathSprite.getTileHeight(this.currentFrame);
        }
        else
        {
            return (short)this.sprite.getTileHeight(this.currentFrame);
        }
    }

    /**
     * The argument i is ignored, so the width is always that of tile 0 of the active sprite.
     */
    public final short getFrameWidth(int i)
    {
        if(this.dying)
        {
            return (short)Dice.deathSprite.getTileWidth(0);
        }
        else
        {
            return (short)this.sprite.getTileWidth(0);
        }
    }

    public final short getFrameHeight(int i)
    {
        if(this.dying)
        {
            return (short)Dice.deathSprite.getTileHeight(0);
        }
        else
        {
            return (short)this.sprite.getTileHeight(0);
        }
    }

    public final short getStepX(int step)
    {
        // Even steps give x = 40 and odd steps give 20: step 0 gives 20 + 1 * 20 = 40, and step 1
        // gives 20 + 0 * 20 = 20.
        return (short)(20 + (1 - step % 2) * 20);
    }

    public final short getStepY(int step)
    {
        // The step argument is ignored and y comes from actionIndex, so actionIndex 2 gives 10 +
        // 100 = 110.
        return (short)(10 + actionIndex * 50);
    }
    
    public final void setSlot(byte slot)
    {
        // actionIndex must be set before getStepY is called, because getStepY reads it; for
        // example, slot 1 places the unit at x 20, y 60.
        actionIndex = slot;
        posX = getStepX(slot);
        posY = getStepY(slot);
    }
}
