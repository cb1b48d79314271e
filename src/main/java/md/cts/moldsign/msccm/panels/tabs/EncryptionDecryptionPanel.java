/*
 * Swing tab that takes a source file, a destination, a mode (encrypt or decrypt) and a method
 * (password or certificate), then builds one of four CMS workers and hands it to the inherited run
 * helper. The two ButtonGroups keep exactly one mode and one method selected. Every change of
 * them, the refresh button and setSelectedFile go through update, which enables only the fields
 * that pair uses. start checks the input, picks a default destination when the field is blank, and
 * clears the password fields in the result callback.
 */
package md.cts.moldsign.msccm.panels.tabs;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.providers.workers.AbstractWorker;
import md.cts.pkcs11.providers.workers.DecryptCMSAsymmetricWorker;
import md.cts.pkcs11.providers.workers.DecryptCMSSymmetricWorker;
import md.cts.pkcs11.providers.workers.EncryptCMSAsymmetricWorker;
import md.cts.pkcs11.providers.workers.EncryptCMSSymmetricWorker;

/**
 * Encryption tab: encrypts or decrypts a file with a password or a certificate.
 */
public final class EncryptionDecryptionPanel extends TabPanel {

    /** Encrypted files get this extension, which decryption takes off again. */
    private static final String EXTENSION = ".enc";

    final JTextField file = new JTextField(30);
    final JTextField destination = new JTextField(30);
    final JRadioButton encrypt = new JRadioButton();
    final JRadioButton decrypt = new JRadioButton();
    final JRadioButton withPassword = new JRadioButton();
    final JRadioButton withCertificate = new JRadioButton();
    /**
     * The selected name goes to EncryptCMSSymmetricWorker unchanged, so entries must stay names
     * that worker accepts.
     */
    final JComboBox<String> algorithm = new JComboBox<>(new String[]{"256bit_AES", "192bit_AES", "128bit_AES", "3_KeyTripleDES_CBC", "DES_CBC", "RC2_CBC"});
    final JPasswordField password = new JPasswordField(20);
    final JPasswordField repeat = new JPasswordField(20);
    /**
     * Filled by loadCertificates in update, and only while the certificate method is selected.
     */
    final JComboBox<CertificateModel> certificates = new JComboBox<>();

    public EncryptionDecryptionPanel() {
        encrypt.setText(text("encrypt.encrypt"));
        decrypt.setText(text("encrypt.decrypt"));
        withPassword.setText(text("encrypt.with_password"));
        withCertificate.setText(text("encrypt.with_certificate"));
        ButtonGroup mode = new ButtonGroup();
        mode.add(encrypt);
        mode.add(decrypt);
        ButtonGroup method = new ButtonGroup();
        method.add(withPassword);
        method.add(withCertificate);
        // The defaults are password encryption; update at the end of the constructor sets the
        // enabled fields to match them.
        encrypt.setSelected(true);
        withPassword.setSelected(true);
        // Each radio button calls update, so switching mode or method re-enables fields at once
        // and reloads certificates when needed.
        for (JRadioButton b : new JRadioButton[]{encrypt, decrypt, withPassword, withCertificate}) {
            b.addActionListener(e -> update());
        }
        JButton refresh = new JButton(text("btn.refresh"));
        refresh.addActionListener(e -> update());
        JButton start = new JButton(text("btn.encrypt_decrypt"));
        start.addActionListener(e -> start());

        addRow("lbl.file", file, browseButton(file, false));
        addRow("lbl.destination", destination, browseButton(destination, false));
        addRow(null, encrypt, decrypt);
        addRow(null, withPassword, withCertificate);
        addRow("encrypt.algorithm", algorithm);
        addRow("encrypt.password", password);
        addRow("encrypt.repeat_password", repeat);
        addRow("lbl.certificate", certificates, refresh);
        addRow(null, start);
        update();
    }

    /** Enables the fields of the chosen mode and method and reloads the certificates. */
    private void update() {
        boolean pass = withPassword.isSelected();
        // The algorithm and the repeated password matter only when encrypting with a password;
        // decrypting with a password needs just the password field.
        algorithm.setEnabled(pass && encrypt.isSelected());
        password.setEnabled(pass);
        repeat.setEnabled(pass && encrypt.isSelected());
        certificates.setEnabled(!pass);
        if (!pass) {
            // a recipient needs no key of ours; decryption needs the private key
            loadCertificates(certificates, decrypt.isSelected());
        }
    }

    @Override
    public void setSelectedFile(String operation, String fileName) {
        file.setText(fileName);
        // Clearing the destination lets start derive a fresh default for the new file instead of
        // reusing the previous one.
        destination.setText("");
        (operation.startsWith("-decr") ? decrypt : encrypt).setSelected(true);
        (operation.endsWith("_cert") ? withCertificate : withPassword).setSelected(true);
        // Calling setSelected from code fires no ActionEvent, so the listeners from the
        // constructor do not run; update is called here so the fields and certificate list follow
        // the new selection.
        update();
    }

    /**
     * Starts the chosen operation, or tells the user what is missing.
     *
     * @return the running operation, or null when none was started
     */
    CompletableFuture<EncryptDecryptFileResponseModel> start() {
        // Each validation failure shows a message and returns null, so callers must handle a null
        // future.
        String source = file.getText().trim();
        if (source.isEmpty()) {
            showMessage("msg.no_file");
            return null;
        }
        String target = destination.getText().trim();
        if (target.isEmpty()) {
            // When decrypting a file that ends in .enc, the extension is dropped unless that would
            // name an existing file. For example, "a.pdf.enc" gives "a.pdf", or "a.pdf.enc.dec" if
            // "a.pdf" exists; encrypting "a.pdf" gives "a.pdf.enc".
            target = !encrypt.isSelected() && source.endsWith(EXTENSION) && !new File(source.substring(0, source.length() - EXTENSION.length())).exists()
                    ? source.substring(0, source.length() - EXTENSION.length())
                    : source + (encrypt.isSelected() ? EXTENSION : ".dec");
        }
        AbstractWorker<EncryptDecryptFileResponseModel> worker;
        if (withPassword.isSelected()) {
            // getPassword returns a char array, and that array is passed to the worker as it is.
            char[] pass = password.getPassword();
            if (pass.length == 0) {
                showMessage("encrypt.msg.no_password");
                return null;
            }
            // The repeat field is compared only when encrypting, matching update, which enables it
            // only then.
            if (encrypt.isSelected() && !Arrays.equals(pass, repeat.getPassword())) {
                showMessage("encrypt.msg.password_mismatch");
                return null;
            }
            worker = encrypt.isSelected()
                    ? new EncryptCMSSymmetricWorker(SecurityOperationsProviderManager.getDefault(), source, target, (String) algorithm.getSelectedItem(), pass)
                    : new DecryptCMSSymmetricWorker(SecurityOperationsProviderManager.getDefault(), source, target, pass);
        } else {
            CertificateModel cm = (CertificateModel) certificates.getSelectedItem();
            if (cm == null) {
                showMessage("msg.no_certificate");
                return null;
            }
            // Encryption uses the default provider, while decryption uses the provider named by
            // the certificate's provider id, because it needs the private key on that provider.
            worker = encrypt.isSelected()
                    ? new EncryptCMSAsymmetricWorker(SecurityOperationsProviderManager.getDefault(), source, target, cm)
                    : new DecryptCMSAsymmetricWorker(SecurityOperationsProviderManager.getProvider(cm.getProviderId()), source, target, cm, null);
        }
        // The callback gets the result r, clears both password fields and reports the written file
        // from r.getFile().
        return run(worker, EncryptDecryptFileResponseModel.class, r -> {
            password.setText("");
            repeat.setText("");
            showMessage(text(encrypt.isSelected() ? "encrypt.msg.encrypted" : "encrypt.msg.decrypted") + " " + r.getFile());
        });
    }
}
