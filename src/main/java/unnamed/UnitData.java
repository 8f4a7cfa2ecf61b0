package unnamed;

/**
 * An item or a skill of the game database. type is the target code (skills add 20); stock and
 * inUse are the owned count and the count in use; nextPage is the menu page a pick opens; icon is
 * the frame of the item icon sheet and iconId the number a list window shows beside the item.
 */
public final class UnitData {
    public int id;
    public String name;
    public String description;
    public byte type;
    public int price;
    public int stock;
    public int inUse;
    public int nextPage;
    public short[] stats;
    public short[] requirements;
    public short[] triggers;
    public byte cost;
    public int icon;
    /**
     * A list command writes its count here, on the object Resources.getItem returns.
     */
    public int iconId;
    public int altIconId;
}
