/*
 * Decides at startup whether the program runs as a demo, is already registered, or must stop, and
 * shows a welcome panel when the user has a choice. The constructor only builds the window. All of
 * the decision logic runs in onWindowOpened, so the caller must make the dialog visible to start
 * it. That handler configures a Protection object by locale, asks it for a status, and then
 * disposes the dialog, exits the process, or shows the demo or expired view. The buttons record a
 * choice in _userSelection and hide the dialog. Registration goes through CRegistrationForm and,
 * once accepted, passes the email to Protection.
 */
package ipc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.FolderUtil;
import protection.Protection;

public class CSnag extends JDialog {
    /**
     * Created only in onWindowOpened. showRegistrationForm uses it, so that handler must run
     * before any registration.
     */
    private Protection protection; 
    /**
     * Set to true when the window opens. It becomes false after an accepted registration, or when
     * the status check takes the branch that disposes the dialog.
     */
    private boolean _isDemo;

    public static final int SELECTION_CONTINUE = 1;
    public static final int SELECTION_QUIT = 2;
    
    /**
     * Stays 0 unless Continue or Quit is clicked. A successful registration hides the dialog
     * without setting it.
     */
    private int _userSelection;
    public int getUserSelection() {
        return this._userSelection;
    }
    
    public boolean isDemo() {
        return this._isDemo;
    }
    
    /**
     * Builds the components only. Protection and the status check are set up later in
     * onWindowOpened.
     */
    public CSnag() {
        initComponents();
    }
    
    private void initComponents() {
        jPanelLeft = new JPanel();
        jLabelIPCLogo = new JLabel();
        jLabelVersion = new JLabel();
        jLabel3 = new JLabel();
        jLabelURL = new JLabel();
        jPanelRight = new JPanel();
        jButtonQuit = new JButton();
        jLabel1 = new JLabel();
        jLabelDaysLeft = new JLabel();
        jButtonRegister = new JButton();
        jButtonPurchase = new JButton();
        jButtonContinue = new JButton();

        setTitle(ResourceBundle.getBundle("ipc/ipodcopy").getString("Welcome..."));
        setResizable(false);
        // The window has no title bar, so its buttons are the controls for leaving it.
        setUndecorated(true);
        // The first display fires windowOpened, which runs the licensing logic in onWindowOpened.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                onWindowOpened(evt);
            }
        });

        jPanelLeft.setBackground(new Color(255, 255, 255));
        jPanelLeft.setMaximumSize(new Dimension(240, 32767));
        jPanelLeft.setMinimumSize(new Dimension(240, 10));
        jPanelLeft.setPreferredSize(new Dimension(240, 100));
        // The bundle maps this key to a classpath image path, which getResource loads.
        jLabelIPCLogo.setIcon(new ImageIcon(getClass().getResource(ResourceBundle.getBundle("ipc/ipodcopy").getString("/ipc/media/ipctitlemac.jpg"))));
        jLabelIPCLogo.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("jLabel1"));
        jLabelVersion.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Version_1.2"));
        jLabel3.setIcon(new ImageIcon(getClass().getResource(ResourceBundle.getBundle("ipc/ipodcopy").getString("/ipc/media/was.jpg"))));
        jLabelURL.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("www.wideanglesoftware.com"));
        GroupLayout jPanelLeftLayout = new GroupLayout(jPanelLeft);
        jPanelLeft.setLayout(jPanelLeftLayout);
        jPanelLeftLayout.setHorizontalGroup(
            jPanelLeftLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanelLeftLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabelIPCLogo, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .add(jPanelLeftLayout.createSequentialGroup()
                .add(87, 87, 87)
                .add(jLabelVersion)
                .addContainerGap(82, Short.MAX_VALUE))
            .add(jPanelLeftLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, jPanelLeftLayout.createSequentialGroup()
                .addContainerGap(30, Short.MAX_VALUE)
                .add(jLabelURL)
                .add(28, 28, 28))
        );
        jPanelLeftLayout.setVerticalGroup(
            jPanelLeftLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelLeftLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelIPCLogo)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabelVersion)
                    .addPreferredGap(LayoutStyle.RELATED, 72, Short.MAX_VALUE)
                    .add(jLabel3)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabelURL)
                    .add(14, 14, 14))
        );
        getContentPane().add(jPanelLeft, BorderLayout.WEST);

        jPanelRight.setBackground(new Color(204, 204, 204));
        jPanelRight.setMaximumSize(new Dimension(100, 32767));
        // The right panel's minimum is 340 by 340 pixels while its maximum width is 100. The
        // preferred size of 340 by 300 is what pack uses.
        jPanelRight.setMinimumSize(new Dimension(340, 340));
        jPanelRight.setPreferredSize(new Dimension(340, 300));
        jButtonQuit.setBackground(new Color(204, 204, 204));
        jButtonQuit.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Quit"));
        jButtonQuit.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onQuit(evt);
            }
        });

        jLabel1.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Your_demo_version_of_iPodCopy_will_expire_in..."));
        jLabelDaysLeft.setFont(new Font("Lucida Grande", 1, 13));
        jLabelDaysLeft.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("<days>"));
        jButtonRegister.setBackground(new Color(204, 204, 204));
        jButtonRegister.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Enter_Registration_Number"));
        jButtonRegister.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onRegister(evt);
            }
        });

        jButtonPurchase.setBackground(new Color(204, 204, 204));
        jButtonPurchase.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Purchase_iPodCopy"));
        // This listener fires on mouse press, while the other buttons wait for a full click.
        jButtonPurchase.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                onPurchase(evt);
            }
        });

        jButtonContinue.setBackground(new Color(204, 204, 204));
        jButtonContinue.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("Continue_Running_Demo_Version"));
        jButtonContinue.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onContinue(evt);
            }
        });

        GroupLayout jPanelRightLayout = new GroupLayout(jPanelRight);
        jPanelRight.setLayout(jPanelRightLayout);
        jPanelRightLayout.setHorizontalGroup(
            jPanelRightLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanelRightLayout.createSequentialGroup()
                .add(78, 78, 78)
                .add(jPanelRightLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jButtonQuit, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, jButtonPurchase, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, jButtonRegister, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                .add(68, 68, 68))
            .add(jPanelRightLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelRightLayout.createParallelGroup(GroupLayout.TRAILING, false)
                    .add(GroupLayout.LEADING, jPanelRightLayout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(GroupLayout.LEADING, jPanelRightLayout.createSequentialGroup()
                        .add(139, 139, 139)
                        .add(jLabelDaysLeft))
                    .add(GroupLayout.LEADING, jButtonContinue, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(40, 40, 40))
        );
        jPanelRightLayout.setVerticalGroup(
            jPanelRightLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelRightLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelDaysLeft)
                .add(25, 25, 25)
                .add(jButtonContinue)
                .addPreferredGap(LayoutStyle.RELATED, 100, Short.MAX_VALUE)
                .add(jButtonPurchase)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButtonRegister)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButtonQuit)
                .add(37, 37, 37))
        );
        getContentPane().add(jPanelRight, BorderLayout.CENTER);

        pack();
    }
    
    private void onPurchase(MouseEvent evt) {
        FolderUtil iPodClientFolder = new FolderUtil();
        iPodClientFolder.open();
    }
    
    /**
     * Hides the dialog first so it stays hidden while the status check runs. Each branch then
     * decides whether it appears. The locale sets the trial length and the key name given to
     * Protection: 15 days for the Japanese localeDirty variant and 30 days otherwise, each with
     * its own key name.
     */
    private void onWindowOpened(WindowEvent evt) {
        this.hide();
        this.protection = new Protection();

        if (LocaleSettings.japanese) {
            if (LocaleSettings.localeDirty) {
                this.protection.setDaysLimit(15);
                this.protection.setKeyName(".was.ipcjshr.k1");
            } else {
                this.protection.setDaysLimit(30);
                this.protection.setKeyName(".was.ipcjsh.k1");
            }
        } else {
            this.protection.setDaysLimit(30);
            this.protection.setKeyName(".was.ipc.k1");
        }
        
        // Replaces the bundle's version text with the localized word plus the fixed "1.2".
        jLabelVersion.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("VERSION") + "1.2");
        this._isDemo = true;
        
        // Each returned value leads to a different path. 1 shows the demo view or forces
        // registration. 3 disposes the dialog as not a demo. 6 exits with status 2. Any other
        // value shows the expired view.
        int nTrialMode = this.protection.checkStatus();
        
        if (nTrialMode == 1) {
            // Running as a demo: this locale must register right away, the others see the days left
            if (LocaleSettings.localeDirty) {
                // In this locale variant the demo never runs without a key. The registration form
                // opens at once, and cancelling it ends the process with status 1.
                if (showRegistrationForm()) {
                    this._isDemo = false;
                    this.hide();
                } else {
                    System.exit(1);
                    this.hide();
                }
            } else {
                // Shows the remaining days from Protection followed by the localized word, then
                // displays the dialog so the user can pick Continue, Purchase, Register or Quit.
                this.jLabelDaysLeft.setText(String.valueOf(this.protection.getDaysLeft()) + " " + ResourceBundle.getBundle("ipc/ipodcopy").getString("DAYS"));
                this._isDemo = true;
                this.show();
            }
        } else if (nTrialMode == 3) {
            this._isDemo = false;
            this.dispose();
        } else if (nTrialMode == 6) {
            System.exit(2);
        } else {
            // Expired view: Continue and the day count are hidden, and the header text changes.
            // Purchase, Register and Quit remain.
            this.show();
            this.jButtonContinue.setVisible(false);
            this.jLabelDaysLeft.setVisible(false);
            this.jLabel1.setText(ResourceBundle.getBundle("ipc/ipodcopy").getString("THIS_DEMO_HAS_EXPIRED"));
        }
    }
    
    
    /**
     * Ignores the result. On success showRegistrationForm hides this dialog itself. On failure the
     * welcome panel stays open.
     */
    private void onRegister(MouseEvent evt) {
        showRegistrationForm();
    }
    
    /**
     * Blocks while the modal form is open, then reads its selection. On success it sends the email
     * to Protection. In the Japanese locale that email comes from the hidden field. The form is
     * disposed only on the failure path; on success it is just hidden.
     */
    private boolean showRegistrationForm() {
        CRegistrationForm dlgRegister = new CRegistrationForm();
        dlgRegister.setLocationRelativeTo(null);
        dlgRegister.setVisible(true);

        if (dlgRegister.getUserSelection() == CRegistrationForm.SELECTION_REGISTERED) {
            this._isDemo = false;
            
            this.protection.registerKey(dlgRegister.getEmail());
                
            this.hide();
            return true;
        }
        dlgRegister.dispose();
        return false;
    }

    /**
     * Records the choice to keep running the demo and hides the dialog, leaving the caller to act
     * on getUserSelection.
     */
    private void onContinue(MouseEvent evt) {
        this._userSelection = SELECTION_CONTINUE;
        this.hide();
    }
    
    private void onQuit(MouseEvent evt) {
        this._userSelection = SELECTION_QUIT;
        this.hide();
    }
    
    private JButton jButtonContinue;
    private JButton jButtonPurchase;
    private JButton jButtonQuit;
    private JButton jButtonRegister;
    
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabelDaysLeft;
    private JLabel jLabelIPCLogo;
    private JLabel jLabelURL;
    private JLabel jLabelVersion;
    
    private JPanel jPanelLeft;
    private JPanel jPanelRight;
}
