/*
 * Starts the program. main applies the locale and shows the trial window, and the main window
 * opens only when that window closes after the user chose to continue or on a non-demo copy. The
 * main window lists a whole-library entry and the device's playlists, and choosing sources fills
 * the track table. Its buttons copy tracks to a folder or through onCopyToITunes on worker
 * threads, or queue them in a player. Copy callbacks run on those worker threads, so every
 * callback sets the one status line through the event thread.
 */
package ipc;

import CommonInterface.CCopyTrackEvent;
import CommonInterface.CopyTrackInfo;
import ValvaDor.CQTWrapper;
import ValvaDor.MediaPlayer;
import ValvaDor.PlaybackListener;
import ValvaDor.Track;
import app.itunes.IPodDatabase;
import app.itunes.PlaylistGroup;
import app.itunes.TrackInfo;
import app.itunes.sync.CopyTrackThread;
import app.itunes.sync.MediaPathChecker;
import app.itunes.sync.TrackListener;
import copy.CopyThread;
import copy.CopyTrackListener;
import copy.Playlist;
import copy.PlaylistWalker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The start: the trial window first, then the window that lists the iPod's sources and tracks and
 * copies and plays them.
 */
public class CMainWindow extends JFrame implements CopyTrackListener, TrackListener, PlaybackListener {
    /**
     * Name of the first source entry, which tracksOf maps to every track; every other entry is a
     * playlist name.
     */
    private static final String LIBRARY = "Library";

    /**
     * Created on the first Play and kept after that. It is null until then, which is why Next
     * checks it.
     */
    private MediaPlayer player;
    /**
     * True from a track start until the queue empties. Pause ignores clicks while it is false,
     * which also covers a player that was never created.
     */
    private boolean trackLoaded;
    /**
     * Holds the tracks in the same order as the table rows, so a selected row number indexes
     * straight into it when playing.
     */
    private ArrayList shownTracks = new ArrayList();

    /**
     * The locale is applied before any window or resource text exists, and the trial window is
     * then built on the event thread.
     */
    public static void main(String[] args) {
        LocaleSettings.applyLocale();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showSnag();
            }
        });
    }

    /**
     * Quitting exits at once. Continuing, or a registered copy, disposes the trial window, and
     * disposal fires windowClosed, which opens the main window. In a demo with any other choice,
     * the window stays hidden and nothing more opens.
     */
    private static void showSnag() {
        final CSnag snag = new CSnag();
        snag.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent evt) {
                // CSnag hides and shows itself again while it checks the trial.
                if (snag.isVisible())
                    return;
                if (snag.getUserSelection() == CSnag.SELECTION_QUIT)
                    System.exit(0);
                if (snag.getUserSelection() == CSnag.SELECTION_CONTINUE || !snag.isDemo())
                    snag.dispose();
            }
        });
        // CSnag disposes itself for a registered copy, and its hidden event is lost then.
        snag.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                // Uses the same test as componentHidden, so a demo window closed without
                // continuing opens no main window.
                if (snag.getUserSelection() == CSnag.SELECTION_CONTINUE || !snag.isDemo()) {
                    CMainWindow window = new CMainWindow();
                    window.setLocationRelativeTo(null);
                    window.setVisible(true);
                }
            }
        });
        snag.setLocationRelativeTo(null);
        snag.setVisible(true);
    }

    /**
     * Adds the library entry and then each playlist name in database order. Selecting index 0
     * fires the selection listener, so the table starts out showing all library tracks.
     */
    public CMainWindow() {
        initComponents();
        DefaultListModel sources = new DefaultListModel();
        sources.addElement(LIBRARY);
        for (Iterator it = IPodDatabase.getPlaylists().iterator(); it.hasNext();)
            sources.addElement(((PlaylistGroup) it.next()).name);
        jListSources.setModel(sources);
        jListSources.setSelectedIndex(0);
    }

    /**
     * Loads the text for key from the ipc/ipodcopy bundle on every call; a missing key throws
     * MissingResourceException.
     */
    private static String text(String key) {
        return ResourceBundle.getBundle("ipc/ipodcopy").getString(key);
    }

    private void initComponents() {
        jListSources = new JList();
        jTableTracks = new JTable();
        jCheckBoxNumber = new JCheckBox(text("Number_tracks"));
        jCheckBoxArtwork = new JCheckBox(text("Export_artwork"));
        jButtonCopyFolder = new JButton(text("Copy_to_Folder..."));
        jButtonCopyITunes = new JButton(text("Copy_to_iTunes"));
        jButtonPlay = new JButton(text("Play"));
        jButtonPause = new JButton(text("Pause"));
        jButtonNext = new JButton(text("Next"));
        jLabelStatus = new JLabel(" ");

        // Closing the main window ends the whole program, including any copy still running on a
        // worker thread.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        jListSources.setCellRenderer(new CSourceListRenderer());
        // Several sources can be selected. Copy to Folder uses all of them, while the table and
        // onCopyToITunes use only the first selected one.
        jListSources.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListSources.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Waiting until the selection stops adjusting rebuilds the table once per settled
                // selection instead of on every intermediate change.
                if (!evt.getValueIsAdjusting())
                    showTracks();
            }
        });
        JScrollPane jScrollPaneSources = new JScrollPane(jListSources);
        jScrollPaneSources.setPreferredSize(new Dimension(180, 400));
        getContentPane().add(jScrollPaneSources, BorderLayout.WEST);

        jTableTracks.setModel(new DefaultTableModel(new Object[] {text("Title"), text("Artist"), text("Album")}, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        JScrollPane jScrollPaneTracks = new JScrollPane(jTableTracks);
        jScrollPaneTracks.setPreferredSize(new Dimension(560, 400));
        getContentPane().add(jScrollPaneTracks, BorderLayout.CENTER);

        JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanelButtons.add(jCheckBoxNumber);
        jPanelButtons.add(jCheckBoxArtwork);
        jPanelButtons.add(jButtonCopyFolder);
        jPanelButtons.add(jButtonCopyITunes);
        jPanelButtons.add(jButtonPlay);
        jPanelButtons.add(jButtonPause);
        jPanelButtons.add(jButtonNext);
        getContentPane().add(jPanelButtons, BorderLayout.NORTH);
        getContentPane().add(jLabelStatus, BorderLayout.SOUTH);

        jButtonCopyFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCopyToFolder();
            }
        });
        jButtonCopyITunes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCopyToITunes();
            }
        });
        jButtonPlay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onPlay();
            }
        });
        jButtonPause.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Without a started track the click is ignored, which also keeps it away from a
                // player that is still null.
                if (!trackLoaded)
                    return;
                if (player.isPlaying())
                    player.pause();
                else
                    player.play();
            }
        });
        jButtonNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (player != null)
                    player.skipToNext();
            }
        });

        pack();
    }

    /**
     * Library gives filterTracks with no filters, which leaves out podcast tracks. Any other name
     * gives that playlist's tracks, an empty list for an unknown name.
     */
    private static ArrayList tracksOf(String source) {
        if (LIBRARY.equals(source))
            return IPodDatabase.filterTracks(null, null, null);
        return IPodDatabase.getPlaylistTracks(source);
    }

    // The tracks in order, the first on top
    private static Stack stackOf(ArrayList tracks) {
        Stack items = new Stack();
        // For tracks [A, B, C] this pushes C, B, A, so the first pop yields A.
        for (int i = tracks.size() - 1; i >= 0; i--)
            items.push(tracks.get(i));
        return items;
    }

    /**
     * Fills the table from the first selected source, or leaves it empty when nothing is selected,
     * and keeps shownTracks in step with the rows.
     */
    private void showTracks() {
        DefaultTableModel model = (DefaultTableModel) jTableTracks.getModel();
        model.setRowCount(0);
        shownTracks = jListSources.getSelectedValue() == null ? new ArrayList() : tracksOf((String) jListSources.getSelectedValue());
        for (Iterator it = shownTracks.iterator(); it.hasNext();) {
            TrackInfo ti = (TrackInfo) it.next();
            model.addRow(new Object[] {ti.title, ti.artist, ti.album});
        }
    }

    /**
     * Cancelling the folder dialog does nothing. Otherwise each selected source becomes a Playlist
     * whose stack has its first track on top. A single worker thread then copies the playlists one
     * after another, in the order the walker pops them, and reports each track to this window.
     */
    private void onCopyToFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        final String folder = chooser.getSelectedFile().getPath();
        // The options are read here on the event thread, so clicks made after this point do not
        // change a copy that has already started.
        final boolean numbering = jCheckBoxNumber.isSelected();
        final boolean artwork = jCheckBoxArtwork.isSelected();
        final PlaylistWalker walker = new PlaylistWalker();
        Object[] sources = jListSources.getSelectedValues();
        for (int i = 0; i < sources.length; i++) {
            Playlist pl = new Playlist((String) sources[i]);
            pl.items = stackOf(tracksOf(pl.name));
            pl.count = pl.items.size();
            walker.push(pl);
        }
        new Thread() {
            public void run() {
                while (!walker.isEmpty()) {
                    Playlist pl = walker.pop();
                    CopyThread copy = new CopyThread(pl.items, folder, pl.name);
                    copy.setNumbering(numbering);
                    copy.setArtworkEnabled(artwork);
                    copy.addListener(CMainWindow.this);
                    // Calling run rather than start keeps the copy on this worker thread, so the
                    // next playlist begins only after the current one returns.
                    copy.run();
                }
            }
        }.start();
    }

    /**
     * Copies nothing when no source is selected. The test-track check runs first, and if it fails
     * the user sees the iTunes_keeps_files message and no copy starts. Otherwise the copy runs on
     * its own thread and reports through the TrackListener methods.
     */
    private void onCopyToITunes() {
        String source = (String) jListSources.getSelectedValue();
        if (source == null)
            return;
        if (!new MediaPathChecker().verifyTestTrack()) {
            JOptionPane.showMessageDialog(this, text("iTunes_keeps_files"));
            return;
        }
        CopyTrackThread copy = new CopyTrackThread(stackOf(tracksOf(source)), source);
        copy.addListener(this);
        copy.start();
    }

    /**
     * Queues the selected rows, or every shown row when none is selected, and skipToNext then
     * starts the first one. For example, rows {2, 5} queue shownTracks items 2 and 5, and with no
     * selection and 10 shown tracks all 10 are queued in order.
     */
    private void onPlay() {
        if (player == null) {
            player = new CQTWrapper();
            player.addListener(this);
        }
        int[] rows = jTableTracks.getSelectedRows();
        int count = rows.length > 0 ? rows.length : shownTracks.size();
        // Clearing first makes a new Play replace the previous queue rather than extend it.
        player.clearPlaylist();
        for (int i = 0; i < count; i++) {
            TrackInfo ti = (TrackInfo) shownTracks.get(rows.length > 0 ? rows[i] : i);
            // The persistent id is passed as text, and onTrackStarted parses it back to look the
            // track up.
            player.addTrack(new Track(ti.title, ti.artist, String.valueOf(ti.persistentId), ti.filePath, ti.size, ti.lastPlayed));
        }
        player.skipToNext();
    }

    private void status(final String line) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jLabelStatus.setText(line);
            }
        });
    }

    /**
     * The pattern gets count as {0}, totalTracks as {1} and the title as {2}. The numbers are
     * passed as strings so MessageFormat applies no number grouping, so track 2 of 3 shows as "2"
     * and "3".
     */
    private void trackStatus(String key, CCopyTrackEvent event) {
        CopyTrackInfo track = event.getTrackInfo();
        status(MessageFormat.format(text(key), new Object[] {String.valueOf(track.count), String.valueOf(track.totalTracks), track.title}));
    }

    public void onTrackStarted(CCopyTrackEvent event) {
        trackStatus("Copying_track", event);
    }

    public void onTrackFinished(CCopyTrackEvent event) {
        trackStatus("Copied_track", event);
    }

    public void onTrackFailed(CCopyTrackEvent event) {
        trackStatus("Failed_track", event);
    }

    public void onCopyFinished() {
        status(text("Copy_finished"));
    }

    /**
     * The CopyTrackThread callbacks reuse the CopyThread handlers, so both kinds of copy produce
     * the same status lines.
     */
    public void onStart(CCopyTrackEvent e) {
        onTrackStarted(e);
    }

    public void onFinish(CCopyTrackEvent e) {
        onTrackFinished(e);
    }

    public void onFailed(CCopyTrackEvent e) {
        onTrackFailed(e);
    }

    public void onAllDone() {
        onCopyFinished();
    }

    /**
     * Marks a track as loaded and shows its title and artist at position 0 of its songLength. An
     * id that is not in the database leaves the status unchanged. The id must be a decimal number,
     * as onPlay builds it.
     */
    public void onTrackStarted(String trackId) {
        trackLoaded = true;
        TrackInfo ti = IPodDatabase.getTrackById(Long.parseLong(trackId));
        if (ti != null)
            onProgress(ti.title, ti.artist, 0, (int) ti.songLength);
    }

    public void onTrackChanged(String trackId) {
        onTrackStarted(trackId);
    }

    /**
     * With the queue empty, Pause is ignored again until the next Play starts a track.
     */
    public void onQueueEmpty() {
        trackLoaded = false;
        status(text("Play_queue_finished"));
    }

    /**
     * pos and total are milliseconds split into minutes and seconds: pos 125000 gives 2 and 5, and
     * total 3000 gives 0 and 3.
     */
    public void onProgress(String title, String artist, int pos, int total) {
        status(MessageFormat.format(text("Playing"), new Object[] {title, artist,
            new Integer(pos / 60000), new Integer(pos / 1000 % 60), new Integer(total / 60000), new Integer(total / 1000 % 60)}));
    }

    private JButton jButtonCopyFolder;
    private JButton jButtonCopyITunes;
    private JButton jButtonNext;
    private JButton jButtonPause;
    private JButton jButtonPlay;

    private JCheckBox jCheckBoxArtwork;
    private JCheckBox jCheckBoxNumber;

    private JLabel jLabelStatus;
    private JList jListSources;
    private JTable jTableTracks;
}
