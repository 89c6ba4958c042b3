/**
 * One creature on the map: the player, a monster or a peaceful actor. Data only; the rules are
 * in ActorLogic. Positions are world units, 128 per tile.
 */
public final class Actor {
    public byte typeId = 0;  // slot + 1
    public String name = null;
    public String speakerName = null;
    public byte kind = 0;  // 1 = peaceful, never targeted
    public byte side = 0;
    public byte classId = 0;  // 0 for monsters
    public byte state = 0;  // 0 = active
    public byte sprite = 0;  // actor layout state

    public int[] worldPos = {0, 0};  // x, y in world units
    public int[] tile = {0, 0};  // row, col
    public int[] screenPos = {0, 0};
    public byte facing = 1;  // 1 +y, 2 -y, 3 +x, 4 -x
    public byte moveState = 0;  // 1 while walking
    public byte targetIndex = -1;
    public Object pathCache = null;

    public int health = 0;
    public int maxHealth = 1;
    public int mana = 0;
    public int maxMana = 1;
    public int level = 1;
    public int experience = 0;
    public int attack = 0;
    public int defense = 0;
    public int agility = 0;
    public int magic = 0;
    public int resistance = 0;
    public int luck = 0;
    public int accuracy = 0;
    public int damage = 0;

    public int[] inventory = new int[33];  // category << 8 | id, ended by 0
    public int[] spells = new int[16];  // skill ids, ended by -1
    public int[] weapon = null;
    public int[] armour = new int[8];  // armour id per slot, 0 none
    public int[] spell = null;  // selected skill row
    public int[] equippedMain = null;
    public int[] equippedOff = null;
    public int primaryIcon = -1;
    public int secondaryIcon = -1;

    public int actionTimer = 0;  // ms since the last strike
    public byte actionEvent = 0;
    public byte tileEvent = 0;
    public byte lastTileEvent = 0;
}
