package FenraLix;

// one hole of the playfield: its rectangle, what pops up in it, its state and its countdown
class HoleState {
 public static final int NUM_ANIMS = 7;

 public int state = 0; // 0 hidden .. 10 done, moved on by MonkeyWhackCanvas
 public int animid = 0;
 public int x = 0;
 public int y = 0;
 public int dx = 0;
 public int dy = 0;
 public int v = 0; // pixels risen or sunk so far
 public int holdms = 0;
 public int disappms = 0;

 private int countdown = 0;
 private int initialCountdown = 0;

 // odds and quota of each anim id; a quota of 0 is unlimited
 private int[] animOdds = new int[NUM_ANIMS];
 private int[] animQuota = new int[NUM_ANIMS];
 private int[] animUsed = new int[NUM_ANIMS];
 private long rseed = 0;

 // row: {SCH_set_hole_state, 0, hole, 0, 0, animid, x, y, dx, dy}
 public void HoleStateSetup(int[] row, short rnd) {
    state = 0;
    v = 0;
    countdown = 0;
    initialCountdown = 0;
    for(int k=0; k<NUM_ANIMS; ++k) {
        animOdds[k] = 0;
        animQuota[k] = 0;
        animUsed[k] = 0;
    }
    animid = row[5];
    x = row[6];
    y = row[7];
    dx = row[8];
    dy = row[9];
    // Masking keeps the seed in 0..65535 even for a negative rnd, which sign-extends when widened.
    rseed = rnd & 0xFFFF;
 }

 // row: {SCH_set_hole_anim, 0, hole, odds0, quota0, ..., odds6, quota6}
 public void setAnimOddsQuota(int[] row) {
    for(int k=0; k<NUM_ANIMS; ++k) {
        animOdds[k] = row[3+k*2];
        animQuota[k] = row[4+k*2];
        animUsed[k] = 0;
    }
 }

 public void start_popup(int appear, int hold, int disappear) {
    holdms = hold;
    disappms = disappear;
    v = 0;
    state = 1;
    startCountdown(appear);
 }

 // linear congruential generator, as MonkeyWhackCanvas.get_random
 private short get_random() {
    rseed = rseed * 1664525L + 1013904223L;
    // Only the low 16 bits of the seed come back; pickAnim then masks them to 0..32767.
    return (short)(rseed);
 }

 private boolean animLeft(int k) {
    // An anim with odds 0 is never picked, whatever its quota.
    return animOdds[k] > 0 && (animQuota[k] == 0 || animUsed[k] < animQuota[k]);
 }

 // weighted pick of what pops up next; false when nothing is left
 public boolean pickAnim() {
    int total = 0;
    int k;
    for(k=0; k<NUM_ANIMS; ++k) {
        if(animLeft(k)) {
            total += animOdds[k];
        }
    }
    if(total == 0) {
        return false;
    }
    // Scales 0..32767 into 0..total-1, e.g. 16384 with total 10 gives 5; the loop below finds the
    // anim whose range holds it.
    int weight = (get_random() & 0x7FFF) * total >> 15;
    for(k=0; k<NUM_ANIMS; ++k) {
        if(animLeft(k)) {
            if(weight < animOdds[k]) {
                break;
            }
            weight -= animOdds[k];
        }
    }
    animid = k;
    animUsed[k]++;
    return true;
 }

 public int getScore() {
    switch(animid) {
    case 0:
        return 1;
    case 3:
        return 2;
    case 4:
        return -1;
    case 5:
    case 6:
        return 5;
    default:
        return 0;
    }
 }

 public void startCountdown(int ms) {
    countdown = ms;
    initialCountdown = ms;
 }

 public void tickCountdown(long ms) {
    countdown -= ms;
 }

 public boolean doneCountdown() {
    return countdown <= 0;
 }

 public int getInitialCountdown() {
    // Never 0, so the result can be used as a divisor.
    return initialCountdown > 0 ? initialCountdown : 1;
 }

 // milliseconds gone in the countdown
 public int getSectionMS() {
    // Clamped to 0..initialCountdown, so a countdown ticked past zero reports its full length.
    int section = initialCountdown - countdown;
    if(section < 0) {
        return 0;
    }
    return section > initialCountdown ? initialCountdown : section;
 }
}
