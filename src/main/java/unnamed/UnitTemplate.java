package unnamed;

/**
 * A party member's or monster's definition: stats[0] is the portrait id, values the starting
 * stat() values by index, skills the skill slots (a monster's rotation, 0 = attack), drops
 * (item id, chance %) pairs.
 */
public final class UnitTemplate {
    public int id;
    public String name;
    public String sprite;
    public int classId;
    public short[] stats;
    public short[] values;
    public short[] skills;
    /**
     * drops[2k] is an item id and drops[2k + 1] its chance in percent.
     */
    public short[] drops;
}
