/**
 * Every text the game shows, one row per language: 0 English, 1 Spanish, 2 French, 3 Portuguese,
 * 4 Italian, 5 German. Only capitals, digits and the punctuation BitmapFont maps are used.
 * Entries 9, 17, 18, 21 and 28 of strings are read by nothing.
 */
public final class Texts {
    /**
     * Each language name is written in that language, so the list reads the same whichever
     * language is active. The position of a name here is the language index that picks a row in
     * strings, helpLines, aboutLines and credits. The tests read that index from the canvas field
     * languageIndex.
     */
    public static final String[] languageNames = {"ENGLISH", "ESPAÑOL", "FRANÇAIS", "PORTUGUÊS", "ITALIANO", "DEUTSCH"};
    /**
     * Taken from the array's length, so adding a name raises the count by itself. Every table
     * below then needs a matching row, or looking up a row by the new index throws
     * ArrayIndexOutOfBoundsException. MenuTest shows the language list wrapping at this count:
     * pressing 2 on choice 0 gives 5.
     */
    public static final int languageCount = languageNames.length;

    /**
     * Each row holds 39 entries, and an entry index means the same text in every language. The
     * tests rely on these indexes: 30 and 31 are the help and about titles, 20 is the first
     * main-menu label, and 19 and 15 are the HUD texts after a kick that does not win. Entries 4
     * to 6 are one pause message split over three lines, and entries 34 to 36 are the new-game
     * warning split the same way. Entry 23 ends in a space so that entry 24 or 25 can follow it on
     * the same line.
     */
    public static final String[][] strings = {
        {"ENABLE SOUND?", "ARE YOU SURE?", "PRESS 5", "1: MENU", "THE GAME IS", "PAUSED. PRESS", "5 TO RESUME",
            "YES", "NO", "", "BACK", "KICK", "SELECT", "TAKE", "DROP", "RESTART", "NEXT", "", "", "UNDO", "PLAY", "",
            "EXIT", "SOUND: ", "ON", "OFF", "HELP", "ABOUT", "", "LANGUAGE", "HELP", "ABOUT", "NEW GAME", "CONTINUE",
            "A NEW GAME ERASES", "THE PROGRESS YOU", "HAVE SAVED.", "MAP", "MAIN MENU"},
        {"¿ACTIVAR SONIDO?", "¿ESTÁS SEGURO?", "PULSA 5", "1: MENÚ", "EL JUEGO ESTÁ", "EN PAUSA. PULSA", "5 PARA SEGUIR",
            "SÍ", "NO", "", "ATRÁS", "PATADA", "ELEGIR", "COGER", "SOLTAR", "REINICIAR", "SIGUIENTE", "", "", "DESHACER",
            "JUGAR", "", "SALIR", "SONIDO: ", "SÍ", "NO", "AYUDA", "ACERCA DE", "", "IDIOMA", "AYUDA", "ACERCA DE",
            "NUEVA PARTIDA", "CONTINUAR", "UNA NUEVA PARTIDA", "BORRA EL PROGRESO", "QUE HAS GUARDADO.", "MAPA",
            "MENÚ PRINCIPAL"},
        {"ACTIVER LE SON ?", "ÊTES-VOUS SÛR ?", "APPUYEZ SUR 5", "1 : MENU", "LE JEU EST", "EN PAUSE. APPUYEZ",
            "SUR 5 POUR REPRENDRE", "OUI", "NON", "", "RETOUR", "FRAPPER", "CHOISIR", "PRENDRE", "POSER", "REJOUER",
            "SUIVANT", "", "", "ANNULER", "JOUER", "", "QUITTER", "SON : ", "OUI", "NON", "AIDE", "À PROPOS", "",
            "LANGUE", "AIDE", "À PROPOS", "NOUVELLE PARTIE", "CONTINUER", "UNE NOUVELLE PARTIE", "EFFACE LA",
            "PROGRESSION SAUVÉE.", "CARTE", "MENU PRINCIPAL"},
        {"ATIVAR O SOM?", "TEM A CERTEZA?", "PRIMA 5", "1: MENU", "O JOGO ESTÁ", "EM PAUSA. PRIMA", "5 PARA CONTINUAR",
            "SIM", "NÃO", "", "VOLTAR", "CHUTAR", "ESCOLHER", "PEGAR", "LARGAR", "REINICIAR", "SEGUINTE", "", "",
            "DESFAZER", "JOGAR", "", "SAIR", "SOM: ", "SIM", "NÃO", "AJUDA", "SOBRE", "", "IDIOMA", "AJUDA", "SOBRE",
            "NOVO JOGO", "CONTINUAR", "UM NOVO JOGO APAGA", "O PROGRESSO QUE", "FOI GUARDADO.", "MAPA",
            "MENU PRINCIPAL"},
        {"ATTIVARE L'AUDIO?", "SEI SICURO?", "PREMI 5", "1: MENU", "IL GIOCO È", "IN PAUSA. PREMI", "5 PER RIPRENDERE",
            "SÌ", "NO", "", "INDIETRO", "CALCIO", "SCEGLI", "PRENDI", "POSA", "RIPROVA", "AVANTI", "", "", "ANNULLA",
            "GIOCA", "", "ESCI", "AUDIO: ", "SÌ", "NO", "AIUTO", "INFO", "", "LINGUA", "AIUTO", "INFO",
            "NUOVA PARTITA", "CONTINUA", "UNA NUOVA PARTITA", "CANCELLA I", "PROGRESSI SALVATI.", "MAPPA",
            "MENU PRINCIPALE"},
        {"TON EINSCHALTEN?", "BIST DU SICHER?", "TASTE 5 DRÜCKEN", "1: MENÜ", "DAS SPIEL IST", "PAUSIERT. DRÜCKE",
            "5 ZUM WEITERSPIELEN", "JA", "NEIN", "", "ZURÜCK", "TRETEN", "WÄHLEN", "NEHMEN", "ABLEGEN", "NEUSTART",
            "WEITER", "", "", "RÜCKGÄNGIG", "SPIELEN", "", "BEENDEN", "TON: ", "AN", "AUS", "HILFE", "INFO", "",
            "SPRACHE", "HILFE", "INFO", "NEUES SPIEL", "FORTSETZEN", "EIN NEUES SPIEL", "LÖSCHT DEN",
            "GESPEICHERTEN STAND.", "KARTE", "HAUPTMENÜ"}
    };

    /**
     * Every language has ten lines: four for the goal, then the key list. MenuTest expects the
     * help scroll position to go from 0 to 5 and stop there. That matches ten lines paged five at
     * a time, so a row of a different length would change where paging stops.
     */
    public static final String[][] helpLines = {
        {"KICK THE PENGUINS SO", "THAT THE KING ENDS", "BLOCKED WHILE ALL THE", "OTHERS HAVE SETTLED.",
            "4 AND 6: WALK", "2 AND 8: CLIMB", "5: TAKE OR DROP", "RIGHT KEY: KICK", "LEFT KEY: UNDO",
            "1: GAME MENU"},
        {"DA PATADAS A LOS", "PINGÜINOS PARA QUE EL", "REY QUEDE BLOQUEADO", "Y LOS DEMÁS QUIETOS.",
            "4 Y 6: ANDAR", "2 Y 8: TREPAR", "5: COGER O SOLTAR", "TECLA DERECHA: PATADA",
            "TECLA IZQUIERDA: DESHACER", "1: MENÚ DEL JUEGO"},
        {"FRAPPEZ LES MANCHOTS", "POUR QUE LE ROI SOIT", "BLOQUÉ QUAND TOUS LES", "AUTRES SONT ARRÊTÉS.",
            "4 ET 6 : MARCHER", "2 ET 8 : GRIMPER", "5 : PRENDRE OU POSER", "TOUCHE DROITE : FRAPPER",
            "TOUCHE GAUCHE : ANNULER", "1 : MENU DU JEU"},
        {"CHUTA OS PINGUINS PARA", "QUE O REI FIQUE PRESO", "QUANDO TODOS OS OUTROS", "ESTIVEREM PARADOS.",
            "4 E 6: ANDAR", "2 E 8: SUBIR", "5: PEGAR OU LARGAR", "TECLA DIREITA: CHUTAR",
            "TECLA ESQUERDA: DESFAZER", "1: MENU DO JOGO"},
        {"DAI UN CALCIO AI", "PINGUINI PERCHÉ IL RE", "RESTI BLOCCATO E GLI", "ALTRI SIANO FERMI.",
            "4 E 6: CAMMINA", "2 E 8: ARRAMPICA", "5: PRENDI O POSA", "TASTO DESTRO: CALCIO",
            "TASTO SINISTRO: ANNULLA", "1: MENU DI GIOCO"},
        {"TRITT DIE PINGUINE, BIS", "DER KÖNIG FESTSTECKT", "UND ALLE ANDEREN", "STILL STEHEN.",
            "4 UND 6: GEHEN", "2 UND 8: KLETTERN", "5: NEHMEN, ABLEGEN", "RECHTE TASTE: TRETEN",
            "LINKE TASTE: ZURÜCK", "1: SPIELMENÜ"}
    };

    /**
     * Every language has six lines. One page step of five already reaches the last line, so
     * MenuTest sees scrollTop stop at 5 after two presses. The 16 worlds of three stages each
     * match the shape of the boards tables in StageLayouts and StageStates.
     */
    public static final String[][] aboutLines = {
        {"A PUZZLE GAME ON", "THE ICE: KICK THE", "PENGUINS AND WATCH", "THEM SLIDE AND FALL", "INTO PLACE.",
            "16 WORLDS, 48 LEVELS."},
        {"UN JUEGO DE INGENIO", "SOBRE EL HIELO: DA", "PATADAS A LOS PINGÜINOS", "Y MÍRALOS RESBALAR",
            "HASTA SU SITIO.", "16 MUNDOS, 48 NIVELES."},
        {"UN JEU DE RÉFLEXION", "SUR LA GLACE : FRAPPEZ", "LES MANCHOTS ET", "REGARDEZ-LES GLISSER",
            "À LEUR PLACE.", "16 MONDES, 48 NIVEAUX."},
        {"UM JOGO DE LÓGICA NO", "GELO: CHUTA OS", "PINGUINS E VÊ-OS", "DESLIZAR E CAIR NO",
            "SEU LUGAR.", "16 MUNDOS, 48 NÍVEIS."},
        {"UN ROMPICAPO SUL", "GHIACCIO: DAI UN CALCIO", "AI PINGUINI E GUARDALI", "SCIVOLARE E CADERE",
            "AL LORO POSTO.", "16 MONDI, 48 LIVELLI."},
        {"EIN DENKSPIEL AUF DEM", "EIS: TRITT DIE PINGUINE", "UND SIEH ZU, WIE SIE", "RUTSCHEN UND AN IHREN",
            "PLATZ FALLEN.", "16 WELTEN, 48 LEVEL."}
    };

    /**
     * Every language has ten rows: a heading first, with blank rows as spacers. GameFlowTest waits
     * for the ending's creditRow to go from 0 to 5 for the second page, so the rows are shown five
     * at a time.
     */
    public static final String[][] credits = {
        {"CREDITS", "", "GAME DESIGN", "THE DEVELOPERS", "", "PROGRAMMING", "THE DEVELOPERS", "", "",
            "THANK YOU FOR PLAYING!"},
        {"CRÉDITOS", "", "DISEÑO", "LOS DESARROLLADORES", "", "PROGRAMACIÓN", "LOS DESARROLLADORES", "", "",
            "¡GRACIAS POR JUGAR!"},
        {"CRÉDITS", "", "CONCEPTION", "LES DÉVELOPPEURS", "", "PROGRAMMATION", "LES DÉVELOPPEURS", "", "",
            "MERCI D'AVOIR JOUÉ !"},
        {"CRÉDITOS", "", "DESIGN", "OS PROGRAMADORES", "", "PROGRAMAÇÃO", "OS PROGRAMADORES", "", "",
            "OBRIGADO POR JOGAR!"},
        {"RICONOSCIMENTI", "", "IDEAZIONE", "GLI SVILUPPATORI", "", "PROGRAMMAZIONE", "GLI SVILUPPATORI", "", "",
            "GRAZIE PER AVER GIOCATO!"},
        {"MITWIRKENDE", "", "SPIELDESIGN", "DIE ENTWICKLER", "", "PROGRAMMIERUNG", "DIE ENTWICKLER", "", "",
            "DANKE FÜRS SPIELEN!"}
    };
}
