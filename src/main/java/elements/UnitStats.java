package elements;

/**
 * Monster unit stats generator for enemy combat units.
 * Configures stats based on monster type ID.
 */
public final class UnitStats {

    /** Attack power */
    public int attack = 1;

    /** Maximum hit points */
    public int maxHealth = 0;

    /** Current hit points */
    public int health = 0;

    /** Defense */
    public int defense = 0;

    /** Experience given for a kill */
    public int expReward = 0;

    /** Level, against which the hero's level scales the experience */
    public int level = 0;

    /** Gold given for a kill */
    public int goldReward = 0;

    /**
     * Initializes unit stats based on monster type.
     * @param type Monster type ID (100-114 or 200-201)
     */
    public UnitStats(int type) {
        // Types other than 100-114 and 200-201 keep the field defaults: attack 1 and every other
        // stat 0.
        initStats(type);
    }

    /** Setup stats based on unit type */
    private void initStats(int type) {
        // Every case sets health equal to maxHealth, so a unit always starts at full health. The
        // gold reward never decreases as the type rises from 100 to 114.
        switch (type) {
        case 100:
            this.attack = 2;this.maxHealth = 50;this.health = this.maxHealth;
            this.defense = 11;this.expReward = 13;this.level = 10;this.goldReward = 8;
            break;  
        case 101:
            this.attack = 4;this.maxHealth = 60;this.health = this.maxHealth;
            this.defense = 17;this.expReward = 15;this.level = 10;this.goldReward = 10;
            break;
        case 102:
            this.attack = 6; this.maxHealth = 70; this.health = this.maxHealth;
            this.defense = 25; this.expReward = 20; this.level = 14; this.goldReward = 12;
            break;
        case 103:
            this.attack = 8; this.maxHealth = 80; this.health = this.maxHealth;
            this.defense = 31; this.expReward = 21; this.level = 14; this.goldReward = 12;
            break;
        case 104:
            this.attack = 8; this.maxHealth = 200; this.health = this.maxHealth;
            this.defense = 44; this.expReward = 22; this.level = 16; this.goldReward = 16;
            break;
        case 105:
            this.attack = 10; this.maxHealth = 200; this.health = this.maxHealth;
            this.defense = 47; this.expReward = 22; this.level = 18; this.goldReward = 16;
            break;
        case 106:
            this.attack = 12;this.maxHealth = 228;this.health = this.maxHealth;
            this.defense = 53; this.expReward = 23; this.level = 20; this.goldReward = 16;
            break;
        case 107:
            this.attack = 12; this.maxHealth = 220; this.health = this.maxHealth;
            this.defense = 71; this.expReward = 30; this.level = 26; this.goldReward = 20;
            break;
        case 108:
            this.attack = 14;this.maxHealth = 276;this.health = this.maxHealth;
            this.defense = 74; this.expReward = 35; this.level = 30; this.goldReward = 25;
            break;
        case 109:
            this.attack = 18; this.maxHealth = 260; this.health = this.maxHealth;
            this.defense = 86; this.expReward = 36; this.level = 30; this.goldReward = 30;
            break;
        case 110:
            this.attack = 18;this.maxHealth = 260;this.health = this.maxHealth;
            this.defense = 92;this.expReward = 37;this.level = 32;this.goldReward = 35;
            break;
        case 111:
            this.attack = 20;this.maxHealth = 300;this.health = this.maxHealth;
            this.defense = 97;this.expReward = 38;this.level = 34;this.goldReward = 48;
            break;                            
        case 112:
            this.attack = 20;this.maxHealth = 282;this.health = this.maxHealth;
            this.defense = 103;this.expReward = 42;this.level = 36;this.goldReward = 50;
            break;
        case 113:
            this.attack = 22; this.maxHealth = 300; this.health = this.maxHealth;
            this.defense = 108; this.expReward = 39; this.level = 36; this.goldReward = 60;
            break;
        case 114:
            this.attack = 22;this.maxHealth = 342; this.health = this.maxHealth;
            this.defense = 114; this.expReward = 45;this.level = 40; this.goldReward = 75;
            break;
        case 200:
            // Types 200 and 201 have far more health than the 100-series types, with level and gold
            // reward fixed at 0.
            this.attack = 11; this.maxHealth = 780;
            this.health = this.maxHealth;this.defense = 51; this.expReward = 60;
            this.level = 0; this.goldReward = 0;
            break;
        case 201:
            this.attack = 20; this.maxHealth = 1320;
            this.health = this.maxHealth;this.defense = 85;this.expReward = 140;
            this.level = 0;this.goldReward = 0;
            break;
        }
    }
}
