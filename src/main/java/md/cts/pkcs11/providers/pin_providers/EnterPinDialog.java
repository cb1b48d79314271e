/*
 * Shows a Swing frame that asks for a PIN and, as a PinProvider, blocks the calling thread until
 * the user answers. getNextPin empties the password field, shows or hides the last-attempt warning
 * and calls getValue, which shows the frame and waits on the frame's own monitor. The OK, Cancel
 * and window-close handlers set okPressed and call buttonClicked, which notifies that monitor.
 * getValue then hides the frame and either returns the typed characters or throws
 * NoMoreAttemptsException. The layout is built once from the constructor, with all visible texts
 * taken from the "translations" resource bundle.
 */
package md.cts.pkcs11.providers.pin_providers;

import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

/**
 * This class provides a GUI to fill in the user private key password.
 *
 */
public class EnterPinDialog extends javax.swing.JFrame implements PinProvider {

    /**
     * Written by the three handlers just before they enter the monitor in buttonClicked, and read
     * by getValue after wait returns. Because the monitor is released and then reacquired, the
     * waiting thread sees the value written on the event thread.
     */
    private boolean okPressed;

    /** Creates new form EnterPinDialog
     * @param requester the requester shown to the user, or null to hide it.
     */
    public EnterPinDialog(String requester) {

        setAlwaysOnTop(true);
        // Must run first, because it creates origin, lblRequester and btnEnterPinOk, which the
        // following lines use.
        initComponents();
        // With no requester, both the caption and its value are hidden, so only the subtitle, the
        // PIN row, the optional warning and the buttons remain.
        if (requester == null) {
            origin.setVisible(false);
            lblRequester.setVisible(false);
        } else {
            origin.setText(requester);
        }

        // A null component centres the frame on the screen.
        setLocationRelativeTo(null);
        requestFocus();
        // Lets Enter pressed in the password field act as a click on OK.
        getRootPane().setDefaultButton(btnEnterPinOk);
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        btnEnterPinOk = new javax.swing.JButton();
        JButton btnCancel = new javax.swing.JButton();
        JLabel jLabel1 = new javax.swing.JLabel();
        jPasswordField1 = new javax.swing.JPasswordField();
        JSeparator jSeparator1 = new javax.swing.JSeparator();
        JLabel jLabel2 = new javax.swing.JLabel();
        pnlWarning = new javax.swing.JPanel();
        JLabel jLabel3 = new javax.swing.JLabel();
        lblRequester = new javax.swing.JLabel();
        origin = new javax.swing.JLabel();

        // Closing the window only runs windowClosing, which treats it as Cancel; getValue hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // getBundle and each getString below throw MissingResourceException when the bundle or a
        // key is absent, so building the frame fails in that case.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("enterpin.title"));
        setIconImage(Toolkit.getDefaultToolkit().getImage(EnterPinDialog.class.getResource("/applogo.png")));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        btnEnterPinOk.setText(bundle.getString("btn.ok"));
        btnEnterPinOk.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEnterPinOkActionPerformed(evt);
            }
        });

        btnCancel.setText(bundle.getString("btn.cancel"));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        jLabel1.setText(bundle.getString("lbl.enterPin"));

        jLabel2.setText(bundle.getString("lbl.enterpin.subtitle"));

        pnlWarning.setBorder(BorderFactory.createEtchedBorder());

        // Red text for the last-attempt warning; getNextPin shows or hides its panel on each call.
        jLabel3.setForeground(new java.awt.Color(255, 0, 51));
        jLabel3.setText(bundle.getString("lbl.enterpin.last_attempt_warning"));

        GroupLayout pnlWarningLayout = new GroupLayout(pnlWarning);
        pnlWarning.setLayout(pnlWarningLayout);
        pnlWarningLayout.setHorizontalGroup(
                pnlWarningLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(pnlWarningLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                );
        pnlWarningLayout.setVerticalGroup(
                pnlWarningLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(pnlWarningLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel3)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

        lblRequester.setText(bundle.getString("lbl.enterpin.requester"));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the warning panel, separator and subtitle span the width. The labels sit
        // in one column, 18 px left of the column holding the password field and requester value.
        // The buttons are pushed to the right, with a 14 px gap after Cancel.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(pnlWarning, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addContainerGap())
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jSeparator1)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jLabel2)
                                                        .addGap(0, 178, Short.MAX_VALUE))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(jLabel1)
                                                                .addComponent(lblRequester))
                                                        .addGap(18, 18, 18)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(jPasswordField1)
                                                                .addComponent(origin, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                                        .addContainerGap())
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(btnEnterPinOk)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(btnCancel)
                                        .addGap(14, 14, 14)))
                ));
        // Vertically, the order is: subtitle (fixed 14 px high), separator (10 px), PIN row,
        // requester row, warning panel, buttons. The two gaps that can grow to Short.MAX_VALUE
        // take up any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel1)
                                .addComponent(jPasswordField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblRequester)
                                .addComponent(origin))
                        .addGap(18, 18, Short.MAX_VALUE)
                        .addComponent(pnlWarning, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnEnterPinOk)
                                .addComponent(btnCancel))
                        .addContainerGap())
                );
        lblRequester.getAccessibleContext().setAccessibleName("<lbl.enterpin.requester>");
        // Sizes the frame to the preferred sizes of its components; getNextPin packs again after
        // changing the warning's visibility.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnEnterPinOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEnterPinOkActionPerformed
        // Only this path makes getValue return the PIN.
        okPressed = true;
        buttonClicked();
    }//GEN-LAST:event_btnEnterPinOkActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        okPressed = false;
        buttonClicked();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void onWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_onWindowClosing
        // Closing the window counts as Cancel, so the waiting caller gets NoMoreAttemptsException
        // instead of blocking.
        okPressed = false;
        buttonClicked();
    }//GEN-LAST:event_onWindowClosing

    /**
     * notify requires owning the monitor, hence synchronized. It wakes the thread waiting in
     * getValue.
     */
    private synchronized void buttonClicked() {
        notify();
    }

    /**
     * The caller's thread blocks in wait, which releases this monitor so that buttonClicked,
     * running on the event thread, can enter it and notify.
     */
    private synchronized char[] getValue() throws NoMoreAttemptsException {
        setVisible(true);
        try {
            wait();
        } catch (InterruptedException ex) {
            // An interrupted wait is treated the same as the user giving up; the prompt is hidden
            // and the interrupt kept for the caller.
            setVisible(false);
            Thread.currentThread().interrupt();
            throw new NoMoreAttemptsException();
        }
        // Hidden before the outcome is checked, so the frame closes whether OK or Cancel was
        // chosen.
        setVisible(false);
        if (okPressed) {
            // Returns whatever was typed; this is an empty array if OK was pressed with an empty
            // field.
            return jPasswordField1.getPassword();
        } else {
            // Cancel or close ends the caller's retries. PKCS11PinProvider, for example, stops its
            // login loop when it catches this exception.
            throw new NoMoreAttemptsException();
        }
    }

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        // An ordinary prompt shows no last-attempt warning.
        return getNextPin(false);
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        // Clears the previous attempt, so each prompt starts with an empty field.
        jPasswordField1.setText("");
        pnlWarning.setVisible(lastAttempt);
        // Repacks because showing or hiding the warning panel changes the frame's preferred
        // height.
        pack();
        return getValue();
    }

    /**
     * Nothing is kept to clear here; the field is emptied at the start of each getNextPin call
     * instead.
     */
    @Override
    public void clearPin() {
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnEnterPinOk;
    private javax.swing.JPasswordField jPasswordField1;
    private javax.swing.JLabel lblRequester;
    private javax.swing.JLabel origin;
    /**
     * Holds the red warning label. Its visibility follows the lastAttempt argument of getNextPin.
     */
    private javax.swing.JPanel pnlWarning;
// End of variables declaration//GEN-END:variables

}
