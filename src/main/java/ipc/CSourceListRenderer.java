package ipc;

import java.awt.Component;
import java.net.URL;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders source list entries with an icon chosen by the entry's text.
 */
public class CSourceListRenderer extends DefaultListCellRenderer {
    /**
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
     */
    public Component getListCellRendererComponent(JList list,
            Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass returns this renderer itself, a JLabel already holding the value's text
        // and selection colours, so the cast holds.
        JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        ImageIcon icon = null;
        // Matching is exact and case-sensitive, and any other text gets the playlist icon. Paths
        // resolve inside the ipc package.
        URL url;

        //trying to load the icon resource
        if (comp.getText().equals("Library"))
            url = CSourceListRenderer.class.getResource("media/library.gif");
        else if (comp.getText().equals("Podcasts"))
            url = CSourceListRenderer.class.getResource("media/podcast.gif");
        else
            url = CSourceListRenderer.class.getResource("media/playlist.gif");

        // getResource gives null when the image is absent.
        if (url != null)
            icon = new ImageIcon(url);
        
        if (icon != null)
            comp.setIcon(icon); //apply the icon
        
        return comp;
    }
}
