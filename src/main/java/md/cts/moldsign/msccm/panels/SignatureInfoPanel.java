/*
 * Shows the signatures of one file in a read-only table and checks them through TabPanel.run. For
 * a signature file an info worker lists the signatures depth-first into both the table and the
 * signatures list, so list index equals row index, and then every row is verified, each result
 * going into the status column. For a PDF the rows are read straight from the file and a verify
 * worker reports one overall result. Countersigning and deleting change the signature file and
 * then reload it, rebuilding list and table from the file.
 */
package md.cts.moldsign.msccm.panels;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.melvebex.PdfFile;
import md.cts.moldsign.melvebex.SigInfo;
import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import md.cts.pkcs11.providers.workers.XAdESSignatureInfoWorker;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify tab: lists the signatures of a signed PDF or of a signature file and checks them; a
 * signature of a signature file can also be countersigned or deleted.
 */
public final class SignatureInfoPanel extends TabPanel {

    private static final Logger logger = LoggerFactory.getLogger(SignatureInfoPanel.class);
    /**
     * Index of the status column among the four columns named in the constructor.
     */
    private static final int VALID_COLUMN = 3;

    final JTextField file = new JTextField(30);
    final JComboBox<CertificateModel> certificates = new JComboBox<>();
    final DefaultTableModel rows = new DefaultTableModel(0, 4) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    final JTable table = new JTable(rows);
    /**
     * The signatures of the listed signature file, one per row, each countersignature after the
     * signature it countersigns; empty for a PDF.
     */
    final List<XAdESSignatureModel> signatures = new ArrayList<>();

    public SignatureInfoPanel(MainScreen owner) {
        rows.setColumnIdentifiers(new Object[]{text("verify.signature"), text("verify.signer"),
            text("verify.date"), text("verify.status")});
        // Single selection means each button acts on exactly one row index.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton open = new JButton(text("verify.btn.verify"));
        open.addActionListener(e -> load());
        JButton refresh = new JButton(text("btn.refresh"));
        refresh.addActionListener(e -> loadCertificates(certificates, true));
        JButton verify = new JButton(text("verify.btn.verify_selected"));
        verify.addActionListener(e -> verify(table.getSelectedRow()));
        JButton countersign = new JButton(text("verify.btn.countersign"));
        countersign.addActionListener(e -> countersign(table.getSelectedRow()));
        JButton delete = new JButton(text("verify.btn.delete"));
        delete.addActionListener(e -> delete(table.getSelectedRow()));

        addRow("lbl.file", file, browseButton(file, false), open);
        addRow("lbl.certificate", certificates, refresh);
        addRow(null, verify, countersign, delete);
        add(new JScrollPane(table), BorderLayout.CENTER);
        loadCertificates(certificates, true);
    }

    @Override
    public void setSelectedFile(String operation, String fileName) {
        file.setText(fileName);
        // Loading at once lets a file given on the command line be checked without a click.
        load();
    }

    /**
     * Lists the signatures of the chosen file and checks them all.
     *
     * @return completes when the checks are done, or null when nothing was started
     */
    CompletableFuture<?> load() {
        String name = file.getText().trim();
        // Table and list are cleared first, so a failed or empty load leaves no stale rows that
        // buttons could act on.
        rows.setRowCount(0);
        signatures.clear();
        if (name.isEmpty()) {
            showMessage("msg.no_file");
            return null;
        }
        // Any name not ending in .pdf, in any case, is read as a signature file.
        if (!name.toLowerCase().endsWith(".pdf")) {
            return run(new XAdESSignatureInfoWorker(SecurityOperationsProviderManager.getDefault(), name),
                    XadesSignatureModelContainer.class, r -> r.getSignatures().forEach(this::list)).thenCompose(r -> {
                        List<CompletableFuture<?>> checks = new ArrayList<>();
                        for (int i = 0; i < signatures.size(); i++) {
                            // The checks run concurrently, each writing only its own row's status
                            // cell.
                            checks.add(verify(i));
                        }
                        return CompletableFuture.allOf(checks.toArray(new CompletableFuture<?>[0]));
                    });
        }
        // PdfFile verifies through the "BC" provider, which VerifyPDFWorker takes away when done
        Security.addProvider(new BouncyCastleProvider());
        // close in finally releases the file even when opening or reading throws.
        PdfFile pdf = new PdfFile();
        try {
            pdf.open(name);
            for (SigInfo si : pdf.signList) {
                // The signer shows as the name, plus the organization in parentheses when there is
                // one.
                rows.addRow(new Object[]{si.signatureName, si.personName + (si.organization == null ? "" : " (" + si.organization + ")"),
                    si.formattedDate, text(si.isValid ? "verify.valid" : "verify.invalid")});
            }
        } catch (IOException | RuntimeException ex) {
            logger.error("load", ex);
            showMessage("exception.general.io_exception");
            // An unreadable PDF stops here, so the worker check is never started.
            return null;
        } finally {
            pdf.close();
        }
        VerifyPdfInputModel input = new VerifyPdfInputModel();
        input.setSignedFile(name);
        // The worker's verdict covers the whole PDF and goes only to the status line, not to the
        // rows.
        return run(new VerifyPDFWorker(input), VerifyPdfResponseModel.class,
                r -> status.setText(text(r.isValid() ? "verify.msg.valid" : "verify.msg.invalid")));
    }

    /** Adds a row for the signature, then one for each signature countersigning it. */
    private void list(XAdESSignatureModel sm) {
        signatures.add(sm);
        rows.addRow(new Object[]{sm.getId(), sm.getSigner(), sm.getSigningTime() == null ? "" : sm.getSigningTime().toString(), ""});
        // Recursion puts each countersignature right after the signature it countersigns, keeping
        // list index equal to row index.
        sm.getCounterSignatures().forEach(this::list);
    }

    /** The listed signature of row, or null (after telling the user) when there is none. */
    private XAdESSignatureModel selected(int row) {
        // Covers no selection (-1) and also PDF rows, since the list is empty for a PDF.
        if (row < 0 || row >= signatures.size()) {
            showMessage("verify.msg.select_signature");
            return null;
        }
        return signatures.get(row);
    }

    /**
     * Checks the signature of row against its files, which lie beside the signature file; a row of
     * a PDF checks the PDF again as opening it does.
     */
    CompletableFuture<?> verify(int row) {
        // For a PDF the list is empty but rows exist, so checking any row reloads and rechecks the
        // whole file.
        if (signatures.isEmpty() && row >= 0 && row < rows.getRowCount()) {
            return load();
        }
        XAdESSignatureModel sm = selected(row);
        if (sm == null) {
            return null;
        }
        String name = file.getText().trim();
        // Each signed file is looked up by its bare name in the signature file's folder; names
        // that are not files there are left out of the list passed on.
        File dir = new File(name).getAbsoluteFile().getParentFile();
        List<String> files = new ArrayList<>();
        for (String signed : sm.getSignedFiles()) {
            File f = new File(dir, new File(signed).getName());
            if (f.isFile()) {
                files.add(f.getPath());
            }
        }
        return run(new VerifySignedFileWorker(SecurityOperationsProviderManager.getDefault(), name, files, sm.getId()),
                VerifySignedFileResponseModel.class, r -> {
                    String result = text(r.isValid() ? "verify.valid" : "verify.invalid");
                    // The row index captured when the check started receives the result.
                    rows.setValueAt(result, row, VALID_COLUMN);
                    status.setText(result);
                });
    }

    /** Countersigns the signature of row with the chosen certificate. */
    CompletableFuture<?> countersign(int row) {
        XAdESSignatureModel sm = selected(row);
        CertificateModel cm = (CertificateModel) certificates.getSelectedItem();
        // The certificate is read first, but a missing signature is reported before a missing
        // certificate.
        if (sm == null) {
            return null;
        }
        if (cm == null) {
            showMessage("msg.no_certificate");
            return null;
        }
        String name = file.getText().trim();
        SignFileInputModel input = new SignFileInputModel();
        // An empty file list plus a signature reference, with the same path as source and
        // destination, forms the countersignature request; algorithm and format are fixed at
        // SHA-256 and XAdES whatever the combos show.
        input.setFilesToSign(Collections.emptyList());
        input.setCertificate(cm);
        input.setSignAlgorithm("SHA-256");
        input.setSignFormat("XAdES");
        input.setSignatureFile(name);
        input.setDestinationFile(name);
        input.setSignatureReference(sm.getId());
        return run(new SignXAdESWorker(input), XadesSignatureModelContainer.class, r -> showMessage("verify.msg.countersigned"))
                .thenCompose(r -> {
                    // A failed countersign completes with null, so the file is reloaded only after
                    // success; a null from load becomes a completed future so a future is always
                    // returned.
                    CompletableFuture<?> reload = r == null ? null : load();
                    return reload == null ? CompletableFuture.completedFuture(null) : reload.thenApply(x -> null);
                });
    }

    /** Deletes the signature of row from the signature file, once the user confirms. */
    CompletableFuture<?> delete(int row) {
        XAdESSignatureModel sm = selected(row);
        // Nothing changes unless a row is selected and the user answers yes.
        if (sm == null || !confirm("verify.confirm_delete")) {
            return null;
        }
        File f = new File(file.getText().trim());
        try {
            // The file is read, edited in memory and written back to the same path on the event
            // thread, before any reload.
            SignatureFile sf = new SignatureFile(f);
            sf.deleteSignature(sm.getId());
            sf.writeToFile(f);
        } catch (OperationFailedException ex) {
            logger.error("delete", ex);
            showMessage(ex.getMessage());
            return null;
        }
        // Reloading rebuilds rows and list so later row indexes match the file again.
        return load();
    }
}
