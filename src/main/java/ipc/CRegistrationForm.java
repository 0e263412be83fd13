/*
 * Shows a modal dialog that takes an email address and a five-group registration code, checks
 * them, and on success switches to a thank-you panel. The content pane uses a card layout holding
 * two panels, the registration form and the thank-you panel. The caller blocks in setVisible(true)
 * and afterwards reads getUserSelection and getEmail. The user's selection is set only by the
 * Cancel and Continue buttons, and each hides the dialog. The LocaleSettings flags choose the
 * fixed code prefix and the check: the Japanese locale hides the email and compares digits, while
 * the others decode the code against a key derived from the email.
 */
package ipc;

import com.kagi.acg.DecodeRegCode;
import com.was.AppleScriptInterface.CAppleScript;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class CRegistrationForm extends JDialog {
    /**
     * Values stored in _userSelection. The caller compares getUserSelection() against these after
     * the modal dialog returns.
     */
    public static final int SELECTION_CANCEL = 1;
    public static final int SELECTION_REGISTERED = 2;
    
    /**
     * Stays 0 unless Cancel or Continue is clicked. Closing the window by other means disposes it
     * without setting a value, so the caller then sees 0, which matches neither constant.
     */
    private int _userSelection;

    public int getUserSelection() {
        return this._userSelection;
    }
    
    /**
     * Reads the live field text. This still works after hide(), because hiding does not clear the
     * field. In the Japanese locale the field is hidden and never filled, so this returns its
     * initial text.
     */
    public String getEmail() {
        return jTextFieldEmail.getText();
    }

    /**
     * initComponents must run first so that every field exists. The error label starts hidden and
     * appears only after a failed check. The read-only prefix field shows the same prefix that
     * onRegister builds, APJ1 or ARJ1 for the Japanese locale and APC1 otherwise. onRegister
     * rebuilds that prefix itself rather than reading the field.
     */
    public CRegistrationForm() {
        initComponents();
        jLabelWrong.setVisible(false);
        jTextArea1.setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
        
        if (LocaleSettings.japanese) {
            jTextFieldEmail.setVisible(false);
            jLabel2.setVisible(false);
            jTextFieldRegA.setText("APJ1");
            if (LocaleSettings.localeDirty)
                jTextFieldRegA.setText("ARJ1");
        }
    }
    
    /**
     * Builds both cards, wires the mouse listeners and packs the dialog. Every label and button
     * text comes from the ipc/ipodcopy resource bundle, so a missing key there makes construction
     * fail.
     */
    private void initComponents() {
        jPanelRegister = new JPanel();
        jPanel1 = new JPanel();
        jButtonCancel = new JButton();
        jPanel2 = new JPanel();
        jLabel6 = new JLabel();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jTextFieldEmail = new JTextField();
        jLabel3 = new JLabel();
        jTextFieldRegA = new JTextField();
        jTextFieldRegA1 = new JTextField();
        jTextFieldRegA2 = new JTextField();
        jTextFieldRegA3 = new JTextField();
        jTextFieldRegA4 = new JTextField();
        jTextFieldRegA5 = new JTextField();
        jButtonRegister = new JButton();
        jLabelWrong = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jPanelThankyou = new JPanel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jButtonRegisteredContinue = new JButton();

        // CardLayout shows one panel at a time. The first card added, the registration form, is
        // the one visible when the dialog opens.
        getContentPane().setLayout(new CardLayout());

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Because the dialog is modal, setVisible(true) does not return to the caller until hide()
        // or dispose() runs.
        setModal(true);
        setName("dialogRegister");
        setResizable(false);
        jPanelRegister.setLayout(new BorderLayout());

        jPanel1.setLayout(new BorderLayout());

        jPanel1.setBackground(new Color(204, 204, 204));
        jPanel1.setPreferredSize(new Dimension(450, 29));
        jButtonCancel.setBackground(new Color(204, 204, 204));
        jButtonCancel.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Cancel"));
        jButtonCancel.setMinimumSize(new Dimension(200, 29));
        jButtonCancel.setPreferredSize(new Dimension(100, 29));
        // The listener reacts to mouse clicks only. It is not an action listener, so keyboard
        // activation of the button does not call onCancel.
        jButtonCancel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onCancel(evt);
            }
        });

        jPanel1.add(jButtonCancel, BorderLayout.EAST);

        jPanelRegister.add(jPanel1, BorderLayout.SOUTH);

        jPanel2.setLayout(new BorderLayout());

        jPanel2.setMaximumSize(new Dimension(100, 32767));
        jPanel2.setMinimumSize(new Dimension(100, 10));
        jPanel2.setPreferredSize(new Dimension(150, 100));
        // The bundle maps this key to a classpath resource path, and getResource then loads the
        // icon from that path.
        jLabel6.setIcon(new ImageIcon(getClass().getResource(ResourceBundle.getBundle("ipc/ipodcopy").getString("/ipc/media/key.gif"))));
        jPanel2.add(jLabel6, BorderLayout.EAST);

        jPanelRegister.add(jPanel2, BorderLayout.WEST);

        jPanel3.setPreferredSize(new Dimension(450, 300));
        jLabel1.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Please_enter_your_registration_detail_below..."));

        jLabel2.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Your_email_address..."));

        jLabel3.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Your_registration_number..."));

        // The prefix box is grey, not editable and not focusable, so Tab moves past it. The user
        // types only the five groups after it.
        jTextFieldRegA.setBackground(new Color(204, 204, 204));
        jTextFieldRegA.setEditable(false);
        jTextFieldRegA.setText("APC1");
        jTextFieldRegA.setFocusable(false);
        jButtonRegister.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Register"));
        jButtonRegister.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onRegister(evt);
            }
        });

        jLabelWrong.setForeground(new Color(204, 0, 0));
        jLabelWrong.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Details_are_incorrect._Please_check_and_try_again"));

        jTextArea1.setBackground(new Color(204, 204, 204));
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(2);
        jTextArea1.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("To_obtain_your_registration_key..._"));
        jTextArea1.setAutoscrolls(false);
        jTextArea1.setBorder(null);
        jTextArea1.setFocusable(false);
        jTextArea1.setOpaque(false);
        // The non-editable help text works as a link, and a click on it opens the purchase page.
        jTextArea1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                openPurchasePage(evt);
            }
        });

        jScrollPane1.setViewportView(jTextArea1);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The five code fields sit in one row after the prefix: 61 pixels for the first, 62 for
        // the next three and 40 for the last. The labels, email field, error label and help text
        // share the left edge.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                        .add(jButtonRegister, GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE)
                        .add(88, 88, 88))
                    .add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                        .add(jPanel3Layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(GroupLayout.LEADING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jLabelWrong, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jPanel3Layout.createSequentialGroup()
                                .add(jTextFieldRegA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldRegA1, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldRegA2, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldRegA3, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldRegA4, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldRegA5, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                            .add(GroupLayout.LEADING, jLabel1)
                            .add(GroupLayout.LEADING, jLabel3)
                            .add(GroupLayout.LEADING, jTextFieldEmail, GroupLayout.PREFERRED_SIZE, 286, GroupLayout.PREFERRED_SIZE)
                            .add(GroupLayout.LEADING, jLabel2, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())))
        );
        // Stacks the content from top to bottom: intro label, email label and field, code label,
        // the code row aligned on baseline, error label, Register button and help text. The help
        // text's scroll pane takes any extra height.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .add(23, 23, 23)
                .add(jLabel2)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jTextFieldEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(34, 34, 34)
                .add(jLabel3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextFieldRegA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldRegA1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldRegA2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldRegA3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldRegA4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldRegA5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelWrong)
                .add(16, 16, 16)
                .add(jButtonRegister)
                .add(36, 36, 36)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelRegister.add(jPanel3, BorderLayout.CENTER);

        // The registration card is added first, so it is the one shown at start.
        getContentPane().add(jPanelRegister, "cardRegister");

        jPanelThankyou.setLayout(new AbsoluteLayout());

        jLabel4.setFont(new Font("Arial", 2, 36));
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Thank_You!"));
        jPanelThankyou.add(jLabel4, new AbsoluteConstraints(14, 60, 600, -1));

        jLabel5.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Your_installation_of_iPodCopy_is_now_fully_registered"));
        jPanelThankyou.add(jLabel5, new AbsoluteConstraints(160, 120, -1, -1));

        jButtonRegisteredContinue.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Continue"));
        jButtonRegisteredContinue.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onContinue(evt);
            }
        });

        jPanelThankyou.add(jButtonRegisteredContinue, new AbsoluteConstraints(280, 180, -1, -1));

        // onRegister switches to this card by the exact name "cardThankYou". The two strings must
        // stay identical.
        getContentPane().add(jPanelThankyou, "cardThankYou");

        pack();
    }

    /**
     * Builds an AppleScript program and runs it. The program tells the browser to make a new
     * document, set its URL to the bundle's PurchaseURL value and bring it to the front. The
     * script lines are separated by CRLF, and the URL is placed between double quotes.
     */
    private void openPurchasePage(MouseEvent evt) {
        CAppleScript script = new CAppleScript();
        String strURL = ResourceBundle.getBundle("ipc/ipodcopy").getString("PurchaseURL");
        script.CommandString =
                "tell application \"Safari\"\r\n" +
                "make document\r\n" +
                "set URL of document 1 to \"" + strURL + "\"\r\n" +
                "activate\r\n" +
                "end tell\r\n";
        script.PerformScript();
    }
    
    private JButton jButtonCancel;
    private JButton jButtonRegister;
    private JButton jButtonRegisteredContinue;
    
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabelWrong;
    
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanelRegister;
    private javax.swing.JPanel jPanelThankyou;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextField jTextFieldEmail;
    private javax.swing.JTextField jTextFieldRegA;
    private javax.swing.JTextField jTextFieldRegA1;
    private javax.swing.JTextField jTextFieldRegA2;
    private javax.swing.JTextField jTextFieldRegA3;
    private javax.swing.JTextField jTextFieldRegA4;
    private javax.swing.JTextField jTextFieldRegA5;

    /**
     * The Continue button exists only on the thank-you card, which is shown only after
     * isValidRegCode passed. SELECTION_REGISTERED is therefore recorded only for a code that was
     * accepted.
     */
    private void onContinue(MouseEvent evt) {
        this._userSelection = SELECTION_REGISTERED;
        this.hide();
    }

    /**
     * Outside the Japanese locale, an empty email makes the click do nothing, and the error label
     * is not shown either. In the Japanese locale the email is not required.
     */
    private void onRegister(MouseEvent evt) {
        if (!LocaleSettings.japanese && (jTextFieldEmail.getText().length() == 0))
            return;
        String regCode;
        // Rebuilds the prefix from the locale flags rather than reading the prefix field. This
        // choice must match the prefix set in the constructor and the digit offsets in
        // isValidRegCode.
        if (LocaleSettings.japanese) {
            if (LocaleSettings.localeDirty)
                regCode = "ARJ1-";
            else
                regCode = "APJ1-";
        } else
            regCode = "APC1-";
            
        // Joins the five groups with hyphens and upper-cases each one. For example, fields
        // "abcde", "fghij", "klmno", "pqrst" and "uvw" give "APC1-ABCDE-FGHIJ-KLMNO-PQRST-UVW". No
        // length is enforced, so the offsets that isValidRegCode reads depend on what the user
        // typed.
        regCode += jTextFieldRegA1.getText().toUpperCase() + "-";
        regCode += jTextFieldRegA2.getText().toUpperCase() + "-";
        regCode += jTextFieldRegA3.getText().toUpperCase() + "-";
        regCode += jTextFieldRegA4.getText().toUpperCase() + "-";
        regCode += jTextFieldRegA5.getText().toUpperCase();

        String emailKey = jTextFieldEmail.getText()
            .replaceAll("\\.", "")
            .replaceAll("@", "")
            .replaceAll("_", "")
            .replaceAll("-", "")
            .replaceAll("\\+", "")
            .replaceAll("%", "").toUpperCase();
        // Keeps at most the first 10 characters, so "FIRSTLASTHOSTCOM" becomes "FIRSTLASTH". A
        // shorter key is left as it is.
        if (emailKey.length() > 10)
            emailKey = emailKey.substring(0, 10);

        // On success the thank-you card replaces the form. On failure the dialog stays on the form
        // and the red label appears. Nothing hides that label again on a later attempt.
        if (isValidRegCode(emailKey, regCode))
            ((CardLayout) getContentPane().getLayout()).show(getContentPane(), "cardThankYou");
        else
            jLabelWrong.setVisible(true);
    }

    private void onCancel(MouseEvent evt) {
        this._userSelection = SELECTION_CANCEL;
        this.hide();
    }
    
    /**
     * Returns true only when the assembled code passes the check for the current locale. The
     * Japanese branch ignores emailKey. The other branch needs the decoded user seed to equal
     * emailKey exactly.
     */
    private boolean isValidRegCode(String emailKey, String regCode) {
        if (LocaleSettings.japanese) {
            // Japanese codes are checked by the relations between single digits at fixed positions
            int p1, p2, p3, p4, p5, p6;
            try {
                // Reads fixed character offsets in the whole string. Offset 3 is the digit of the
                // four-letter prefix. If every group holds five characters, offsets 7, 13 and 19
                // are the third character of groups one to three, and offsets 23 and 29 are the
                // first character of groups four and five.
                p1 = (Integer.valueOf(regCode.substring(3, 4)));
                p2 = (Integer.valueOf(regCode.substring(7, 8)));
                p3 = (Integer.valueOf(regCode.substring(13, 14)));
                p4 = (Integer.valueOf(regCode.substring(19, 20)));
                p5 = (Integer.valueOf(regCode.substring(23, 24)));
                p6 = (Integer.valueOf(regCode.substring(29, 30)));
            } catch (Exception e) {return false;}
                
            // The two Japanese variants use different fixed differences between the six digits.
            // Only the selected rule is tried; the two are not tried in turn.
            if (LocaleSettings.localeDirty) {
                if ((p6 == p1+2) && (p3 == p2+3) && (p4 == p3-2) && (p5 == p2+1))
                    return true;
            } else {
                if ((p6 == p1+2) && (p3 == p2+2) && (p4 == p3-1) && (p5 == p2+3))
                    return true;
            }
            return false;
        } else {
            // The format string configures DecodeRegCode's parsing of the code. The decoder is
            // built anew on each check.
            final String regFormat = "SUPPLIERID:YOUR_SUPPLIER_ID%E:9%N:8%H:1%COMBO:ee%SDLGTH:10%CONSTLGTH:2%CONSTVAL:M2%SEQL:1%ALTTEXT:Contact support@vendor.example to obtain your registration code%SCRMBL:YOUR_SCRAMBLE_ORDER%ASCDIG:2%MATH:1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,1A,,%BASE:30%BASEMAP:YOUR_BASE_MAP%REGFRMT:APC1-^#####-#####-#####-#####-###[-#]";
            // The decoded constant must equal this value exactly.
            final String myConstant = "M2";

            DecodeRegCode decodeReg;
            String userName, constant;

            // The false argument and the format are passed to the decoder, and decode() parses
            // regCode. The constant and the user seed are then read from the decoder's state.
            decodeReg = new DecodeRegCode(false, regFormat);
            decodeReg.decode(regCode);
            constant = decodeReg.getConstant();
            userName = decodeReg.getUserSeed();
            // A null constant counts as a failure. The seed comparison is case-sensitive, which is
            // why emailKey is upper-cased earlier.
            if (constant != null && constant.equals(myConstant) && userName.equals(emailKey))
                return true;
            return false;
        }
    }
}
