/**
 * Locale class for the language to be shown.
 */
public class Local
{
    /**
     * Constructor.
     */
    private Local() { }


    // The position of each translation has to exactly match the
    // define constants values.

    public static final short MENUMAIN_START = 0;
    /**
     * Each value is an index into stringArray; inserting or removing a constant means inserting or
     * removing the string at the same position, or every later lookup shifts.
     */
    public static final short MENUMAIN_OPTIONS = 1;
    public static final short MENUMAIN_EXIT = 2;
    public static final short MENUOPTIONS_AUDIO_ON = 3;
    public static final short MENUOPTIONS_AUDIO_OFF = 4;
    public static final short MENUOPTIONS_INSTRUCTIONS = 5;
    public static final short MENUOPTIONS_HIGHSCORE = 6;
    public static final short MENU_BACK = 7;
    public static final short MENUCHARACTER_AIAI = 8;
    public static final short MENUCHARACTER_MEEMEE = 9;
    public static final short MENUCHARACTER_BABY = 10;
    public static final short MENUCHARACTER_GONGON = 11;
    /**
     * Each character has five description lines; the fifth is an empty string in the table, so
     * callers may draw it as a blank line.
     */
    public static final short MENUCHARACTER_INFO_AIAI_1 = 12;
    public static final short MENUCHARACTER_INFO_AIAI_2 = 13;
    public static final short MENUCHARACTER_INFO_AIAI_3 = 14;
    public static final short MENUCHARACTER_INFO_AIAI_4 = 15;
    public static final short MENUCHARACTER_INFO_AIAI_5 = 16;
    public static final short MENUCHARACTER_INFO_MEEMEE_1 = 17;
    public static final short MENUCHARACTER_INFO_MEEMEE_2 = 18;
    public static final short MENUCHARACTER_INFO_MEEMEE_3 = 19;
    public static final short MENUCHARACTER_INFO_MEEMEE_4 = 20;
    public static final short MENUCHARACTER_INFO_MEEMEE_5 = 21;
    public static final short MENUCHARACTER_INFO_BABY_1 = 22;
    public static final short MENUCHARACTER_INFO_BABY_2 = 23;
    public static final short MENUCHARACTER_INFO_BABY_3 = 24;
    public static final short MENUCHARACTER_INFO_BABY_4 = 25;
    public static final short MENUCHARACTER_INFO_BABY_5 = 26;
    public static final short MENUCHARACTER_INFO_GONGON_1 = 27;
    public static final short MENUCHARACTER_INFO_GONGON_2 = 28;
    public static final short MENUCHARACTER_INFO_GONGON_3 = 29;
    public static final short MENUCHARACTER_INFO_GONGON_4 = 30;
    public static final short MENUCHARACTER_INFO_GONGON_5 = 31;
    public static final short MENUGAMEMODE_FULL = 32;
    public static final short MENUGAMEMODE_FRONTHALF = 33;
    public static final short MENUGAMEMODE_BACKHALF = 34;
    public static final short MENUGAMEMODE_PRACTICE = 35;
    public static final short MENUNEWCONTINUE_CONTINUE = 36;
    public static final short MENUNEWCONTINUE_NEWGAME = 37;
    public static final short MENUAREYOUSURE_TITLE = 38;
    public static final short MENUAREYOUSURE_YES = 39;
    public static final short MENUAREYOUSURE_NO = 40;
    public static final short MENUHOLEINFO_HOLE = 41;
    public static final short MENUHOLEINFO_BANANAS = 42;
    public static final short MENUHOLEINFO_EASY = 43;
    public static final short MENUHOLEINFO_MEDIUM = 44;
    public static final short MENUHOLEINFO_HARD = 45;
    public static final short MENUGAME_LOOK = 46;
    public static final short MENUGAME_CONTINUE = 47;
    public static final short MENUGAME_EXIT = 48;
    public static final short GAMEOVER_FAIL = 49;
    public static final short GAMEOVER_SUCCES = 50;
    public static final short GAMEOVER_CLEAR = 51;
    public static final short HOLERESULT_STROKES = 52;
    public static final short HOLERESULT_BANANAS = 53;
    public static final short HOLERESULT_TARGET = 54;
    public static final short HOLERESULT_TOTAL = 55;
    public static final short MENU_SELECT = 56;
    public static final short INSTRUCTIONS_TITLE = 57;
    public static final short INSTRUCTIONS_TEXT = 58;
    public static final short HIGHSCORE_HOLE = 59;
    public static final short HIGHSCORE_TOTAL = 60;
    public static final short HIGHSCORE_SCORE = 61;
    public static final short HIGHSCORE_NOHIGHSCORE = 62;
    public static final short SCOREPROGRESS_CURRENT = 63;
    public static final short SCOREPROGRESS_ABOVE = 64;
    public static final short SCOREPROGRESS_BELOW = 65;
    public static final short SCOREPROGRESS_SAME = 66;
    public static final short MENU_LOADING = 67;
    /**
     * The last index; stringArray must hold at least this many plus one entries or getText throws
     * ArrayIndexOutOfBoundsException for it.
     */
    public static final short OFFCOURSE = 68;

    // All translated strings, indexed by the constants above.
    private static String[] stringArray = {
        "Iniciar",		// MENUMAIN_START
        "Opções",		// MENUMAIN_OPTIONS
        "Sair",			// MENUMAIN_EXIT
        "Audio Ligado",		// MENUOPTIONS_AUDIO_ON
        "Audio Desligado",	// MENUOPTIONS_AUDIO_OFF
        "Instruções",		// MENUOPTIONS_INSTRUCTIONS
        "Recordes",		// MENUOPTIONS_HIGHSCORE
        "Voltar",		// MENU_BACK
        "AiAi",			// MENUCHARACTER_AIAI
        "MeeMee",		// MENUCHARACTER_MEEMEE
        "Baby",			// MENUCHARACTER_BABY
        "GonGon",		// MENUCHARACTER_GONGON
        "AiAi é bom para",	// MENUCHARACTER_INFO_AIAI_1
        "a maioria dos ",	// MENUCHARACTER_INFO_AIAI_2
        "buracos, mas não",	// MENUCHARACTER_INFO_AIAI_3
        "tem especialidades.",	// MENUCHARACTER_INFO_AIAI_4
        "",			// MENUCHARACTER_INFO_AIAI_5
        "MeeMee tem uma",	// MENUCHARACTER_INFO_MEEMEE_1
        "alta precisão",	// MENUCHARACTER_INFO_MEEMEE_2
        "para ajustar a",	// MENUCHARACTER_INFO_MEEMEE_3
        "barra de força",	// MENUCHARACTER_INFO_MEEMEE_4
        "",			// MENUCHARACTER_INFO_MEEMEE_5
        "Baby é o mais",	// MENUCHARACTER_INFO_BABY_1
        "leve dos quatro,",	// MENUCHARACTER_INFO_BABY_2
        "tire o máximo",	// MENUCHARACTER_INFO_BABY_3
        "proveito disto.",	// MENUCHARACTER_INFO_BABY_4
        "",			// MENUCHARACTER_INFO_BABY_5
        "GonGon é o mais",	// MENUCHARACTER_INFO_GONGON_1
        "forte de todos,",	// MENUCHARACTER_INFO_GONGON_2
        "ele tem a tacada",	// MENUCHARACTER_INFO_GONGON_3
        "mais forte",		// MENUCHARACTER_INFO_GONGON_4
        "",			// MENUCHARACTER_INFO_GONGON_5
        "Circuito inteiro",	// MENUGAMEMODE_FULL
        "Primeira parte",	// MENUGAMEMODE_FRONTHALF
        "Segunda parte",	// MENUGAMEMODE_BACKHALF
        "Treino",		// MENUGAMEMODE_PRACTICE
        "Continue",		// MENUNEWCONTINUE_CONTINUE
        "Novo Jogo",		// MENUNEWCONTINUE_NEWGAME
        "Você tem certeza?",	// MENUAREYOUSURE_TITLE
        "Sim",			// MENUAREYOUSURE_YES
        "Não",			// MENUAREYOUSURE_NO
        "Buraco %1",		// MENUHOLEINFO_HOLE
        "%1 Bananas",		// MENUHOLEINFO_BANANAS
        "Normal",		// MENUHOLEINFO_EASY
        "Dificuldade",		// MENUHOLEINFO_MEDIUM
        "Difícil",		// MENUHOLEINFO_HARD
        "Olhar",		// MENUGAME_LOOK
        "Continue",		// MENUGAME_CONTINUE
        "Sair",			// MENUGAME_EXIT
        "Péssimo!",		// GAMEOVER_FAIL
        "Parabéns!",		// GAMEOVER_SUCCES
        "Buraco completo!",	// GAMEOVER_CLEAR
        "%1 tacadas: %2",	// HOLERESULT_STROKES
        "%1 bananas: %2",	// HOLERESULT_BANANAS
        "Alvos: %1",		// HOLERESULT_TARGET
        "Total: %1",		// HOLERESULT_TOTAL
        "Selecionar",		// MENU_SELECT
        "Instruções",		// INSTRUCTIONS_TITLE
        "O objetivo em Monkeyball Minigolf é alcançar os alvos localizados em volta dos buracos. Cada turno você pode mirar sua Monkeyball apertando as teclas esquerda (ou 4) e direita (ou 6). Apertando a tecla selecionar (ou 7) mostrará a barra de força. Aperte esta tecla denovo para selecionar a força da sua tacada. Cada turno custa uma banana, portanto esteja certo que você irá alcançar o alvo antes que acabem suas bananas. Quando você alcançar o alvo, o buraco é completo e sua pontuação será calculada de acordo com a quantidade de tacadas feitas e a quantidade de bananas que sobraram.",	// INSTRUCTIONS_TEXT
        "Buraco %1",            // HIGHSCORE_HOLE
        "Total %1",             // HIGHSCORE_TOTAL 
        "Pontuação %1",         // HIGHSCORE_SCORE 
        "Nenhum recorde.",      // HIGHSCORE_NOHIGHSCORE 
        "Pontuação Atual",      // SCOREPROGRESS_CURRENT 
        "Acima do recorde",     // SCOREPROGRESS_ABOVE 
        "Abaixo do recorde",    // SCOREPROGRESS_BELOW 
        "Igual ao recorde",     // SCOREPROGRESS_SAME
        "Carregando...",        // MENU_LOADING
        "Fora do curso!"        // OFFCOURSE
    };

    // Replace the first occurrence of a in text with b.
    private static String replace(String text, String a, String b)
    {
        // Search for substring match.
        final int i = text.indexOf(a);

        // If a match was found, replace it.
        if (i >= 0) {
            // Only the first match is replaced; for example "%1 x %1" with "5" gives "5 x %1".
            return text.substring(0, i) + b + text.substring(i + a.length());
        }
        // With no match the text comes back unchanged, so extra parameters are ignored quietly.
        return text;
    }

    /**
     * Get a string based on its name.
     *
     * @param name The name of the string to get.
     * @return String That requested.
     */
    public synchronized static String getText(final int name)
    {
        // No values means no substitution, so any "%1" in the text is returned as is.
        return getTextWithParams(name, null);
    }

    /**
     * Get a string based on its name and a parameter.
     *
     * @param name The name of the string to get.
     * @param param The replacement string parameter for the first string found.
     * @return String That requested.
     */
    public synchronized static String getText(final int name,
        final String param)
    {
        // A null param still builds a one-element array; string concatenation turns it into the
        // word "null" in the output.
        return getTextWithParams(name, new String[]{param});
    }

    /**
     * Get a string based on its name and a parameter.
     *
     * @param name The name of the string to get.
     * @param param The replacement string parameter for the first string found.
     * @return String That requested.
     */
    public synchronized static String getText(final int name,
        final int param)
    {
        return getTextWithParams(name, new String[]{Integer.toString(param)});
    }

    /**
     * Get a string based on its name and two parameters.
     *
     * @param name The name of the string to get.
     * @param param1 The replacement string parameter for the first string found.
     * @param param2 The replacement string parameter for the second string found.
     * @return String That requested.
     */
    public synchronized static String getText(final int name,
        final int param1,
        final int param2)
    {
        return getTextWithParams(name,
            new String[]{Integer.toString(param1), Integer.toString(param2)});
    }

    /**
     * Get a string based on its name and an array of parameters.
     *
     * @param name The name of the string to get.
     * @param values The replacement string parameter array in order for each
     *  string found.
     * @return String That requested.
     */
    public synchronized static String getTextWithParams(final int name,
        final String[] values)
    {
        // An index outside the table throws ArrayIndexOutOfBoundsException; nothing here checks
        // the range.
        String str = stringArray[name];

        // Check if parameters were specified.
        if (values != null) {
            // Replace them.
            for (int i = 0; i < values.length; i++) {
                // Parameters fill "%1", "%2" and on in order; for ten or more, replacing "%1"
                // first also matches the start of "%10".
                str = replace(str, "%" + (i + 1), values[i]);
            }
        }

        // Placeholders that no value filled stay in the returned text.
        return str;
    }
}
