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

    /** Agility */
    public int agility = 0;

    /** Luck */
    public int luck = 0;

    /** Cost */
    public int cost = 0;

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
        // Every case sets health equal to maxHealth, so a unit always starts at full health. Cost
        // never decreases as the type rises from 100 to 114.
        switch (type) {
        case 100:
            this.attack = 2;this.maxHealth = 50;this.health = this.maxHealth;
            this.defense = 11;this.agility = 13;this.luck = 10;this.cost = 8;
            break;  
        case 101:
            this.attack = 4;this.maxHealth = 60;this.health = this.maxHealth;
            this.defense = 17;this.agility = 15;this.luck = 10;this.cost = 10;
            break;
        case 102:
            this.attack = 6; this.maxHealth = 70; this.health = this.maxHealth;
            this.defense = 25; this.agility = 20; this.luck = 14; this.cost = 12;
            break;
        case 103:
            this.attack = 8; this.maxHealth = 80; this.health = this.maxHealth;
            this.defense = 31; this.agility = 21; this.luck = 14; this.cost = 12;
            break;
        case 104:
            this.attack = 8; this.maxHealth = 200; this.health = this.maxHealth;
            this.defense = 44; this.agility = 22; this.luck = 16; this.cost = 16;
            break;
        case 105:
            this.attack = 10; this.maxHealth = 200; this.health = this.maxHealth;
            this.defense = 47; this.agility = 22; this.luck = 18; this.cost = 16;
            break;
        case 106:
            this.attack = 12;this.maxHealth = 228;this.health = this.maxHealth;
            this.defense = 53; this.agility = 23; this.luck = 20; this.cost = 16;
            break;
        case 107:
            this.attack = 12; this.maxHealth = 220; this.health = this.maxHealth;
            this.defense = 71; this.agility = 30; this.luck = 26; this.cost = 20;
            break;
        case 108:
            this.attack = 14;this.maxHealth = 276;this.health = this.maxHealth;
            this.defense = 74; this.agility = 35; this.luck = 30; this.cost = 25;
            break;
        case 109:
            this.attack = 18; this.maxHealth = 260; this.health = this.maxHealth;
            this.defense = 86; this.agility = 36; this.luck = 30; this.cost = 30;
            break;
        case 110:
            this.attack = 18;this.maxHealth = 260;this.health = this.maxHealth;
            this.defense = 92;this.agility = 37;this.luck = 32;this.cost = 35;
            break;
        case 111:
            this.attack = 20;this.maxHealth = 300;this.health = this.maxHealth;
            this.defense = 97;this.agility = 38;this.luck = 34;this.cost = 48;
            break;                            
        case 112:
            this.attack = 20;this.maxHealth = 282;this.health = this.maxHealth;
            this.defense = 103;this.agility = 42;this.luck = 36;this.cost = 50;
            break;
        case 113:
            this.attack = 22; this.maxHealth = 300; this.health = this.maxHealth;
            this.defense = 108; this.agility = 39; this.luck = 36; this.cost = 60;
            break;
        case 114:
            this.attack = 22;this.maxHealth = 342; this.health = this.maxHealth;
            this.defense = 114; this.agility = 45;this.luck = 40; this.cost = 75;
            break;
        case 200:
            // Types 200 and 201 have far more health than the 100-series types, with luck and cost
            // fixed at 0.
            this.attack = 11; this.maxHealth = 780;
            this.health = this.maxHealth;this.defense = 51; this.agility = 60;
            this.luck = 0; this.cost = 0;
            break;
        case 201:
            this.attack = 20; this.maxHealth = 1320;
            this.health = this.maxHealth;this.defense = 85;this.agility = 140;
            this.luck = 0;this.cost = 0;
            break;
        }
    }
}
