/*
 * A fixed-size Swing panel stacks a server's image, name and shown version, and also carries the
 * Minecraft and Forge version strings for whoever reads the chosen card. A click hands the card to
 * the selector's selectCard. setSelected switches between a green selected look and a grey body
 * with a blue border. The constructor applies the unselected look once, so every card starts
 * plain.
 */
package launcher.update;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** One server in the server window: its picture, name and version. A click selects it. */
public class ServerCard extends JPanel {

    private static final Color CARD_COLOR = new Color(45, 48, 50);
    private static final Color BORDER_COLOR = new Color(70, 130, 180);
    /**
     * A selected card uses this colour for its border and a darker shade of it for its background.
     * An unselected card uses CARD_COLOR and BORDER_COLOR.
     */
    private static final Color SELECTED_COLOR = new Color(0, 152, 2);

    private final String serverName;
    private final String displayVersion;
    /**
     * The Minecraft and Forge versions are only stored for getters and are never shown on the
     * card; only displayVersion appears.
     */
    private final String minecraftCoreVersion;
    private final String forgeFullVersion;

    public ServerCard(String serverName, String displayVersion, String minecraftCoreVersion,
                      String forgeFullVersion, String imagePath, ServerSelector selector) {
        this.serverName = serverName;
        this.displayVersion = displayVersion;
        this.minecraftCoreVersion = minecraftCoreVersion;
        this.forgeFullVersion = forgeFullVersion;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setPreferredSize(new Dimension(260, 230));
        setCursor(new Cursor(Cursor.HAND_CURSOR));

        // A missing or unreadable image leaves the card without a picture.
        Icon image = selector.loadScaledIcon(imagePath, 240, 135);
        // The 10-pixel gap below is added even when there is no image.
        if (image != null) add(centered(new JLabel(image)));
        add(Box.createVerticalStrut(10));

        JLabel nameLabel = new JLabel(serverName);
        nameLabel.setForeground(Color.WHITE);
        nameLabel.setFont(new Font("Arial", Font.BOLD, 20));
        add(centered(nameLabel));

        JLabel versionLabel = new JLabel(displayVersion);
        versionLabel.setForeground(Color.WHITE);
        versionLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        add(centered(versionLabel));

        // Without this call the panel would keep the look-and-feel's default background and have
        // no border until first selected.
        setSelected(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A disabled card ignores clicks, so setEnabled(false) takes it out of selection.
                if (isEnabled()) selector.selectCard(ServerCard.this);
            }
        });
    }

    /**
     * Returns the same label after setting its x alignment, so BoxLayout centres it in the
     * vertical column.
     */
    private static Component centered(JLabel label) {
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        return label;
    }

    public void setSelected(boolean selected) {
        setBackground(selected ? SELECTED_COLOR.darker() : CARD_COLOR);
        // The outer line is 3 pixels and the inner padding 8, so content sits 11 pixels in from
        // each edge.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(selected ? SELECTED_COLOR : BORDER_COLOR, 3),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        repaint();
    }

    public String getServerName() { return serverName; }
    public String getDisplayVersion() { return displayVersion; }
    public String getMinecraftCoreVersion() { return minecraftCoreVersion; }
    public String getForgeFullVersion() { return forgeFullVersion; }
}
