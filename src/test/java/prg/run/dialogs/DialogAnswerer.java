/*
 * Starts the launcher's Main in this JVM while a daemon thread watches for dialogs. Every 100 ms
 * the thread scans all windows, prints each newly showing JDialog once and answers it on the event
 * thread. Being a daemon, the watcher does not keep the JVM alive once Main's work ends.
 */
package prg.run.dialogs;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import prg.run.Main;

// Para las pruebas (en otro paquete que Run.jar, que está firmado): arranca Main con los parámetros recibidos, escribe el título y el texto
// de cada diálogo que muestra y lo contesta con la respuesta de la propiedad 'respuesta' (si/no).
public class DialogAnswerer {

    public static void main(String[] args) throws Exception {
        // Any value other than 'si', or none at all, answers No.
        int answer = "si".equals(System.getProperty("respuesta")) ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
        Thread thread = new Thread(() -> {
            Set<Window> answered = new HashSet<>();
            while (true) {
                for (Window window : Window.getWindows()) {
                    // The set makes sure a dialog still showing at the next scan is not printed or
                    // answered twice.
                    if (window instanceof JDialog && window.isShowing() && answered.add(window)) {
                        JDialog dialog = (JDialog) window;
                        // Takes the dialog's first content component to be its JOptionPane.
                        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
                        System.out.println("DIALOGO " + dialog.getTitle() + ": " + pane.getMessage());
                        // Setting the value on a dialog made by JOptionPane closes it and hands
                        // that value back to the waiting caller.
                        SwingUtilities.invokeLater(() -> pane.setValue(answer));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        Main.main(args);
    }
}
