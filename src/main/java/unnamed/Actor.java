/*
 * Models one map object of kind 0, 1 or 2 and keeps its position, sprite, labels, speech bubble
 * and movement state. load fills it from a Packet, or copyFrom copies it from another actor.
 * update runs once per tick and advances the animation, path walking and the chase state, and draw
 * renders the sprite, name, labels, icon and badge against Dice's view offset. Path walking,
 * chasing and returning home all take their steps through moveToward, which also sets facing for
 * kind 1. Much of the shared state is static fields in Dice: the view offset, cell size, display
 * modes, player and current level.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * draw gives the actor whose objectId equals this value black text and extra label lines, and
     * exempts it from the hiding in view modes 1 and 2.
     */
    public static int nearestId = 0;
    /**
     * Badge animation sequences indexed by badgeType - 1; each entry is a frame in
     * Dice.cursorSprite, and frameCursor steps through one row per update.
     */
    private static byte[][] badgeFrames = { {
            0, 0, 0, 0, 1, 1, 1, 1
    }, {
            6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9
    }, {
            2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5
    } };
    public SpeechBubble bubble;
    public String name;
    public String title;
    private String labelTop;
    private String labelBottom;
    public String extraText;

    /**
     * When set, draw appends "(*)" to the name.
     */
    private boolean marked;
    /**
     * A name colour of zero makes draw fall back to 16776960.
     */
    private int color;
    /**
     * When nonzero, draw places Dice.bubbleIcon before the name.
     */
    private byte hasIcon;
    public byte kind;
    public boolean ready;
    public byte markerType;
    public byte tag;
    /**
     * For kind 1, update runs only while this equals Dice.currentLevel. In the chase it is the
     * squared-distance reach.
     */
    public short range;
    public byte facing;
    public byte frame;
    private byte stepIndex;
    private byte speed;
    public TileSet sprite;
    /**
     * Kinds 0 and 1 use pixels: col is the sprite's left edge and row its bottom edge, because
     * draw anchors at 36, bottom-left. Kind 2 uses cell indices that draw multiplies by
     * Dice.cellWidth and cellHeight.
     */
    public int col;
    public int row;
    /**
     * A value of -1 marks a cell not yet computed because Dice.cellWidth was 0; update fills it in
     * later.
     */
    public byte cellX;
    public byte cellY;
    /**
     * 0 means idle or walking a path, 1 means chasing the player, and 2 means walking back to
     * returnX/returnY.
     */
    byte state;
    /**
     * Holds Integer points packed as x << 16 | y. pathIndex moves by pathStep (+1 or -1), and
     * pathLoop chooses between wrapping and ping-pong at the end.
     */
    public Vector path;
    public int pathIndex;
    public byte pathStep;
    public byte pathLoop;
    public boolean active;
    public short sightRange;
    /**
     * A cell rectangle as x, y, width, height; all zeros puts no limit on where the chase can go.
     */
    public byte[] zone;
    /**
     * The centre x and bottom row saved when a chase starts, so state 2 can return to them.
     */
    private int returnX;
    private int returnY;
    /**
     * Per-facing animation rows for kind 1; stepIndex indexes frames[facing].
     */
    public byte[][] frames;

    public byte teamRole;
    public short[][] spawnTable;
    public boolean following;
    public int objectId;
    public boolean idle = false;

    public int badgeType;

    public byte frameCursor;

    public short cooldownSeconds;
    public short spriteId;

    public Actor(byte kind) {
        this.speed = 1;

        this.bubble = null;
        this.name = "";
        this.title = "";
        this.labelTop = "";
        this.labelBottom = "";
        this.extraText = null;
        this.marked = false;

        this.hasIcon = 0;

        this.frame = 0;
        this.stepIndex = 0;

        this.state = 0;

        this.kind = kind;
    }

    public final void draw(Graphics g) {
        if (this.active) {
            byte frameIndex = this.frame;
            int textColor;
            if (this.kind == 1) {
                // Kind 1 takes its frame from the facing's walk row; the other kinds use frame
                // directly.
                frameIndex = this.frames[this.facing][this.stepIndex];
                // This is the sprite's top edge on screen. Text is drawn bottom-anchored at this
                // y, so it sits just above the sprite.
                int textY = this.row - Dice.viewY - this.sprite.getTileHeight(0);
                int textWidth;
                if (this.hasIcon != 0) {
                    textWidth = Dice.viewMode == 1 ? Dice.iconWidth : Dice.iconWidth + Config.font.stringWidth(this.name);
                } else {
                    textWidth = Config.font.stringWidth(this.name);
                }

                // Centres the text block over the sprite. For example, a 24-pixel sprite with a
                // 40-pixel name gives textX = col - viewX - 8.
                int textX = this.col - Dice.viewX - (textWidth - this.sprite.getTileWidth(0)) / 2;
                // In view mode 1 only the actor whose objectId equals nearestId still shows its name
                // and labels; the others show just the icon.
                if (Dice.viewMode != 1 || this.objectId == nearestId) {
                    if (this.hasIcon != 0) {
                        g.drawImage(Dice.bubbleIcon, textX, textY, 36);
                        textX += Dice.iconWidth;
                    }
                    g.setFont(Config.font);
                    if (this.objectId != nearestId) {
                        // Zero color means none was set, so the name falls back to 16776960;
                        // nearestId actors are always drawn in 0.
                        textColor = this.color != 0 ? this.color : 16776960;
                    } else {
                        textColor = 0;
                    }

                    g.setColor(textColor);
                    g.drawString(this.marked ? this.name + "(*)" : this.name, textX, textY, 36);
                    String label = "";
                    if (Dice.labelMode == 0) {
                        if (!this.title.equals("")) {
                            label = "<" + this.title + ">";
                        }
                    } else if (Dice.labelMode == 1) {
                        label = this.labelTop;
                    } else if (Dice.labelMode == 2) {
                        label = this.labelBottom;
                    } else if (Dice.labelMode == 3) {
                        label = this.labelBottom;
                    }

                    if (!label.equals("")) {
                        // Each extra label line moves up by lineHeight - 2, so adjacent lines
                        // overlap by 2 pixels.
                        textY -= Config.lineHeight - 2;
                        textX = this.col - Dice.viewX - (Config.font.stringWidth(label) - this.sprite.getTileWidth(0)) / 2;
                        if (this.objectId != nearestId) {
                            textColor = this.color != 0 ? this.color : 16776960;
                        } else {
                            textColor = 0;
                        }

                        g.setColor(textColor);
                        g.drawString(label, textX, textY, 36);
                    }

                    // The nearestId actor gets a further line with the other label, or both joined
                    // by "-" in modes 0 and 4 when both are set.
                    if (this.objectId == nearestId) {
                        if (Dice.labelMode != 0 && Dice.labelMode != 4) {
                            if (Dice.labelMode == 1) {
                                label = this.labelBottom;
                            } else if (Dice.labelMode == 2) {
                                label = this.labelTop;
                            } else if (Dice.labelMode == 3) {
                                label = this.labelTop;
                            }
                        } else if (!this.labelTop.equals("") && !this.labelBottom.equals("")) {
                            label = this.labelTop + "-" + this.labelBottom;
                        } else {
                            label = this.labelTop + this.labelBottom;
                        }

                        textY -= Config.lineHeight - 2;
                        textX = this.col - Dice.viewX - (Config.font.stringWidth(label) - this.sprite.getTileWidth(0)) / 2;
                        g.setColor(0);
                        g.drawString(label, textX, textY, 36);
                    }
                } else {
                    if (this.hasIcon != 0) {
                        g.drawImage(Dice.bubbleIcon, textX, textY, 36);
                    }
                }

                if (this.markerType == 1 && this.objectId != nearestId) {
                    // marker bobs up and down with the game clock
                    int markerY = textY - (Config.font.getHeight() + 6) + (int) ((Dice.lastTick / 3L) % 2L << 1);
                    Config.drawButton(g, (byte) 3, textX + (textWidth - 6) / 2, markerY);
                }
            } else if (this.kind == 2) {
                // Kind 2 converts its cell position to pixels and puts the sprite's bottom at the
                // bottom of its cell row.
                this.sprite.draw(g, frameIndex, this.col * Dice.cellWidth - Dice.viewX, (this.row + 1) * Dice.cellHeight - Dice.viewY, 36);
                int petX = Dice.player.getX() + Dice.player.getWidth() / 2;
                short petY = Dice.player.getY();
                // This is the squared distance from the player's horizontal centre at its getY to
                // the sprite's bottom centre. Under 2500, meaning closer than 50 pixels, the name
                // is drawn in 13421772.
                int distanceSq = (petX - (this.col * Dice.cellWidth + this.sprite.getTileWidth(0) / 2)) * (petX - (this.col * Dice.cellWidth + this.sprite.getTileWidth(0) / 2)) + (petY - (this.row + 1) * Dice.cellHeight) * (petY - (this.row + 1) * Dice.cellHeight);
                boolean nearPet = false;
                if (distanceSq < 2500) {
                    nearPet = true;
                    g.setFont(Config.font);
                    int baseX = this.col * Dice.cellWidth - Dice.viewX;
                    int baseY = (this.row + 1) * Dice.cellHeight - Dice.viewY - this.sprite.getTileHeight(0);
                    int nameX = baseX - (Config.font.stringWidth(this.name) - this.sprite.getTileWidth(0)) / 2;
                    Dice.drawText(g, this.name, nameX, baseY, 36, 13421772);
                }

                if (this.badgeType != 0) {
                    // badgeType 1 to 3 selects a row of badgeFrames. update keeps frameCursor
                    // below that row's length.
                    byte badgeFrame = badgeFrames[this.badgeType - 1][this.frameCursor];
                    int badgeX = this.col * Dice.cellWidth + this.sprite.getTileWidth(0) / 2 - Dice.viewX;
                    int badgeY = (this.row + 1) * Dice.cellHeight - Dice.viewY - this.sprite.getTileHeight(0);
                    // When the name is shown, the badge is raised by Config.bubbleOffset to clear
                    // it; anchor 33 centres it horizontally on its bottom edge.
                    int nameOffset = nearPet ? Config.bubbleOffset : 0;
                    Dice.cursorSprite.draw(g, badgeFrame, badgeX, badgeY - nameOffset - 2, 33);
                }
            }

            // Kind 1 sprites are hidden in view mode 2 except for the nearestId actor; kind 2
            // sprites were already drawn above.
            if (this.kind == 1 && (Dice.viewMode != 2 || this.objectId == nearestId) || this.kind == 0) {
                // An exception from the sprite draw ends this draw silently.
                try {
                    this.sprite.draw(g, frameIndex, this.col - Dice.viewX, this.row - Dice.viewY, 36);
                } catch (Exception ex) {
                    return;
                }
            }

        }
    }

    public final void update(long now, Dice game) {
        if (this.active) {
            if (this.kind != 1 || this.range == Dice.currentLevel) {
                if (this.kind == 0) {
                    // Kind 0 cycles its frames every third tick and wraps at the tile count.
                    if (Dice.lastTick % 3L == 0L) {
                        this.frame++;
                    }

                    if (this.frame >= this.sprite.tiles.length) {
                        this.frame = 0;
                    }
                } else if (this.kind == 2) {
                    if (this.badgeType != 0) {
                        this.frameCursor++;
                        if (this.frameCursor >= badgeFrames[this.badgeType - 1].length) {
                            this.frameCursor = 0;
                        }
                    }
                } else {
                    // Makes up the cell that load or copyFrom could not compute while
                    // Dice.cellWidth was 0.
                    if (this.cellX == -1 || this.cellY == -1) {
                        this.cellX = (byte) ((this.col + this.getWidth() / 2) / Dice.cellWidth);
                        this.cellY = (byte) (this.row / Dice.cellHeight);
                    }

                    this.stepIndex++;
                    // Wraps the step within the current facing's row; setFrames resets the step
                    // when the row changes.
                    if (this.stepIndex >= this.frames[this.facing].length) {
                        this.stepIndex = 0;
                    }

                    if (this.bubble != null) {
                        // The bubble aims at a point beside the actor, starting from its centre x
                        // and bottom row. Facings 0 and 1 shift right by one width, and 2 and 3
                        // shift left. The point drops half a height, or rises half a height
                        // instead when it would fall within 5 pixels of the screen bottom. An x
                        // below 5 falls back to the right side.
                        int[] target = new int[] { this.col + this.getWidth() / 2, this.row };
                        switch (this.facing) {
                        case 0:
                        case 1:
                            target[0] += this.getWidth();
                            if (target[0] < 5) {
                                target[0] = this.col + this.getWidth() / 2 + this.getWidth();
                            }

                            target[1] += this.getHeight() / 2;
                            if (target[1] - Dice.viewY > Dice.screenHeight - 5) {
                                target[1] = this.row - this.getHeight() / 2;
                            }
                            break;
                        case 2:
                        case 3:
                            target[0] -= this.getWidth();
                            if (target[0] < 5) {
                                target[0] = this.col + this.getWidth() / 2 + this.getWidth();
                            }

                            target[1] += this.getHeight() / 2;
                            if (target[1] - Dice.viewY > Dice.screenHeight - 5) {
                                target[1] = this.row - this.getHeight() / 2;
                            }
                            break;
                        default:
                            break;
                        }

                        int dx = this.bubble.x - target[0];
                        int dy = this.bubble.y - target[1];
                        // a bubble that is too far behind jumps straight to its place
                        if (dx * dx + dy * dy > Dice.screenWidth * Dice.screenWidth) {
                            this.bubble.x = (short) target[0];
                            this.bubble.y = (short) target[1];
                        } else {
                            this.bubble.followTo(target[0], target[1]);
                            this.bubble.animate();
                        }
                    }
                }

                // The chase measures from col and row, not from the actor's centre.
                int[] petCenter = Dice.player.getCenter();
                int dx = petCenter[0] - this.col;
                int dy = petCenter[1] - this.row;
                int distanceSq = dx * dx + dy * dy;
                // A chase starts only for kind 0, idle state, the player's delayTimer at -1, the
                // player inside zone, and the team condition. The squared distance must also be
                // within sightRange; for example, sightRange 40 with dx 30 and dy 20 gives 1300 <
                // 1600. The home point is saved and the speed becomes 3.
                if (this.kind == 0 && Dice.player.delayTimer == -1 && this.inZone(petCenter[0], petCenter[1]) && this.sightRange > 0 && distanceSq < this.sightRange * this.sightRange && this.state == 0 && (Dice.teamOrder != 1 || Dice.leadsTeam)) {
                    this.state = 1;
                    this.returnX = this.col + this.getWidth() / 2;
                    this.returnY = this.row;
                    this.speed = 3;
                }

                switch (this.state) {
                case 0:
                    if (this.path != null) {
                        // setFrames is called only when the row changes, since it resets
                        // stepIndex.
                        if (this.frames != Pet.walkFrames) {
                            this.setFrames(Pet.walkFrames);
                        }

                        byte pathState = 2;
                        int currentX = this.col + this.sprite.getTileWidth(0) / 2;
                        int currentY = this.row;
                        // Unpacks a point from addPathPoint: the high 16 bits are the left x and
                        // the low 16 are y. Adding half the tile width compares centres, as
                        // moveToward does. For example, 100 << 16 | 50 gives x 100, y 50.
                        int point = (Integer) this.path.elementAt(this.pathIndex);
                        int pointX = (point >> 16) + this.sprite.getTileWidth(0) / 2;
                        int pointY = point & '\uffff';
                        // The actor steps each tick and advances the index only after reaching the
                        // point exactly, which moveToward's clamping allows.
                        if (pointX - currentX != 0 || pointY - currentY != 0) {
                            this.moveToward(pointX, pointY);
                        } else {
                            this.pathIndex += this.pathStep;
                            // At the end of the path, kind 0 with pathLoop 0 restarts at index 1,
                            // since index 0 is the start point. Otherwise it reverses: with 4
                            // points, index 4 becomes 2 and the step becomes -1. Other kinds drop
                            // the path and stand.
                            if (this.pathIndex == this.path.size()) {
                                pathState = 1;
                                if (this.kind == 0) {
                                    if (this.pathLoop == 0) {
                                        this.pathIndex = 1;
                                    } else {
                                        this.pathIndex -= 2;
                                        this.pathStep = -1;
                                    }
                                } else {
                                    this.path = null;
                                    this.setFrames(Pet.standFrames);
                                    this.frame = 0;
                                }
                            } else if (this.pathIndex == -1) {
                                // Walking back past index 0 turns forward again from index 1 when
                                // pathLoop is 1.
                                pathState = 0;
                                if (this.pathLoop == 1) {
                                    this.pathIndex = 1;
                                    this.pathStep = 1;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (this.inZone(petCenter[0], petCenter[1])) {
                        this.moveToward(petCenter[0], petCenter[1]);
                        // Outside a battle (activeMenu negative) the chase goes on until within
                        // range, then plays the badge and snaps home; in a battle it snaps home at once.
                        if (Dice.activeMenu < 0) {
                            // The reach is range compared squared, so range 10 ends the chase once
                            // distanceSq is at most 100. It then calls Dice.sendItemUse and snaps
                            // home.
                            if (distanceSq <= this.range * this.range) {
                                Dice.sendItemUse(this.badgeType);
                                this.state = 0;
                                this.col = this.returnX - this.getWidth() / 2;
                                this.row = this.returnY;
                            }
                        } else {
                            this.state = 0;
                            this.col = this.returnX - this.getWidth() / 2;
                            this.row = this.returnY;
                        }
                    } else {
                        this.state = 2;
                    }
                    break;
                case 2:
                    // Because moveToward clamps each step to the remaining distance, the return
                    // ends on the home point exactly. The first step home still uses the chase
                    // speed.
                    this.moveToward(this.returnX, this.returnY);
                    this.speed = 1;
                    if (this.col + this.getWidth() / 2 == this.returnX && this.row == this.returnY) {
                        this.state = 0;
                    }
                }

            }
        }
    }

    private boolean inZone(int x, int y) {
        // Converts pixels to cells. For example, zone {2, 3, 4, 2} accepts cell x 2 to 5 and cell
        // y 3 to 4.
        x /= Dice.cellWidth;
        y /= Dice.cellHeight;
        if (this.zone[0] == 0 && this.zone[1] == 0 && this.zone[2] == 0 && this.zone[3] == 0) {
            return true;
        } else {
            return x >= this.zone[0] && x < this.zone[0] + this.zone[2] && y >= this.zone[1] && y < this.zone[1] + this.zone[3];
        }
    }

    public final int[] getAnchor() {
        // Starts at the centre x and bottom row. Facings 0 and 1 move half a height down or up,
        // and 2 and 3 move one width plus 2 right or left.
        int[] anchor = new int[] { this.col + this.getWidth() / 2, this.row };
        switch (this.facing) {
        case 0:
            anchor[1] += this.getHeight() / 2;
            break;
        case 1:
            anchor[1] -= this.getHeight() / 2;
            break;
        case 2:
            anchor[0] += this.getWidth() + 2;
            break;
        case 3:
            anchor[0] -= this.getWidth() + 2;
        }

        return anchor;
    }

    public final short getWidth() {
        // Measures the tile of frame, which for kind 1 can differ from the walk frame that draw
        // shows.
        return (short) this.sprite.getTileWidth(this.frame);
    }

    private short getHeight() {
        return (short) this.sprite.getTileHeight(this.frame);
    }

    /**
     * Returns left, top, width, height; without an offset entry for the frame, the height is one
     * tile. An offset entry is taken from the sprite's top-left corner as drawn: for kind 2 the
     * sprite's bottom is the bottom of its cell row, (row + 1) * cellHeight.
     */
    public final int[] getBounds() {
        int x = this.col;
        int y = this.row;
        // Kind 2 positions are cells, so they are scaled to pixels first.
        if (this.kind == 2) {
            x = this.col * Dice.cellWidth;
            y = this.row * Dice.cellHeight;
        }

        int left;
        int top;
        short width;
        short height;
        if (this.sprite.frameRects != null && this.sprite.frameRects[this.frame] != null) {
            left = x + this.sprite.frameRects[this.frame][0];
            // For example, a kind 0 actor at row 100 with a 32-pixel tile and a rect top of 4 gets
            // top = 100 - 32 + 4 = 72.
            top = (this.kind == 2 ? y + Dice.cellHeight : y) - this.sprite.getTileHeight(this.frame) + this.sprite.frameRects[this.frame][1];
            width = this.sprite.frameRects[this.frame][2];
            height = this.sprite.frameRects[this.frame][3];
        } else {
            left = x;
            top = y;
            width = this.getWidth();
            height = Dice.cellHeight;
        }

        return new int[] { left, top, width, height };
    }

    public final void addPathPoint(short x, short y) {
        // The first point seeds the path with the current position at index 0 and starts walking
        // forward from index 1.
        if (this.path == null) {
            this.path = new Vector();
            this.path.addElement(new Integer(this.col << 16 | this.row));
            this.pathIndex = 1;
            this.pathStep = 1;
        }

        this.path.addElement(new Integer(x << 16 | y));
    }

    /**
     * Moves at most one step toward the target, measured from the centre x and bottom row. It
     * returns true only when neither coordinate changed, which is the case once the target is
     * reached.
     */
    public final boolean moveToward(int targetX, int targetY) {
        int centerX = this.col + this.sprite.getTileWidth(0) / 2;
        int centerY = this.row;
        // Kind 1 always steps 5 pixels; other kinds step by speed, which is 1, or 3 while chasing.
        int stepX = this.kind == 1 ? 5 : this.speed;
        int stepY = stepX;
        int distX = Math.abs(targetX - centerX);
        int distY = Math.abs(targetY - centerY);
        // scale the shorter axis so the move follows a straight line
        if (distX >= distY && distX != 0) {
            // Scales the minor axis in fixed point with a factor of 10000. For example, distances
            // 30 and 10 at speed 3 give stepY = 10 * 1000 / 10000 = 1, so the move is (3, 1). With
            // distY 5 it rounds to 0, and y waits until x is done.
            stepY = distY * (stepX * 10000 / Math.abs(distX)) / 10000;
        }

        if (distX < distY && distY != 0) {
            stepX = distX * (stepY * 10000 / Math.abs(distY)) / 10000;
        }

        // Clamping keeps the move from overshooting, so repeated calls land on the target.
        stepX = Math.abs(distX) < stepX ? Math.abs(distX) : stepX;
        stepY = Math.abs(distY) < stepY ? Math.abs(distY) : stepY;
        if (targetX - centerX < 0) {
            stepX = -stepX;
        }

        if (targetY - centerY < 0) {
            stepY = -stepY;
        }

        this.col += stepX;
        this.row += stepY;
        this.cellX = (byte) (this.col / Dice.cellWidth);
        this.cellY = (byte) (this.row / Dice.cellHeight);
        if (this.kind == 1) {
            int dx = targetX - centerX;
            int dy = targetY - centerY;
            byte newFacing = this.facing;
            // The dominant axis picks the facing: right is 3, left is 2, dy > 0 is 1 and dy < 0 is
            // 0. Equal magnitudes take the vertical branch. A facing change resets frame to 0.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) {
                    newFacing = 3;
                } else if (dx < 0) {
                    newFacing = 2;
                }
            } else if (dy > 0) {
                newFacing = 1;
            } else if (dy < 0) {
                newFacing = 0;
            }

            if (newFacing != this.facing) {
                this.facing = newFacing;
                this.frame = 0;
            }
        }

        return stepX == 0 && stepY == 0;
    }

    /**
     * Copies identity, look and labels, and reloads the sprite through Dice.loadSprite instead of
     * taking other's. Position, range, facing and path are copied only with withPosition. The
     * bubble is shared by reference only when other has one; otherwise this actor keeps its own.
     */
    public final void copyFrom(Actor other, boolean withPosition) {
        this.kind = other.kind;
        this.objectId = other.objectId;
        this.name = other.name;

        this.spriteId = other.spriteId;
        this.color = other.color;
        this.marked = other.marked;
        this.hasIcon = other.hasIcon;
        this.setFrames(Pet.standFrames);
        this.sprite = Dice.loadSprite(Dice.resolveSide(this.spriteId, false));
        this.cooldownSeconds = other.cooldownSeconds;
        if (withPosition) {
            this.range = other.range;
            this.col = other.col;
            this.row = other.row;
            // A cell width of 0 means the cell cannot be computed yet, so -1 defers it to update.
            if (Dice.cellWidth != 0) {
                this.cellX = (byte) ((this.col + this.getWidth() / 2) / Dice.cellWidth);
                this.cellY = (byte) (this.row / Dice.cellHeight);
            } else {
                this.cellX = -1;
                this.cellY = -1;
            }

            this.facing = 1;
            this.path = null;
        }

        this.markerType = other.markerType;
        this.title = other.title;
        this.labelTop = other.labelTop;
        this.labelBottom = other.labelBottom;
        this.tag = other.tag;

        this.active = true;
        if (other.bubble != null) {
            this.bubble = other.bubble;

        }

    }

    /**
     * The reads must follow the sender's field order exactly. The header carries range as a signed
     * low 16 bits and a visibility flag in the high 16, and the position carries col high and row
     * low. For example, header 0x0001FFFF gives range -1 and takes the fallback branch.
     */
    public final void load(Packet packet) {
        this.ready = false;
        this.objectId = packet.readInt();
        int header = packet.readInt();
        this.range = (short) header;
        int visible = (header >> 16) & '\uffff';
        int position = packet.readInt();
        this.col = position >> 16 & '\uffff';
        this.row = position & '\uffff';
        if (visible != 0 && this.range >= 0) {
            this.ready = true;
            this.name = packet.readString();
            this.spriteId = packet.readByte();
            this.setFrames(Pet.standFrames);
            this.sprite = Dice.loadSprite(Dice.resolveSide(this.spriteId, false));
            this.cooldownSeconds = packet.readShort();
            if (Dice.cellWidth != 0) {
                this.cellX = (byte) ((this.col + this.getWidth() / 2) / Dice.cellWidth);
                this.cellY = (byte) (this.row / Dice.cellHeight);
            } else {
                this.cellX = -1;
                this.cellY = -1;
            }

            this.markerType = packet.readByte();
            this.title = packet.readString();
            this.tag = packet.readByte();
            this.facing = 1;
            this.active = true;
            this.path = null;
            byte bubbleType = packet.readByte();
            // A positive type reads the text, then discards a boolean and a short. The new bubble
            // starts where the old one stood, so update moves it smoothly rather than jumping.
            if (bubbleType > 0) {
                String text = packet.readString();
                packet.readBoolean();
                packet.readShort();
                SpeechBubble newBubble = new SpeechBubble(this, bubbleType, 0, 0, text);
                if (this.bubble != null) {
                    newBubble.x = this.bubble.x;
                    newBubble.y = this.bubble.y;
                } else {
                    newBubble.x = (short) this.col;
                    newBubble.y = (short) this.row;
                }

                this.bubble = newBubble;

            } else {
                this.bubble = null;
            }

            // When a read in this block throws, the fields read before it keep their new values
            // and the rest keep their old ones.
            try {
                this.labelTop = packet.readString();
                this.labelBottom = packet.readString();
                this.color = packet.readInt();
                this.marked = packet.readBoolean();
                this.hasIcon = packet.readByte();
            } catch (Exception ex) {
                return;
            }

        } else {
            // Only an unknown id gets a placeholder built on Dice.avatars[0]. For a known one,
            // just objectId, range, col and row change, and ready stays false.
            Actor known = Dice.getUnitById(this.objectId);
            if (known == null) {
                this.ready = true;
                this.name = "Неизвестно";
                this.spriteId = 0;
                this.sprite = Dice.avatars[0];
                this.cooldownSeconds = 1;
                this.setFrames(Pet.standFrames);
                if (Dice.cellWidth != 0) {
                    this.cellX = (byte) ((this.col + this.getWidth() / 2) / Dice.cellWidth);
                    this.cellY = (byte) (this.row / Dice.cellHeight);
                } else {
                    this.cellX = -1;
                    this.cellY = -1;
                }

                this.markerType = 0;
                this.title = "";
                this.tag = 0;
                this.facing = 1;
                this.active = true;
                this.path = null;
                this.bubble = null;
            }

        }
    }

    public final void setFrames(byte[][] frames) {
        // Resetting stepIndex keeps it inside the new rows, which may be shorter.
        this.frames = frames;
        this.stepIndex = 0;
    }
}
