/**
 * Dictionary class for the language to be shown.
 */
public class Dictionary
{
    /**
     * Constructor.
     */
    private Dictionary() { }

    // Modify values inside never outside
    // of that class
    // Names of each pattern.
    public static final String[] gPatternNames = { "Padrão",
        "Bucket",
        "Baby split",
        "João e Maria",
        "Fit split",
        "Wash out",
        "Árvore de Natal",
        "Dime store",
        "Little three",
        "Big three" };

    /**
     * Character names are identical to Local's character menu entries, but the two classes hold
     * separate literals, so a rename has to be made in both.
     */
    public static final String aiai = "AiAi";
    public static final String meemee = "MeeMee";
    public static final String gongon = "GonGon";
    public static final String baby = "Baby";
    public static final String ball = "Bola";
    public static final String about = "Sobre";
    public static final String challenge = "Desafio";
    /**
     * The text is challenge's word with "Modo de" in front; the two are separate literals, so
     * editing one leaves the other unchanged.
     */
    public static final String challengeMode = "Modo de Desafio";
    public static final String choosePattern = "Escolha o Padrão";
    public static final String clear = "Feito";
    public static final String confirm = "Confirmar";
    public static final String congratulations = "Parabéns";
    public static final String done = "Pronto";
    /**
     * The turkey text is this word with "Tri-" added; it is a separate literal and does not follow
     * changes made here.
     */
    public static final String doubleStr = "Ligue";
    public static final String enterName = "Entre o Nome";
    /**
     * exit and quit hold the same text "Sair" but are distinct constants, so either can be changed
     * without affecting the other.
     */
    public static final String exit = "Sair";
    public static final String fallOut = "Caiu";
    public static final String gameOver = "Fim de Jogo";
    public static final String help = "Ajuda";
    public static final String highScores = "Recordes";
    public static final String loading = "Carregando...";
    public static final String mainMenu = "Menu Principal";
    public static final String miss = "Errou";
    public static final String moveBall = "Mova a Bola";
    public static final String newHighScore = "Novo Recorde!!";
    public static final String next = "Próximo";
    public static final String no = "Não";
    public static final String options = "Opções";
    public static final String pin = "Pino";
    /**
     * Weights are shown in kilos, each half the number in the constant's name: pounds10 shows "5
     * quilos" and pounds16 shows "8 quilos".
     */
    public static final String pounds10 = "5 quilos";
    public static final String pounds12 = "6 quilos";
    public static final String pounds14 = "7 quilos";
    public static final String pounds16 = "8 quilos";
    public static final String punchOut = "Punch Out";
    public static final String quit = "Sair";
    public static final String reset = "Reset";
    public static final String resetScores = "Reset Scores";
    public static final String score = "Pontuação";
    public static final String select = "Selecione";
    public static final String selectCharacter = "Personagem";
    public static final String setPower = "Sel. a Força";
    public static final String setSpin = "Sel. o Efeito";
    public static final String spare = "Spare";
    public static final String standard = "Normal";
    /**
     * The text is standard's word with "Modo" in front, kept as its own literal like
     * challengeMode.
     */
    public static final String standardMode = "Modo Normal";
    public static final String start = "Começar";
    public static final String strike = "Strike";
    public static final String strikes = "Strikes";
    public static final String tryAgain = "Tente de Novo";
    public static final String turkey = "Tri-Ligue";
    public static final String vibrate = "Vibrar";
    /**
     * yes and no are paired answers; Local keeps its own copies of the same words under
     * MENUAREYOUSURE_YES and MENUAREYOUSURE_NO.
     */
    public static final String yes = "Sim";
}
