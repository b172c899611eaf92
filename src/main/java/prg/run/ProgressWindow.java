/*
 * Swing windows the launcher shows while it works: a progress window, plus modal message and
 * confirmation dialogs. Every Swing call is handed to the event dispatch thread. Callers therefore
 * run on another thread and block until a window is built or a dialog is answered, while progress
 * updates are queued without waiting. beginSession, markChecked and endSession use the same window
 * for a one-step certificate check and must be called in that order.
 */
package prg.run;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ProgressWindow {

    static {
        // El texto de los diálogos usa el tipo de letra del lanzador
        UIManager.put("OptionPane.messageFont", AppFonts.bodyFont);
    }

    private final JFrame frame;
    private final JProgressBar progressBar;

    private ProgressWindow(String text, String nombreApp, int max) {
        JLabel label = new JLabel(text + " " + nombreApp);
        label.setFont(AppFonts.bodyFont);
        // A negative max gives an empty 0..0 range rather than an invalid one. With a known
        // length, for example max 1000 and then setProgress(500), the bar is half full.
        progressBar = new JProgressBar(0, Math.max(max, 0));
        // Sin longitud conocida (-1) la barra no muestra el avance
        progressBar.setIndeterminate(max < 0);
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(label, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        frame = new JFrame(nombreApp);
        // The user cannot close the window; only closeProgress disposes it.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setContentPane(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static ProgressWindow createProgress(String text, String nombreApp, int max) throws InterruptedException, InvocationTargetException {
        ProgressWindow[] progress = new ProgressWindow[1];
        // The window must be built on the event thread; the one-element array carries it back out
        // of the lambda.
        SwingUtilities.invokeAndWait(() -> progress[0] = new ProgressWindow(text, nombreApp, max));
        return progress[0];
    }

    public void setProgress(int value) {
        // No se espera a la ventana: la descarga sigue
        SwingUtilities.invokeLater(() -> progressBar.setValue(value));
    }

    public static void closeProgress(ProgressWindow progress) throws InterruptedException, InvocationTargetException {
        // Blocks until the frame has been disposed on the event thread.
        SwingUtilities.invokeAndWait(progress.frame::dispose);
    }

    // Ventana mostrada mientras se comprueba el certificado del fichero 'jar' descargado
    public static ProgressWindow beginSession(String nombreApp) throws InterruptedException, InvocationTargetException {
        // Range of 1 with nothing done yet; markChecked then fills the bar.
        return createProgress("Comprobando el certificado de", nombreApp, 1);
    }

    public static void markChecked(ProgressWindow session) {
        session.setProgress(1);
    }

    public static void endSession(ProgressWindow session) throws InterruptedException, InvocationTargetException {
        closeProgress(session);
    }

    public static void showError(Throwable throwable) throws InterruptedException, InvocationTargetException {
        String message = throwable.getMessage();
        // An exception without a message falls back to toString, which gives at least its class
        // name.
        showMessage("Error", (message == null) ? throwable.toString() : message, JOptionPane.ERROR_MESSAGE);
    }

    public static void showUpdateError(String nombreApp, Exception ex) throws InterruptedException, InvocationTargetException {
        // The exception is appended with toString, so its class name appears before its message.
        showMessage("Error de actualización", "No se ha podido comprobar la actualización de " + nombreApp + ":\n" + ex, JOptionPane.ERROR_MESSAGE);
    }

    public static void showNewVersion(String nombreApp, CertificateInfo certInfo) throws InterruptedException, InvocationTargetException {
        showMessage("Nueva versión", "La nueva versión de " + nombreApp + " está firmada con otro certificado:\n"
                + "Servidor web: " + certInfo.getServer() + "\n"
                + "Verificado por: " + certInfo.getIssuer() + "\n"
                + "Periodo de validez: desde " + certInfo.getValidFrom() + " hasta " + certInfo.getValidTo(),
                JOptionPane.WARNING_MESSAGE);
    }

    public static boolean confirmWarning(String title, String html) throws InterruptedException, InvocationTargetException {
        int[] answer = new int[1];
        SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(null, html, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
        // The text goes to Swing as is, so a string starting with <html> is rendered as HTML. Only
        // the Yes button gives true; No, or closing the dialog, gives false.
        return answer[0] == JOptionPane.YES_OPTION;
    }

    private static void showMessage(String title, String message, int messageType) throws InterruptedException, InvocationTargetException {
        // Message dialogs are modal, so the calling thread waits until the user dismisses them.
        SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(null, message, title, messageType));
    }

}
