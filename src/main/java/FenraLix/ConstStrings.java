package FenraLix;

// one row per round; [3] and [4] are the two lines under "Nível N" on the round intro
class ConstStrings {
 public static final String[][] RoundMetaSchedule_offline = {
    {"", "", "", "Acerte os macacos", "e as bananas!"},
    {"", "", "", "Cuidado com a", "banana preta!"},
    {"", "", "", "Agora bem", "mais rápido!"},
 };
 /**
  * Same row layout as above, for the second game; columns 0 to 2 are empty in every row.
  */
 public static final String[][] RoundMetaSchedule_g2offline = {
    {"", "", "", "Veja a sequência", "e repita!"},
    {"", "", "", "Mais janelas,", "mais macacos!"},
    {"", "", "", "Todas as janelas.", "Boa sorte!"},
 };
}
