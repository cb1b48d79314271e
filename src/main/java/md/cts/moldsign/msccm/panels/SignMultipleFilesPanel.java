/*
 * Collects file paths, a signing certificate and format options, and on sign() starts one worker
 * per file through TabPanel.run: a PDF worker for names ending in .pdf in any case, a XAdES worker
 * for the rest. The certificate combo holds only certificates with a private key and is filled on
 * construction and by the refresh button. Each worker reports on the event thread by putting the
 * saved path into the status line, and sign() returns one future joining all the runs.
 */
package md.cts.moldsign.msccm.panels;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;

/**
 * Sign tab: signs each PDF into "name_signed.pdf" (PAdES) and every other file into the signature
 * file "name.xml" (XAdES), in the destination folder or beside the file.
 */
public final class SignMultipleFilesPanel extends TabPanel {

    /**
     * Paths as chosen or given on the command line; duplicates are allowed and each copy is signed
     * again.
     */
    final DefaultListModel<String> files = new DefaultListModel<>();
    final JComboBox<CertificateModel> certificates = new JComboBox<>();
    /**
     * The first item is the default, so SHA-256 is used unless SHA-1 is picked.
     */
    final JComboBox<String> algorithm = new JComboBox<>(new String[]{"SHA-256", "SHA-1"});
    final JComboBox<String> pdfFormat = new JComboBox<>(new String[]{"PAdES", "PAdES-T"});
    final JCheckBox appearance = new JCheckBox();
    final JCheckBox preview = new JCheckBox();
    final JComboBox<String> xadesFormat = new JComboBox<>(new String[]{"XAdES", "XAdES-T", "XAdES-C"});
    /** Detached (index 0) or enveloping (index 1). */
    final JComboBox<String> xadesType = new JComboBox<>();
    final JTextField destination = new JTextField(30);

    public SignMultipleFilesPanel() {
        JList<String> list = new JList<>(files);
        list.setVisibleRowCount(5);
        JButton add = new JButton(text("btn.add"));
        add.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                for (File f : chooser.getSelectedFiles()) {
                    files.addElement(f.getPath());
                }
            }
        });
        JButton remove = new JButton(text("btn.remove"));
        // removeElement drops only the first equal entry for each selected value.
        remove.addActionListener(e -> list.getSelectedValuesList().forEach(files::removeElement));
        JButton refresh = new JButton(text("btn.refresh"));
        refresh.addActionListener(e -> loadCertificates(certificates, true));
        appearance.setText(text("sign.appearance"));
        preview.setText(text("sign.preview"));
        xadesType.addItem(text("sign.detached"));
        xadesType.addItem(text("sign.enveloping"));
        JButton sign = new JButton(text("sign.btn.sign"));
        sign.addActionListener(e -> sign());

        addRow("lbl.files", new JScrollPane(list), add, remove);
        addRow("lbl.certificate", certificates, refresh);
        addRow("sign.algorithm", algorithm);
        addRow("sign.pdf_format", pdfFormat, appearance, preview);
        addRow("sign.xades_format", xadesFormat, xadesType);
        addRow("lbl.destination_folder", destination, browseButton(destination, true));
        addRow(null, sign);
        // Filled after the rows are built, so the combo already holds certificates with a private
        // key when the tab first shows.
        loadCertificates(certificates, true);
    }

    @Override
    public void setSelectedFile(String operation, String fileName) {
        // A command-line file replaces the whole list; the operation string is not used.
        files.clear();
        files.addElement(fileName);
    }

    /**
     * Starts signing every file, or tells the user what is missing.
     *
     * @return completes when all files are done, or null when nothing was started
     */
    CompletableFuture<Void> sign() {
        if (files.isEmpty()) {
            showMessage("msg.no_file");
            return null;
        }
        CertificateModel cm = (CertificateModel) certificates.getSelectedItem();
        if (cm == null) {
            showMessage("msg.no_certificate");
            return null;
        }
        String folder = destination.getText().trim();
        List<CompletableFuture<?>> running = new ArrayList<>();
        // toArray copies the list, so edits to it while signing runs do not affect this loop.
        for (Object o : files.toArray()) {
            String name = (String) o;
            File source = new File(name).getAbsoluteFile();
            // An empty destination puts each output beside its source; getAbsoluteFile keeps
            // getParentFile from being null for a bare name such as doc.pdf.
            File dir = folder.isEmpty() ? source.getParentFile() : new File(folder);
            if (name.toLowerCase().endsWith(".pdf")) {
                SignPdfInputModel input = new SignPdfInputModel();
                input.setOriginalFile(name);
                // Cuts the four-character extension: report.PDF gives report and the output
                // report_signed.pdf.
                String base = source.getName().substring(0, source.getName().length() - 4);
                input.setSignedFile(new File(dir, base + "_signed.pdf").getPath());
                input.setCertificate(cm);
                input.setAlgorithm((String) algorithm.getSelectedItem());
                input.setFormat((String) pdfFormat.getSelectedItem());
                // The preview flag is passed true only when an appearance is also requested.
                SignPDFWorker worker = new SignPDFWorker(System.getProperty("java.io.tmpdir"), input,
                        appearance.isSelected() && preview.isSelected(), appearance.isSelected());
                running.add(run(worker, SignPdfResponseModel.class, r -> signed(r.getSaveToPath())));
            } else {
                SignFileInputModel input = new SignFileInputModel();
                input.setFilesToSign(Collections.singletonList(name));
                input.setCertificate(cm);
                input.setSignAlgorithm((String) algorithm.getSelectedItem());
                input.setSignFormat((String) xadesFormat.getSelectedItem());
                input.setType(xadesType.getSelectedIndex() == 0 ? "Detached" : "Enveloping");
                // contract.docx gives contract.docx.xml, and that one path serves as both
                // signature file and destination.
                String signatureFile = new File(dir, source.getName() + ".xml").getPath();
                input.setSignatureFile(signatureFile);
                input.setDestinationFile(signatureFile);
                running.add(run(new SignXAdESWorker(input), XadesSignatureModelContainer.class, r -> signed(r.getFileLocation())));
            }
        }
        // run completes its future even after a failure, with null, so this completes once every
        // file has finished, whatever the outcome.
        return CompletableFuture.allOf(running.toArray(new CompletableFuture<?>[0]));
    }

    private void signed(String file) {
        // Workers finish one after another, so the status line ends up naming only the last file
        // signed.
        status.setText(text("sign.msg.signed") + " " + file);
    }
}
