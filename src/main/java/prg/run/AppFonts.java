/*
 * Holds the one plain 14-point sans-serif font that the launcher's windows and dialogs share.
 */
package prg.run;

import java.awt.Font;

// Tipos de letra de las ventanas y diálogos del lanzador
public class AppFonts {

    public static final Font bodyFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

}
