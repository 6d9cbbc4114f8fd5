/*
 * GameServer: a plain stand-in for the game's server, for running the client here (emulator, tests).
 * It is not a rebuilt game server. It listens on loopback only (port from args[0], default 8080) and
 * speaks the client's own HTTP framing (MessageClient/Packet): GET answers 200; a POST body is a run
 * of blocks "UWAP1" | int session | int msgId | int size | short 1 | packet | byte xor, and the answer
 * is a run of blocks "UWAP1" | int session | int msgId | int size | short n | n packets | byte xor.
 * A packet is byte cmd | int length | byte itemCount | tagged fields. Replies carry the request's
 * msgId (the client's ack filter needs it for tracked commands); pushes carry msgId -1.
 * Every answer is computed from the request: the account and character record from the login, the
 * stage package (maps, monster templates, placeholder art) from the requested level, sprites from
 * their id. Other players' chat lines are queued per session and delivered with the next answer.
 * Packet numbers the client code does not show mirror Config's constants (keep them in step).
 * Start: java -cp <classes> stubserver.GameServer [port [character level]]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class GameServer implements HttpHandler {

    // Same numbers as Config.PACKET_* in the client.
    static final int CMD_REGISTER = 2;   // client: String deviceCode
    static final int CMD_LOGIN = 3;      // client: String login, String deviceCode
    static final int CMD_ACCOUNT = 4;    // server: String login, String account, String nickname
    static final int CMD_CHARACTER = 5;  // server: int objectId, short levelId, short cellX, short cellY, byte[] record
    static final int CMD_STATS = 6;      // client: int x4 stat gains; server: boolean ok, String error
    static final int CMD_EQUIP = 7;      // client: int[] itemIds, int[] subIds; server: boolean ok, String error
    static final int CMD_CHAT = 8;       // client: byte channel, String text, String target; server: String from, String text, byte colour, byte channel
    static final int CMD_EVENT = 9;      // server: byte eventType, int[] intData, String[] texts
    static final int CMD_UPDATE = 10;    // server: byte[] character update (Pet.applyUpdates codes, items, pets, effects)
    static final int CMD_TEAM = 13;      // server: byte order, byte count, members (Actor.load layout, byte teamRole, boolean following)
    static final int CMD_FRIEND = 19;    // server: int id, short level, boolean online
    // Commands the client code itself uses.
    static final int RESOURCE = 11, POSITION = 12, TALK = 23, BATTLE_ROUND = 52, OBJECTS = 80,
            POLL = 90, LOGOUT = 91, GATHER = 95, GATHER_DONE = 97, BATTLE_TURN = 51, BATTLE_TURN2 = 66;
    static final int TEXT_COMMAND = 81, TEAM_ANSWER = 41, TEAM_MODE = 44, ITEM_USE = 33, BATTLE_RESULT = 34,
            FEED_PET = 0x8B, ITEM_INFO = 101;
    /** The stackable items of the character record by id; other ids are materials, named by the client. */
    static final String[] STACKS = {"", "Herb", "Potion"};

    static final int FIRST_LEVEL = 0x11;         // chapter 1, map 1
    static final int OTHER_PLAYER_ID = 0x10001;
    static final int SPOT_ID = 0x4000 | 1;       // bits 13-15 = 2: an event object (packet 80)
    static final int GAME_SPOT_ID = 0x4000 | 2;  // a spot whose gathering runs the mini-game (task 30006)
    static final long SPENT_MS = 60000;          // a spot refuses this long after it was gathered
    static final long PAUSE_MS = 5000;           // the client's pause after a lost or fled fight (Pet.delayTimer)
    static final int MONSTER_UNIT_ID = 0x2000 | 1; // bits 13-15 = 1: an action object

    static final class Session {
        int id;
        String login = "";
        String nickname = "";
        int level = FIRST_LEVEL;
        int objectId;
        int x, y;
        int charLevel = 1;
        int exp;
        int points = 3;
        int[] stats = new int[4];
        int petId;
        int[] monsterHp;
        int playerHp;
        // the idle monster's next fight opens from here on: past the client's pause after a lost or
        // fled fight; after a won one not until the level is entered again
        long idleAgain;
        List<byte[]> pushes = new ArrayList<byte[]>();
        Map<Integer, Long> gathered = new HashMap<Integer, Long>();
    }

    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private static int characterLevel = 1;   // args[1]: catching needs level 11
    private int nextSession = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        characterLevel = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new GameServer());
        server.start();
        System.out.println("stand-in game server on 127.0.0.1:" + port);
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] body = new byte[0];
        if ("POST".equals(ex.getRequestMethod())) {
            body = answer(readAll(ex.getRequestBody()));
        }
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- framing ----

    private synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (in.available() > 0) {
            in.skipBytes(5);
            int sessionId = in.readInt();
            int msgId = in.readInt();
            int size = in.readInt();
            in.readShort();
            byte[] data = new byte[size - 19];
            in.readFully(data);
            in.readByte();
            Session s = sessions.get(sessionId);
            if (s == null) {
                s = new Session();
                s.id = nextSession++;
                sessions.put(s.id, s);
            }
            List<byte[]> replies = new ArrayList<byte[]>();
            handlePacket(s, new In(data), replies);
            writeBlock(out, s.id, msgId, replies);
            if (!s.pushes.isEmpty()) {
                writeBlock(out, s.id, -1, s.pushes);
                s.pushes = new ArrayList<byte[]>();
            }
        }
        return out.toByteArray();
    }

    private static void writeBlock(ByteArrayOutputStream target, int sessionId, int msgId, List<byte[]> packets)
            throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeBytes("UWAP1");
        out.writeInt(sessionId);
        out.writeInt(msgId);
        int size = 19;
        for (byte[] p : packets) {
            size += p.length;
        }
        out.writeInt(size);
        out.writeShort(packets.size());
        for (byte[] p : packets) {
            out.write(p);   // cmd | int length (top byte 0: not compressed) | rest
        }
        byte xor = 0;
        for (byte b : buf.toByteArray()) {
            xor ^= b;
        }
        out.writeByte(xor);
        target.write(buf.toByteArray());
    }

    /** Reads tagged fields the way Packet does: by position, skipping each tag byte. */
    static final class In {
        final byte[] d;
        int pos = 6;
        final int cmd;

        In(byte[] d) {
            this.d = d;
            this.cmd = d[0] & 0xff;
        }

        byte readByte() {
            pos += 2;
            return d[pos - 1];
        }

        boolean readBoolean() {
            return readByte() != 0;
        }

        short readShort() {
            pos += 3;
            return (short) (((d[pos - 2] & 0xff) << 8) | (d[pos - 1] & 0xff));
        }

        int readInt() {
            pos += 5;
            return ((d[pos - 4] & 0xff) << 24) | ((d[pos - 3] & 0xff) << 16) | ((d[pos - 2] & 0xff) << 8) | (d[pos - 1] & 0xff);
        }

        String readString() throws IOException {
            pos++;
            int len = ((d[pos] & 0xff) << 8) | (d[pos + 1] & 0xff);
            String s = new DataInputStream(new java.io.ByteArrayInputStream(d, pos, len + 2)).readUTF();
            pos += len + 2;
            return s;
        }

        int[] readIntArray() {
            pos++;
            int n = ((d[pos] & 0xff) << 8) | (d[pos + 1] & 0xff);
            pos += 2;
            int[] r = new int[n];
            for (int i = 0; i < n; i++, pos += 4) {
                r[i] = ((d[pos] & 0xff) << 24) | ((d[pos + 1] & 0xff) << 16) | ((d[pos + 2] & 0xff) << 8) | (d[pos + 3] & 0xff);
            }
            return r;
        }
    }

    /** Writes tagged fields the way the client's Packet reads them. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);
        final int cmd;
        int items;

        Out(int cmd) throws IOException {
            this.cmd = cmd;
            out.write(new byte[6]);
        }

        Out b(int v) throws IOException { out.writeByte(2); out.writeByte(v); items++; return this; }
        Out z(boolean v) throws IOException { out.writeByte(1); out.writeByte(v ? 1 : 0); items++; return this; }
        Out s(int v) throws IOException { out.writeByte(6); out.writeShort(v); items++; return this; }
        Out i(int v) throws IOException { out.writeByte(4); out.writeInt(v); items++; return this; }
        Out str(String v) throws IOException { out.writeByte(7); out.writeUTF(v); items++; return this; }
        Out bytes(byte[] v) throws IOException { out.writeByte(18); out.writeShort(v.length); out.write(v); items++; return this; }

        Out ints(int[] v) throws IOException {
            out.writeByte(20);
            out.writeShort(v.length);
            for (int x : v) out.writeInt(x);
            items++;
            return this;
        }

        Out shorts(short[] v) throws IOException {
            out.writeByte(22);
            out.writeShort(v.length);
            for (short x : v) out.writeShort(x);
            items++;
            return this;
        }

        Out strs(String[] v) throws IOException {
            out.writeByte(23);
            out.writeShort(v.length);
            for (String x : v) out.writeUTF(x);
            items++;
            return this;
        }

        byte[] done() {
            byte[] d = buf.toByteArray();
            d[0] = (byte) cmd;
            d[1] = (byte) (d.length >> 24);
            d[2] = (byte) (d.length >> 16);
            d[3] = (byte) (d.length >> 8);
            d[4] = (byte) d.length;
            d[5] = (byte) items;
            return d;
        }
    }

    // ---- commands ----

    private void handlePacket(Session s, In p, List<byte[]> replies) throws IOException {
        switch (p.cmd) {
            case CMD_REGISTER:
            case CMD_LOGIN: {
                String login = p.cmd == CMD_LOGIN ? p.readString() : "";
                String device = p.readString();
                if (login.trim().length() == 0) {
                    login = "u" + Integer.toHexString((device + s.id).hashCode() & 0x7fffffff);
                }
                s.login = login;
                s.nickname = "Hero" + (login.hashCode() & 0xfff);
                s.level = FIRST_LEVEL;
                s.objectId = 0x10000 + (login.hashCode() & 0xfff) + 2;
                replies.add(new Out(CMD_ACCOUNT).str(login)
                        .str(Integer.toHexString((login + device).hashCode())).str(s.nickname).done());
                replies.add(new Out(CMD_CHARACTER).i(s.objectId).s(s.level).s(3).s(3)
                        .bytes(characterRecord(s)).bytes(skills()).done());
                break;
            }
            case RESOURCE: {
                p.readString();
                p.readShort();
                int type = p.readShort();
                int id = p.readShort();
                Out o = new Out(RESOURCE).s(id).s(type);
                if (type == 1) {
                    s.level = id;
                    s.idleAgain = 0;
                    o.bytes(stagePackage(id)).bytes(new byte[0]).shorts(new short[0]).shorts(new short[0])
                            .strs(new String[0]).str("session " + s.id + " level " + id);
                    replies.add(o.done());
                    s.pushes.add(objectStates());
                    s.pushes.add(otherPlayer(FIRST_LEVEL, 5 * 16, 6 * 16));
                    // the friend Wanderer is online while he walks the player's level
                    s.pushes.add(new Out(CMD_FRIEND).i(OTHER_PLAYER_ID).s(1).z(id == FIRST_LEVEL).done());
                } else if (type == 2) {
                    replies.add(o.bytes(task(id)).done());
                } else {
                    replies.add(o.bytes(png(24, 32, id)).bytes(frameSheet(32, 24, 32)).done());
                }
                break;
            }
            case POSITION: {
                int level = p.readShort();
                int x = s.x = p.readInt();
                int y = s.y = p.readInt();
                // the other player keeps 32 pixels to the left of where the player reports standing,
                // on his own level (a late report for a level the player left must not move him there)
                s.pushes.add(otherPlayer(FIRST_LEVEL, Math.max(16, x - 32), Math.max(16, y)));
                // next to the idle monster (cell 8,12) the server opens its fight (stored by the client),
                // not before idleAgain (a round that reached the closing battle would be spent there)
                if (s.monsterHp == null && System.currentTimeMillis() >= s.idleAgain
                        && Math.abs(x - 8 * 32) < 40 && Math.abs(y - 13 * 16) < 40) {
                    s.monsterHp = new int[] {30, 30, 30};
                    s.playerHp = 100;
                    s.pushes.add(units(new Out(BATTLE_ROUND).b(1).i(MONSTER_UNIT_ID + 1).s(0), s).done());
                }
                break;
            }
            case TALK: {
                int objectId = p.readInt();
                // the object offers a task whose id comes from the object; object 7 asks for a text
                if (objectId == 7) {
                    replies.add(new Out(TALK).b(25).ints(new int[0]).strs(new String[] {"Password"}).done());
                    break;
                }
                replies.add(new Out(TALK).b(31).ints(new int[] {100 + (objectId & 0xff)}).strs(new String[0]).done());
                break;
            }
            case GATHER: {
                int spot = p.readInt();
                // a spot refuses while it is spent: gathered less than SPENT_MS ago in this session
                Long last = s.gathered.get(spot);
                boolean spent = last != null && System.currentTimeMillis() - last < SPENT_MS;
                replies.add(new Out(GATHER).i(spot).z((spot == SPOT_ID || spot == GAME_SPOT_ID) && !spent).done());
                break;
            }
            case GATHER_DONE: {
                int spot = p.readInt();
                int amount = p.readInt();
                s.gathered.put(spot, System.currentTimeMillis());
                // the spot's resource (map(): 15 + the spot's index) goes into the backpack
                replies.add(update(new int[0][], 15 + (spot & 0xff), Math.max(1, amount / 100)));
                s.pushes.add(objectStates());
                break;
            }
            case BATTLE_TURN:
            case BATTLE_TURN2:
                replies.add(battleRound(s, p));
                break;
            case BATTLE_RESULT: {
                // byte outcome (1 won, 2 lost), hp, mp, pet hp, pet mp, object id, monsters: rank, status (1 down)
                int outcome = p.readByte();
                for (int i = 0; i < 5; i++) p.readInt();
                int kills = 0;
                for (int n = p.readByte(); n > 0; n--) {
                    p.readInt();
                    if (p.readByte() == 1) kills++;
                }
                if (outcome == 1 || outcome == 2) replies.add(fightOver(s, outcome == 1, kills));
                break;
            }
            case FEED_PET: {
                int pet = p.readInt();
                int item = p.readInt();
                replies.add(update(new int[][] {{42, pet, 10}, {43, pet, 2}}, item, -1));
                break;
            }
            case ITEM_USE:
                // op 3: an item used on the pet, which grows closer to the player
                if (p.readByte() == 3) replies.add(update(new int[][] {{43, s.petId, 1}}, 0, 0));
                break;
            case ITEM_INFO: {
                p.readByte();
                int item = p.readInt();
                replies.add(new Out(ITEM_INFO).str((item < STACKS.length ? STACKS[item] : "Material " + item)
                        + ": sells for " + (item * 5) + ", found on " + (item % 3 + 1) + " fields").done());
                break;
            }
            case CMD_STATS: {
                int sum = 0;
                boolean ok = true;
                int[] gains = new int[4];
                for (int i = 0; i < 4; i++) {
                    int v = gains[i] = p.readInt();
                    ok &= v >= 0;
                    sum += v;
                }
                ok &= sum > 0 && sum <= s.points;
                replies.add(new Out(CMD_STATS).z(ok).str(ok ? "" : "No points to add").done());
                if (ok) {
                    s.points -= sum;
                    int[][] codes = new int[5][];
                    for (int i = 0; i < 4; i++) codes[i] = new int[] {8 + i, s.stats[i] += gains[i]};
                    codes[4] = new int[] {15, s.points};
                    replies.add(update(codes, 0, 0));
                }
                break;
            }
            case CMD_EQUIP: {
                int[] ids = p.readIntArray();
                int[] subs = p.readIntArray();
                boolean ok = ids.length == subs.length && ids.length <= 9;
                replies.add(new Out(CMD_EQUIP).z(ok).str(ok ? "" : "Bad equipment list").done());
                break;
            }
            case CMD_CHAT: {
                int channel = p.readByte();
                String text = p.readString();
                String target = p.readString();
                for (Session other : sessions.values()) {
                    if (target.length() > 0 && other != s && !target.equals(other.nickname)) continue;
                    other.pushes.add(new Out(CMD_CHAT).str(s.nickname).str(text).b(3 + channel).b(channel).done());
                }
                break;
            }
            case TEXT_COMMAND:
                // touching the other player: it asks the player into its team (event 23)
                if (p.readString().equals("touch " + OTHER_PLAYER_ID)) {
                    replies.add(new Out(CMD_EVENT).b(23).ints(new int[] {15000, OTHER_PLAYER_ID})
                            .strs(new String[] {"Wanderer: join my team? 1 yes, 2 no"}).done());
                }
                break;
            case TEAM_ANSWER: {
                // in the team (Wanderer leads, the player follows), its leader sends an invitation
                // (event 22: 7 accept, 9 refuse)
                int team = p.readInt();
                if (p.readByte() == 0) {
                    replies.add(team(s, 1));
                    replies.add(new Out(CMD_EVENT).b(22).ints(new int[] {0, 0, 0, 0, team, 15000})
                            .strs(new String[] {"Wanderer invites you: 7 yes, 9 no"}).done());
                }
                break;
            }
            case TEAM_MODE:
                p.readInt();
                p.readInt();
                replies.add(team(s, p.readByte()));
                break;
            case LOGOUT:
                sessions.remove(s.id);
                break;
            default:
                // POLL and the rest: nothing but what is queued for the session
                break;
        }
    }

    /** Packet 80: the gathering spots shown and the two map objects active. */
    private static byte[] objectStates() throws IOException {
        Out o = new Out(OBJECTS).s(4);
        int[] ids = {SPOT_ID, GAME_SPOT_ID, 5, 6};
        for (int id : ids) {
            o.b(1).i(id).i(0);
        }
        return o.done();
    }

    /** Packet 12 in the layout Actor.load reads: one other player on the given level, with a pet. */
    private static byte[] otherPlayer(int level, int px, int py) throws IOException {
        return new Out(POSITION).i(OTHER_PLAYER_ID).i((1 << 16) | (level & 0xffff)).i((px << 16) | (py & 0xffff))
                .str("Wanderer").b(1).s(1).b(0).str("").b(0)
                .b(21).str("Stray").z(false).s(0)   // pet: monster sheet, name, two fields the client skips
                .str("").str("").i(0xffffff).z(false).b(0).done();
    }

    /**
     * The character update: coded changes ({code, value}, or {code, pet id, value} for the pet
     * codes 40-52) and one kind-0 stack change (id, count; none when count is 0).
     */
    private static byte[] update(int[][] codes, int item, int count) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeByte(codes.length);
        for (int[] c : codes) {
            o.writeByte(c[0]);
            for (int k = 1; k < c.length; k++) o.writeInt(c[k]);
        }
        o.writeByte(count == 0 ? 0 : 1);  // inventory
        if (count != 0) {
            o.writeByte(item);
            o.writeInt(item * 5);
            o.writeUTF(item < STACKS.length ? STACKS[item] : "");
            o.writeByte(0);
            o.writeByte(count);
        }
        o.write(new byte[5]);             // extra items, named items, gear, pets, effects: none
        return new Out(CMD_UPDATE).bytes(buf.toByteArray()).done();
    }

    /**
     * After a fight: a win brings experience (10 a monster down) and a level every 40 times the
     * level, with three stat points; a loss brings the player and the pet back to full HP. The pet
     * gains a little experience either way.
     */
    private static byte[] fightOver(Session s, boolean won, int kills) throws IOException {
        List<int[]> codes = new ArrayList<int[]>();
        if (won) {
            int gained = 10 * Math.max(1, kills);
            s.exp += gained;
            codes.add(new int[] {25, gained});
            codes.add(new int[] {12, s.exp});
            if (s.exp >= 40 * s.charLevel) {
                codes.add(new int[] {4, ++s.charLevel});
                codes.add(new int[] {15, s.points += 3});
            }
        } else {
            codes.add(new int[] {13, 100000});
            codes.add(new int[] {49, s.petId, 100000});
        }
        codes.add(new int[] {41, s.petId, won ? 5 : 1});
        return update(codes.toArray(new int[0][]), 0, 0);
    }

    /** Packet CMD_TEAM with Wanderer leading, for the order of packet 44: 1 the player follows, 0 acts alone, 2 leaves (no team). */
    private static byte[] team(Session s, int mode) throws IOException {
        if (mode == 2) return new Out(CMD_TEAM).b(2).b(0).done();
        Out o = new Out(CMD_TEAM).b(mode).b(2);
        member(o, OTHER_PLAYER_ID, FIRST_LEVEL, Math.max(16, s.x - 32), Math.max(16, s.y), "Wanderer").b(2).z(false);
        return member(o, s.objectId, s.level, s.x, s.y, s.nickname).b(0).z(mode == 1).done();
    }

    /** A team member in the layout Actor.load reads (no pet). */
    private static Out member(Out o, int id, int level, int x, int y, String name) throws IOException {
        return o.i(id).i((1 << 16) | (level & 0xffff)).i((x << 16) | (y & 0xffff)).str(name).b(1).s(1).b(0)
                .str("").b(0).b(0).str("").str("").i(0xffffff).z(false).b(0);
    }

    /** Packet 52 for a 51/66 turn: one ally (the player) and the three monsters of the map's spawn. */
    private static byte[] battleRound(Session s, In p) throws IOException {
        int battle = p.readInt();
        int turn = p.readShort();
        int action = p.readInt();
        int target = p.readByte();
        if (s.monsterHp == null || turn <= 1) {
            s.monsterHp = new int[] {30, 30, 30};
            s.playerHp = 100;
        }
        int hit = target < 0 && -target <= 3 && s.monsterHp[-target - 1] > 0 ? -target - 1 : -1;
        for (int i = 0; hit < 0 && i < 3; i++) {
            if (s.monsterHp[i] > 0) hit = i;
        }
        // a skill (action: its id) fells a monster, an attack takes 12; each living monster hits
        // for 10, so a new character that only attacks loses
        int damage = action > 0 && action < 0x10000 ? 30 : 12;
        int alive = 0;
        for (int i = 0; i < 3; i++) {
            if (i == hit) s.monsterHp[i] = Math.max(0, s.monsterHp[i] - damage);
            if (s.monsterHp[i] > 0) {
                alive++;
                s.playerHp = Math.max(0, s.playerHp - 10);
            }
        }
        int mode = action == -3 ? 3 : alive == 0 ? 1 : s.playerHp == 0 ? 2 : 0; // -3: fled
        if (mode == 1 || mode == 2) s.pushes.add(fightOver(s, mode == 1, 3 - alive));
        Out o = units(new Out(BATTLE_ROUND).b(0).i(battle).s(turn).b(0), s);
        o.b(mode);
        if (mode == 1) o.i(10);
        if (mode != 0) s.monsterHp = null;
        if (mode != 0) s.idleAgain = mode == 1 ? Long.MAX_VALUE : System.currentTimeMillis() + PAUSE_MS;
        return o.done();
    }

    /** The units of a round: the player (all commands on, its pet unhurt) and the three monsters. */
    private static Out units(Out o, Session s) throws IOException {
        o.b(1).i(0).i(s.playerHp).i(50).z(true).i(0).str(s.nickname).i(60).i(50).i(0).z(true).str("");
        for (int i = 0; i < 3; i++) {
            o.b(-(i + 1)).i(s.monsterHp[i] == 0 ? 0xC : 0).i(s.monsterHp[i]).i(0).z(false).i(0).str("")
                    .i(0).i(0).i(0).z(false).str("");
        }
        return o;
    }

    // ---- data built from code ----

    /** The record Pet.load reads, in its field order; kind and stats follow from the login. */
    private static byte[] characterRecord(Session s) throws IOException {
        int h = s.login.hashCode() & 0x7fffffff;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeByte(h & 1);            // kind
        o.writeShort(h & 1);           // kindId (parity picks the avatar side)
        o.writeByte(0);
        o.writeShort(s.charLevel = characterLevel); // level
        o.writeInt(100);               // power
        o.writeInt(100);               // maxPower
        o.writeInt(0);                 // trainRemaining
        o.writeInt(0);                 // training
        for (int i = 0; i < 4; i++) o.writeShort(s.stats[i] = 5 + (h >> (i * 2) & 3)); // base stats
        o.writeLong(0);
        o.writeInt(1000);              // hp and mp, capped at the maxima
        o.writeInt(1000);
        o.writeShort(0);               // weight
        o.writeByte(s.points = 3);     // rankLevel (free points)
        o.writeLong(0);                // trust and params bytes
        o.writeShort(1);               // skill ids, from skills()
        o.writeShort(101);
        for (int i = 0; i < 8; i++) o.writeShort(0); // params
        o.writeShort(1);               // equipped: one item, kind 3 layout
        o.writeInt(1001);
        o.writeInt(h & 0xffff);
        o.writeUTF("Stick");
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(0);
        o.writeByte(0);                // slot
        o.writeShort(50);
        o.writeShort(50);
        o.writeInt(10);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(1);                // one enchant: type, value
        o.writeByte(6);
        o.writeShort(2);
        o.writeInt(0xffffff);
        o.writeUTF("");
        o.writeShort(2);               // inventory: two stacks, kind 0 layout
        o.writeByte(1);
        o.writeInt(5);
        o.writeUTF("Herb");
        o.writeByte(0);
        o.writeByte(3 + (h & 3));
        o.writeByte(2);
        o.writeInt(20);
        o.writeUTF("Potion");
        o.writeByte(1);                // usable in battle: effect type 0 heals hp by the value
        o.writeByte(0);
        o.writeInt(10 + (h & 7));
        o.writeByte(2);
        o.writeShort(0);               // extra items
        o.writeShort(1);               // named items: name, count
        o.writeUTF("Letter");
        o.writeByte(1);
        o.writeShort(1);               // gear: one spare item for slot 1, kind 3 layout
        o.writeInt(1002);
        o.writeInt(h >> 16 & 0xffff);
        o.writeUTF("Cap");
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(0);
        o.writeByte(1);                // slot
        o.writeShort(30);
        o.writeShort(30);
        o.writeInt(8);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(7);
        o.writeShort(1 + (h & 1));
        o.writeInt(0xffffff);
        o.writeUTF("");
        o.writeByte(1);                // friends: id, name, level
        o.writeInt(OTHER_PLAYER_ID);
        o.writeUTF("Wanderer");
        o.writeShort(1);
        o.writeByte(0);                // aliases
        short[] settings = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
        for (short v : settings) o.writeShort(v);
        byte[] quick = {1, 3, 1, 7, 1, 8, 2, 5, 2, 15, 2, 13, 2, 4, 2, 9};
        o.write(quick);
        o.writeUTF("");
        o.writeUTF("");                // tag
        o.writeByte(50);               // happiness
        o.writeByte(3);                // pet capacity
        o.writeByte(1);                // pets: one, in the layout SpeechBubble.load reads
        int petId = s.petId = 1 + (h & 0xff);
        o.writeInt(petId);
        o.writeUTF("Pup" + (h & 0xf));
        o.writeShort(20 + h % 3);      // type: one of the monster sheets of m.d
        o.writeShort(1);               // level
        o.writeInt(0);                 // expPoints
        o.writeInt(50);                // satiety
        o.writeInt(50);                // intimacy
        o.writeInt(60);                // loyalty: level 2, joins battles and takes orders
        o.writeInt(0);                 // battleCount
        for (int i = 0; i < 4; i++) o.writeShort(4 + (h >> (8 + i * 2) & 3)); // strength, agility, vitality, intellect
        o.writeInt(1000);              // hp and mp, capped at the maxima
        o.writeInt(1000);
        o.writeShort(1);               // skill ids, from skills()
        o.writeShort(201);
        o.writeInt(petId);             // selected pet id
        o.writeUTF(s.nickname);        // displayName
        o.writeUTF("");                // title
        return buf.toByteArray();
    }

    /** The skill table Skill.load reads: the player's Strike (101) and the pet's Bite (201). */
    private static byte[] skills() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeShort(2);
        String[] names = {"Strike", "Bite"};
        for (int i = 0; i < 2; i++) {
            o.writeByte(i * 4);           // category: 0 fighting, 4 pet
            o.writeUTF(names[i]);
            o.writeByte(3 - 2 * i);       // effect 3: one target, attack raised by amount; 1: amount hits
            o.writeByte(2);
            o.writeByte(1);
            o.writeByte(i + 1);           // group
            o.writeByte(0);               // cooldown
            o.writeByte(1);               // one entry: code, power, amount, duration, reach, MP cost, turns, chance
            o.writeShort(101 + 100 * i);
            o.writeByte(1);
            o.writeInt(20 - 18 * i);
            o.writeInt(0);
            o.writeByte(1);
            o.writeShort(10 - 5 * i);
            o.writeByte(2);
            o.writeByte(0);
        }
        return buf.toByteArray();
    }

    /** The stage package loadStage reads: header "RPG",0,length + a table of named blobs. */
    private static byte[] stagePackage(int levelId) throws IOException {
        int chapter = levelId >> 4;
        String[] names = {"stage.p", "stage.s", "npc.p", "npc.s", "_common.p", "_common.s",
                "map_1.m", "map_2.m", "m.d"};
        byte[][] blobs = {tilePng(), tileSheet(), png(16, 16, 40), frameSheet(1, 16, 16),
                png(16, 24, chapter), frameSheet(32, 16, 24),
                map(1, chapter << 4 | 2), map(2, chapter << 4 | 1), monsters()};
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeShort(1);
        o.writeShort(chapter);
        o.writeUTF("Chapter " + chapter);
        o.writeByte(0);
        o.writeByte(levelId & 15);
        o.writeByte(0);                // chat channel
        o.writeByte(0);
        o.writeShort(0);
        o.writeShort(names.length);
        for (String n : names) o.writeUTF(n);
        for (byte[] b : blobs) {
            o.writeShort(b.length);
            o.write(b);
        }
        byte[] body = buf.toByteArray();
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pkg);
        p.writeBytes("RPG");
        p.writeByte(0);
        p.writeInt(body.length + 12);
        p.writeInt(0);
        p.write(body);
        return pkg.toByteArray();
    }

    /**
     * A map file in loadMap's render mode 1 (a grid of stage.p tiles, walls round the edge), with one
     * decoration, two monster units (spawn table of three templates; the first patrols and is fought
     * on the phone, the second stands idle and is fought on the server), three objects, two
     * gathering spots (the second with the mini-game) and one hotspot to the other map of the chapter.
     */
    private static byte[] map(int index, int target) throws IOException {
        int cols = 20, rows = 16;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeByte(1);
        o.writeByte(cols);
        o.writeByte(rows);
        o.writeUTF("Field " + index);
        ByteArrayOutputStream grid = new ByteArrayOutputStream();
        for (int r = 0; r < rows; r++) {
            if (r == 0 || r == rows - 1) {
                grid.write(205 + cols);   // run of wall tiles
                grid.write(1);
            } else {
                grid.write(1);
                grid.write(205 + cols - 2);
                grid.write(0);
                grid.write(1);
            }
        }
        o.writeShort(grid.size());
        o.write(grid.toByteArray());
        o.writeShort(1);                  // decorations: x, y, npc.p tile
        o.write(new byte[] {15, 12, 0});
        o.writeShort(2);                  // units: two monster units
        for (int u = 0; u < 2; u++) {
            o.writeInt(MONSTER_UNIT_ID + u);
            o.writeShort(7 + index);      // sprite id (type 3 request)
            o.writeByte(0x80 | u);        // active; the second also idle
            o.writeShort(30);             // cooldown seconds after a fight
            o.writeByte(12 - 4 * u);
            o.writeByte(4 + 8 * u);
            o.writeByte(0);
            o.writeByte(2 << 3 | 2);
            o.write(new byte[4]);
            o.writeByte(2 - 2 * u);       // the first patrols between two cells
            for (int k = 0; k < 2 - 2 * u; k++) o.writeShort((12 + 3 * k) << 8 | 4);
            o.writeByte(3);               // spawn table: template, chance
            for (int i = 0; i < 3; i++) {
                o.writeByte(i);
                o.writeShort(100);
            }
        }
        o.writeShort(3);                  // objects
        o.writeInt(5);
        o.writeShort(3);                  // sprite id (type 4 request)
        o.writeUTF("Elder");
        o.writeByte(6);
        o.writeByte(3);
        o.writeShort(0);
        o.writeByte(0);                   // tag 0: talks (packet 23)
        o.writeByte(0x81);                // active and idle
        o.writeInt(6);
        o.writeShort(4);
        o.writeUTF("Signpost&Field " + index);
        o.writeByte(9);
        o.writeByte(8);
        o.writeShort(0);
        o.writeByte(1);                   // tag 1: information only
        o.writeByte(0x81);
        o.writeInt(7);                    // talks, and asks for a text (event 25)
        o.writeShort(3);
        o.writeUTF("Gatekeeper");
        o.writeByte(16);
        o.writeByte(13);
        o.writeShort(0);
        o.writeByte(0);
        o.writeByte(0x81);
        o.writeShort(2);                  // gathering spots
        o.writeInt(SPOT_ID);
        o.writeByte(4);
        o.writeByte(10);
        o.writeByte(1);
        o.writeByte(0);                   // skill 0, no follow-up task
        o.writeByte(16);                  // resource: an item id, 15 + Item.materialNames index
        o.writeShort(0);
        o.writeInt(GAME_SPOT_ID);
        o.writeByte(4);
        o.writeByte(13);
        o.writeByte(1);
        o.writeByte(0x10);                // skill 0, flag 0x10: the mini-game (task 30006)
        o.writeByte(17);
        o.writeShort(0);
        o.writeByte(1);                   // hotspots
        o.writeByte(cols - 2);
        o.writeByte(rows / 2);
        o.writeShort(target);
        o.writeByte(2);
        o.writeByte(rows / 2);
        o.writeUTF("To field " + (target & 15));
        o.writeByte(0);                   // label index
        return buf.toByteArray();
    }

    /**
     * m.d: a count and the monster templates Unit.load reads: weak enough for a new character to
     * win in a few rounds; the third is level 11 and can be caught (state 1).
     */
    private static byte[] monsters() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeByte(3);
        for (int i = 0; i < 3; i++) {
            o.writeShort(20 + i);         // monster id (type 5 sprite request)
            o.writeUTF("Slime" + (i + 1));
            o.writeByte(0);
            o.writeShort(i < 2 ? 1 + i : 11); // level
            for (int k = 0; k < 4; k++) o.writeShort(1);
            for (int k = 0; k < 10; k++) o.writeShort(0);
            o.writeInt(-36);              // max hp 56 - 36 (level 11: 59 - 36)
            o.writeInt(0);
            o.writeByte(i / 2);           // 1: can be caught
            o.writeByte(0);
        }
        return buf.toByteArray();
    }

    /** An ETF task file with the task id in the version field and two entries, "Yes" (id 1) and "No" (id 0). */
    private static byte[] task(int id) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeInt(0x45544600);
        o.writeShort(0);
        o.writeShort(id);
        o.writeInt(0);
        o.writeShort(160);
        o.writeShort(120);
        o.writeShort(0);
        String title = "Task " + id;
        o.writeByte(title.length());
        o.writeChars(title);
        o.writeByte(0);
        o.writeShort(0);
        o.writeShort(0x5354);             // string table: the entries' labels
        o.writeShort(2);
        o.writeShort(1 + 2 * 3 + 1 + 2 * 2);
        o.writeByte(3);
        o.writeChars("Yes");
        o.writeByte(2);
        o.writeChars("No");
        o.writeShort(0x4354);             // entries: id, code blob
        o.writeShort(2);
        o.writeShort(4 + 2 + 1 + 4 + 2);
        o.writeInt(1);
        o.writeShort(1);
        o.writeByte(1);
        o.writeInt(0);
        o.writeShort(0);
        return buf.toByteArray();
    }

    /**
     * TileSet type 1: two 32x16 cells, 0 open ground, 1 wall (attribute bit 0x80 blocks); cells wider
     * than tall, the form buildTileImage draws in the minimap (render mode 1).
     */
    private static byte[] tileSheet() {
        return new byte[] {1, 2, 32, 16, 0, 6 << 3, 1, (byte) (0x80 | 1 << 3)};
    }

    /** TileSet type 2: count frames, all cut from the image's top-left w x h, each with a hit box. */
    private static byte[] frameSheet(int count, int w, int h) {
        byte[] r = new byte[2 + count * 10];
        r[0] = 2;
        r[1] = (byte) count;
        for (int i = 0; i < count; i++) {
            int k = 2 + i * 10;
            r[k + 2] = (byte) w;
            r[k + 3] = (byte) h;
            r[k + 5] = 1;
            r[k + 8] = (byte) w;
            r[k + 9] = (byte) h;
        }
        return r;
    }

    private static byte[] tilePng() throws IOException {
        BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x4a9a3a));
        g.fillRect(0, 0, 32, 16);
        g.setColor(new Color(0x6b5a4a));
        g.fillRect(32, 0, 32, 16);
        g.dispose();
        return encode(img);
    }

    /** A placeholder image: a box whose colour follows the id. */
    private static byte[] png(int w, int h, int id) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id * 37 % 360) / 360f, 0.6f, 0.9f)));
        g.fillRect(1, 1, w - 2, h - 2);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
