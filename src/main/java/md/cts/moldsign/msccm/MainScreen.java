/*
 * Builds the main window with four tabs (sign, verify, encrypt/decrypt and safe delete) and can
 * open it on a given operation and file from command-line arguments. The no-argument constructor
 * sets tab defaults in UIManager, lays out a banner above a JTabbedPane, then creates the four
 * panels and adds them as tabs. The TabPanel instances are kept in a map under integer keys equal
 * to their tab positions. The argument constructor runs that setup first, then picks a panel by
 * operation, gives it the operation and file name, and selects its tab.
 */
package md.cts.moldsign.msccm;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.panels.SignatureInfoPanel;
import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.panels.tabs.SafeDeletePanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application main frame.
 */
public final class MainScreen extends JFrame {

    private static final Logger logger = LoggerFactory.getLogger(MainScreen.class);

    /**
     * These keys match the tab indices only because initTabs adds the tabs in this same order 0 to
     * 3.
     */
    private static final Integer SIGN_TAB = 0;
    private static final Integer VERIFY_TAB = 1;
    private static final Integer ENCRYPT_DECRYPT_TAB = 2;
    private static final Integer SAFE_DELETE_TAB = 3;

    private final ResourceBundle resource;
    private final Map<Integer, TabPanel> panels;
    private JTabbedPane tabMenu;

    public MainScreen() {

        // Looked up from the classpath for the default locale; a missing bundle or key makes
        // getBundle or getString throw MissingResourceException.
        this.resource = ResourceBundle.getBundle("translations");
        this.panels = new HashMap<>(4);

        /* Custom tab look */
        setUI();

        // Must run before initTabs, because it creates the tabMenu that initTabs fills.
        initComponents();
        /* Creates tabs */
        initTabs();
    }

    /**
     * The constructor with arguments.
     *
     * @param args input arguments
     */
    public MainScreen(final String args[]) {

        // The whole frame and all tabs exist before the arguments are read, so panels.get below
        // never finds an empty map.
        this();

        // args[0] is the operation and args[1] the file; both are read only when both are given.
        if (args.length > 1) {

            String operation = args[0];
            String fileName = args[1];

            /* We trim and perform a lowercase */
            operation = operation.trim().toLowerCase();

            // Stays null for an unknown operation, which leaves the default first tab selected and
            // passes the file to no panel.
            TabPanel selectedPanel = null;

            if ("-sign".equals(operation)) {
                selectedPanel = panels.get(SIGN_TAB);
                if (fileName.toLowerCase().contains("moldsign://")) {
                    fileName = fileName.replaceAll("(?i)moldsign://", "");
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
            }
            if ("-verify".equals(operation)) {
                selectedPanel = panels.get(VERIFY_TAB);
            }
            // All four encrypt and decrypt operations go to the same panel. The lowercased
            // operation string is passed on so that the panel receives which one was requested.
            if ("-encr_pass".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-decr_pass".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-encr_cert".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-decr_cert".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-delete".equals(operation)) {
                selectedPanel = panels.get(SAFE_DELETE_TAB);
            }

            if (selectedPanel != null) {
                // The file is handed over before the tab is selected. setSelectedComponent accepts
                // the panel because initTabs added it to tabMenu.
                selectedPanel.setSelectedFile(operation, fileName);
                this.tabMenu.setSelectedComponent(selectedPanel);
            }

        }

    }

    /**
     * @param path the file path
     * @return created component
     */
    private static ImageIcon createImageIcon(final String path) {
        // The leading slash makes the path relative to the classpath root. A null return gives a
        // tab with no icon, since addTab accepts a null icon.
        java.net.URL imgURL = MainScreen.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            logger.warn("Couldn't find file: {}", path);
            return null;
        }
    }

    /**
     * Init the component of Frame. This method is called from constructor.
     */
    @SuppressWarnings({"unchecked", "Convert2Lambda"})
    private void initComponents() {
        // Banner across the top with a fixed dark background. It keeps that color when the image
        // resource is missing.
        JLabel jLabel1 = new JLabel();
        jLabel1.setOpaque(true);
        jLabel1.setBackground(new Color(15, 24, 56));
        java.net.URL url = MainScreen.class.getResource("/MoldSign 2.jpg");
        if (url != null) {
            jLabel1.setIcon(new ImageIcon(url));
        }
        JPanel jPanel1 = new JPanel();
        tabMenu = new javax.swing.JTabbedPane();

        // Closing this window ends the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("application.name")); // NOI18N
        url = MainScreen.class.getResource("/applogo.png");
        if (url != null) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(url));
        }

        tabMenu.setDoubleBuffered(true);
        tabMenu.setOpaque(true);
        tabMenu.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                tabMenuStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Both children share the full width; the banner has minimum width 0 so it can shrink
        // below its image.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel1, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(tabMenu, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
        );
        // Banner first at its preferred height, then a small gap, then the tabs take all remaining
        // height.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tabMenu, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        // Preferred content size is 1000 by 550 with no upper limit, and pack below sizes the
        // frame to it.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, 0, 1000, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, 0, 550, Short.MAX_VALUE)
        );

        pack();
    }

    private void tabMenuStateChanged(ChangeEvent evt) {
        tabMenu.getSelectedIndex();
    }

    /**
     * Init the four tabs.
     */
    private void initTabs() {

        /* TabA Sign */
        panels.put(SIGN_TAB, new SignMultipleFilesPanel());

        /* TabB Verify */
        panels.put(VERIFY_TAB, new SignatureInfoPanel(this));

        /* TabC Encrypt and Decrypt */
        panels.put(ENCRYPT_DECRYPT_TAB, new EncryptionDecryptionPanel());

        /* TabE Safe Delete */
        panels.put(SAFE_DELETE_TAB, new SafeDeletePanel());

        ImageIcon sign = createImageIcon("/icon_sign.png");
        ImageIcon verify = createImageIcon("/icon_verify.png");
        ImageIcon encrypt = createImageIcon("/icon_encrypt.png");
        ImageIcon delete = createImageIcon("/icon_trash.png");

        // Tab titles come from the bundle, so each of these four keys must exist in every
        // translation or startup throws.
        tabMenu.addTab(resource.getString("sign.btn.sign"),
                sign,
                panels.get(SIGN_TAB));

        tabMenu.addTab(resource.getString("verify.btn.verify"),
                verify,
                panels.get(VERIFY_TAB));

        tabMenu.addTab(resource.getString("btn.encrypt_decrypt"),
                encrypt,
                panels.get(ENCRYPT_DECRYPT_TAB));

        tabMenu.addTab(resource.getString("btn.safe_delete"),
                delete,
                panels.get(SAFE_DELETE_TAB));

        tabMenu.setBorder(null);

        /* Sets the gap between the text and the icon */
        tabMenu.putClientProperty("TabbedPane.textIconGap", 10);
    }

    /**
     * Adds some rules to custom component.
     */
    private void setUI() {
        // Written into the global UIManager defaults before any JTabbedPane is built, so tab panes
        // created after this call pick up these insets and gap.
        UIManager.put("TabbedPane.tabInsets", new Insets(5, 5, 5, 5));
        UIManager.put("TabbedPane.textIconGap", 10);
    }

}
